/*
 * Runs the interface compiler on tjm.Journal with System.out captured. It checks the package line,
 * the interface header, two method lines with parameters named a0 and that a method inherited from
 * Object, hashCode, is left out.
 */
package rrmi;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * The interface compiler program.
 */
public class InterfaceCompilerTest {

	@Test
	public void printsTheInterfaceOfTheClassesPublicMethods() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(out));
		try {
			InterfaceCompiler.main(new String[] { "tjm.Journal" });
		} finally {
			// Restored in finally, so a failing main does not leave System.out on the buffer.
			System.setOut(stdout);
		}
		String text = out.toString();
		assertTrue(text, text.contains("package tjm;\n\ninterface JournalInterface {\n"));
		assertTrue(text, text.contains("\tpublic void put(tjm.TransferJob a0);\n"));
		assertTrue(text, text.contains("\tpublic tjm.TransferJob get(java.lang.String a0);\n"));
		assertTrue(text, !text.contains("hashCode"));
	}
}
