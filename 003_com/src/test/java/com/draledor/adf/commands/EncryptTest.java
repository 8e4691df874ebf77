/*
 * Runs Encrypt's main with System.out captured and checks the printed line: the -str text with its
 * Base64 form, or a message naming an unknown option.
 */
package com.draledor.adf.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class EncryptTest {

	private static String run(String... args) {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Autoflush sends every print straight to the buffer, and finally restores the console
		// even when main throws.
		System.setOut(new PrintStream(out, true));
		try {
			Encrypt.main(args);
		} finally {
			System.setOut(old);
		}
		return out.toString().trim();
	}

	@Test
	public void printsTheBase64OfTheText() {
		assertEquals("Str:hello result:aGVsbG8=", run("-str", "hello"));
		assertEquals("Str:adf-grid:12345 result:YWRmLWdyaWQ6MTIzNDU=", run("-str", "adf-grid:12345"));
	}

	@Test
	public void reportsAnUnknownOption() {
		assertTrue(run("-x", "y").contains("\"-x\" is not a valid option"));
	}
}
