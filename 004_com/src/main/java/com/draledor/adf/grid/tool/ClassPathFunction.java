/*
 * Server-side grid function, registered under the id "addjar2cp", that adds a jar file or a
 * directory of jars to the system class path from one command-line string. execute reads the first
 * argument, splits it on spaces and lets args4j fill AddjarParam. A -dir value wins over -file,
 * and without either option the whole trimmed line is taken as the file path. The caller receives
 * one result: "Done" or the caught exception.
 */
package com.draledor.adf.grid.tool;

import com.gemstone.gemfire.cache.execute.Function;
import com.gemstone.gemfire.cache.execute.FunctionContext;
import com.gemstone.gemfire.internal.tools.gfsh.app.misc.util.SystemClassPathManager;
import com.draledor.adf.grid.utils.LogUtil;

import java.io.File;

import org.apache.commons.lang3.StringUtils;
import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;
import org.kohsuke.args4j.spi.StringArrayOptionHandler;

public class ClassPathFunction implements Function{
	
	class AddjarParam{
		@Option(name="-file")
		private String file;
		@Option(name="-dir")
		private String dir;
	}
	@Override
	public boolean hasResult() {
		return true;
	}

	@Override
	public void execute(FunctionContext ctx) {
		try{
			String[] arguments = (String[])ctx.getArguments();
			String line = arguments[0];
			line = StringUtils.trim(line);
			// Splitting on single spaces turns a path containing spaces into several tokens, and
			// repeated spaces yield empty tokens.
			String[] args = line.split(" ");
			AddjarParam param = new AddjarParam();
			CmdLineParser.registerHandler(String[].class, StringArrayOptionHandler.class);
			CmdLineParser cp= new CmdLineParser(param);
			try{
				cp.parseArgument(args);
			}catch(CmdLineException ce){
				// a bare jar path carries no option; the raw line is used below
			}
			if(param.dir != null){
				SystemClassPathManager.addJarsInDir(param.dir);
			}else{
				// Example: "/opt/lib/x.jar" fails option parsing, so both fields stay null and the
				// raw line is the file; "-file /opt/lib/x.jar" sets file, and that value is used
				// instead.
				File file = new File(param.file != null ? param.file : line);
				SystemClassPathManager.addFile(file);
			}
			ctx.getResultSender().lastResult("Done");
		}catch(Exception e){
			// Failures, including a missing first argument, are sent back as the result object
			// rather than thrown to the caller.
			ctx.getResultSender().lastResult(e);
			LogUtil.getCoreLog().error("",e);
		}
	}

	@Override
	public String getId() {
		return "addjar2cp";
	}

	@Override
	public boolean optimizeForWrite() {
		return true;
	}

	@Override
	public boolean isHA() {
		return false;
	}

}
