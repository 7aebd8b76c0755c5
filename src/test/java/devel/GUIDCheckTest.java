/*
 * Runs the GUID check program with System.out captured and checks its 14 output lines: some
 * comparison results, two lines that must be equal and the 36-character length of an id line.
 */
package devel;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * The GUID check program.
 */
public class GUIDCheckTest {

	@org.junit.Test
	public void printsSampleIdsAndTheirComparisons() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// System.out is restored in finally, so a failing main does not leave later tests writing
		// into the buffer.
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(out));
		try {
			Test.main(new String[0]);
		} finally {
			System.setOut(stdout);
		}
		String[] lines = out.toString().split("\n");
		assertEquals(14, lines.length);
		// time-based GUIDs made later compare greater; name-based ones repeat
		assertEquals("1", lines[6].split(" ")[0]);
		assertEquals("0", lines[8].split(" ")[0]);
		assertEquals("-1", lines[9].split(" ")[0]);
		assertEquals(lines[11], lines[12]);
		assertEquals(36, lines[4].length());
	}
}
