/*
 * Parses a locator list into IPAddress values with one regular expression.
 */
package com.draledor.adf.grid.utils;

import com.draledor.adf.grid.connect.domain.IPAddress;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexParse {

	/**
	 * Host is text without commas, brackets or whitespace; port is the digits in brackets.
	 */
	private static final Pattern ADDRESS = Pattern.compile("([^,\\[\\]\\s]+)\\[(\\d+)\\]");

	/**
	 * The addresses of a locator list written "host[port],host[port]", in their order.
	 */
	public static List<IPAddress> parseAddress(String addresses) {
		List<IPAddress> list = new ArrayList<IPAddress>();
		Matcher m = ADDRESS.matcher(addresses);
		// Text that does not match is skipped, so "a[1],x,b[2]" gives a:1 then b:2, and an empty
		// string gives an empty list.
		while (m.find()) {
			list.add(new IPAddress(m.group(1), Integer.parseInt(m.group(2))));
		}
		return list;
	}
}
