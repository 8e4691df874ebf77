package com.draledor.adf.commands;

import com.draledor.adf.grid.utils.Base64Utils;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

public class Encrypt {
	@Option(name = "-str", required = true)
	private String str;

	public static void main(String[] args) {
		Encrypt enc = new Encrypt();
		CmdLineParser parser = new CmdLineParser(enc);
		try {
			parser.parseArgument(args);

			// The -str option is required, so parsing reports its absence as a usage
			// error; bytes use the platform charset.
			String encodedStr = Base64Utils.encode(enc.str.getBytes());
			System.out.println("Str:" + enc.str + " result:" + encodedStr);
		} catch (CmdLineException e) {
			System.out.println(e.getMessage());
		}
	}
}
