/*
 * Runs the shell and client programs in child JVMs on the test's own class path, against the
 * engine that this JVM starts first, and checks their merged output and exit codes. The run helper
 * builds the java command line, sets the working directory and extra environment, and returns the
 * whole output with the exit code; shell puts the ShellClient class name in front of its
 * arguments. The engine has to be started before any child runs, since a child JVM can only reach
 * it through its sockets.
 */
package command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The client programs, each run in its own JVM as its users run it, against
 * the engine of the tests.
 */
public class ClientProgramsTest {

	@BeforeClass
	public static void start() throws Exception {
		// The fixture starts the engine only on first use, so every test class in this JVM shares
		// one engine.
		EngineFixture.services();
	}

	/** Output and exit code of a program */
	private static class Run {
		String output;
		int exit;
	}

	/**
	 * The output is read to its end before waitFor, so a child that writes a lot cannot block on a
	 * full pipe while the test waits for it to exit. Because stderr is redirected into stdout,
	 * error messages appear in the same text. A null dir keeps the test's working directory.
	 */
	private static Run run(File dir, Map<String, String> env, String... args) throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList(
				System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path")));
		cmd.addAll(Arrays.asList(args));
		ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true);
		pb.environment().putAll(env);
		Process p = pb.start();
		Run run = new Run();
		run.output = new String(p.getInputStream().readAllBytes());
		run.exit = p.waitFor();
		return run;
	}

	private static Run shell(String... args) throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList("command.ShellClient"));
		cmd.addAll(Arrays.asList(args));
		// No extra environment and the current directory, so ShellClient finds its configuration
		// the default way.
		return run(null, Map.of(), cmd.toArray(new String[0]));
	}

	@Test
	public void shellSubmitPrintsTheToken() throws Exception {
		// Times are in seconds since the epoch here, 21600 seconds ahead of now, and the job ends
		// 60 seconds after it starts; the braces group the job's fields into one argument.
		long start = System.currentTimeMillis() / 1000 + 21600;
		Run run = shell("scheduler", "submit", "{", "a", "b", "" + start, "" + (start + 60), "1MB", "}");
		assertEquals(run.output, 0, run.exit);
		// (?s) lets .* run over any earlier lines. The output must end with a token element whose
		// value is 36 hex digits and dashes, followed by one newline.
		assertTrue(run.output, run.output.matches("(?s).*<token value=\"[0-9a-f-]{36}\"/>\n"));
		// Asks the scheduler's server for the statistics of its submit method, which the call
		// above has just counted; their text has the calls= field of ServerStatistics.
		run = shell("server", "stats", "scheduler", "submit");
		assertTrue(run.output, run.output.contains("calls="));
	}

	@Test
	public void shellCallsTheOverloadThatTakesTheArguments() throws Exception {
		// Unlike the scheduler tests, this start is in milliseconds, 25200000 ahead of now; the
		// seven plain arguments must select the createAndProvisionLink overload that takes them.
		long start = System.currentTimeMillis() + 25200000;
		Run run = shell("nrm", "createAndProvisionLink", "b", "c", "0", "1000000", "0", "" + start, "" + (start + 60000));
		assertTrue(run.output, run.output.startsWith("<link start=\"" + start + "\""));
	}

	@Test
	public void shellScansBracedArguments() throws Exception {
		long start = System.currentTimeMillis() / 1000 + 21600;
		Run plain = shell("timetable", "getOverlap", "a:0", "{", "" + start, "1000000", "" + (start + 60), "}");
		// The same group wrapped in an extra pair of braces must give exactly the output of the
		// plain form.
		Run nested = shell("timetable", "getOverlap", "a:0", "{", "{", "" + start, "1000000", "" + (start + 60), "}", "}");
		assertEquals(nested.output, 0, nested.exit);
		assertEquals(plain.output, nested.output);
		// Two strings cannot be scanned as a Metric; the shell prints that and still exits with 0.
		Run wrong = shell("topology", "findPath", "a", "b", "{", "DELAY", "X", "}", "null");
		assertEquals(wrong.output, 0, wrong.exit);
		assertTrue(wrong.output, wrong.output.startsWith("Impossible to scan Metric with {[String=DELAY], [String=X]}"));
	}

	@Test
	public void shellReportsAnUnknownMethod() throws Exception {
		Run run = shell("scheduler", "frobnicate");
		// An unknown method name ends the shell with exit code 255.
		assertEquals(255, run.exit);
		assertTrue(run.output, run.output.contains("Unknown method frobnicate for service scheduler"));
	}

	@Test
	public void clientRefusesAConfigurationThatServes() throws Exception {
		// The engine configuration, which serves services, is refused with exit code 253. The
		// client configuration is then named by a relative path, so the program runs in the config
		// directory and succeeds.
		Run run = run(null, Map.of("JBDTS_CONFIG", new File("config/jbdts-engine.xml").getAbsolutePath()), "command.Client");
		assertEquals(253, run.exit);
		assertTrue(run.output, run.output.contains("Setup error: Client configuration can only include actions bind or lookup"));
		run = run(new File("config"), Map.of("JBDTS_CONFIG", "jbdts-client.xml"), "command.Client");
		assertEquals(run.output, 0, run.exit);
	}
}
