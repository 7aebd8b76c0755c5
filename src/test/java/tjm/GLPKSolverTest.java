/*
 * Drives GLPKSolver against the model directory under config, with temporary files in the JVM temp
 * directory. The job and links helpers build solver requests: a job lists indices into the links
 * list, and each link gets one constant rate as both capacity and availability. The tests check a
 * shared schedule that fits, a pair that cannot fit, and GLPKParser reading a profile from XML
 * attributes.
 */
package tjm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import config.SolverConfig;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import xml.GLPKParser;
import xml.XMLHeaderInputStream;

/**
 * GLPKSolver with the real glpsol and config/BDTS.mod.
 */
public class GLPKSolverTest {

	private static GLPKSolver solver;

	@BeforeClass
	public static void setUp() {
		XMLHeaderInputStream.setPath(new File("config").getAbsolutePath());
		SolverConfig cfg = new SolverConfig();
		cfg.setTmp(System.getProperty("java.io.tmpdir"));
		solver = new GLPKSolver(cfg);
	}

	private static SolverInterface.TransferJobSolverRequest job(long start, long end, double volume, Integer... links) {
		SolverInterface.TransferJobSolverRequest job = new SolverInterface.TransferJobSolverRequest();
		job.start = start;
		job.end = end;
		job.volume = volume;
		// Integers are positions in the list returned by links().
		job.links = Arrays.asList(links);
		return job;
	}

	private static List<SolverInterface.LinkSolverRequest> links(double... rates) {
		SolverInterface.LinkSolverRequest[] links = new SolverInterface.LinkSolverRequest[rates.length];
		for (int i = 0; i < rates.length; i++) {
			links[i] = new SolverInterface.LinkSolverRequest();
			links[i].capacity = Profile.constantRate(rates[i]);
			links[i].available = Profile.constantRate(rates[i]);
		}
		return Arrays.asList(links);
	}

	@Test
	public void twoRequestsShareALinkWithinItsCapacity() {
		long t0 = 1000000000000L;
		// Job 0 crosses links 0 and 1 and job 1 uses only link 0, so both share the 20e6 link
		// during their 30000 ms overlap; link 1 is unbounded.
		Profile[] p = solver.schedule(Arrays.asList(
				job(t0, t0 + 60000, 50e6, 0, 1),
				job(t0 + 30000, t0 + 90000, 50e6, 0)),
				links(20e6, Double.POSITIVE_INFINITY));
		assertEquals(2, p.length);
		assertTrue(p[0].getVolume() >= 50e6);
		assertTrue(p[1].getVolume() >= 50e6);
		assertTrue(p[0].getStart() >= t0 && p[0].getEnd() <= t0 + 60000);
		assertTrue(p[1].getStart() >= t0 + 30000 && p[1].getEnd() <= t0 + 90000);
		Profile sum = p[0].clone();
		sum.add(p[1]);
		// The extra 1 allows for rounding in the solver's rates.
		assertTrue(sum.getMaximumRate() <= 20e6 + 1);
	}

	@Test
	public void profileGivenByItsAttributes() throws Exception {
		GLPKParser parser = new GLPKParser(new ByteArrayInputStream(
				"<glpk satisfied='1'><profile reqid='1' start='0' end='60' rate='1000'/></glpk>".getBytes()), "glpk", 1000000000000L, 1);
		parser.parse();
		// With base 1000000000000, start 0 and end 60 become that base up to 1000000060000, so the
		// attributes are seconds past the base and 1000000030000 is mid-window.
		assertEquals(1000, parser.profiles[0].getRate(1000000030000L), 0);
		assertEquals(1000000060000L, parser.profiles[0].getEnd());
	}

	@Test
	public void requestsThatCannotBothFitAreRefused() {
		long t0 = 1000000000000L;
		// A null result means the solver refused the whole set, not just one job.
		assertNull(solver.schedule(Arrays.asList(
				job(t0, t0 + 60000, 100e6, 0),
				job(t0, t0 + 60000, 100e6, 0)),
				links(20e6)));
	}
}
