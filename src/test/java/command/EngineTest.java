/*
 * Checks what the shared engine does with transfer jobs, reaching its scheduler, journal,
 * timetable and NRM through the client's services as the clients reach them. The submit helper
 * sends a one-minute job, and each test then reads back the journal entry, the link calendars, the
 * granted script or the NRM links. The engine and its calendars are shared by all tests in the
 * JVM, so each test uses its own start offset or pair of nodes to keep its bookings apart from the
 * others'.
 */
package command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;

import nris.Node;
import nris.TimetableInterface;

import nrm.DynamicLink;
import nrm.NRMInterface;

import org.junit.BeforeClass;
import org.junit.Test;

import tjm.JournalInterface;
import tjm.SchedulerInterface;
import tjm.Token;
import tjm.TransferJob;

/**
 * The engine of the sample configuration, reached as the clients reach it.
 */
public class EngineTest {

	/**
	 * The service map filled by the fixture, looked up by service name.
	 */
	private static Map<String, Object> services;
	private static SchedulerInterface scheduler;
	private static JournalInterface journal;

	@BeforeClass
	public static void start() throws Exception {
		services = EngineFixture.services();
		scheduler = (SchedulerInterface) services.get("scheduler");
		journal = (JournalInterface) services.get("journal");
	}

	/** Submits a job of one minute from start (seconds since the epoch) */
	private static Token submit(String source, String target, long start, String volume) {
		// TransferJob.scan takes the times as strings; a null token from submit means the job was
		// refused.
		return scheduler.submit(TransferJob.scan(source, target, "" + start, "" + (start + 60), volume));
	}

	@Test
	public void submittedJobIsScheduledAndJournaled() {
		// Two hours ahead of now; the journal must already hold the job under its token string.
		Token token = submit("a", "b", System.currentTimeMillis() / 1000 + 7200, "10MB");
		assertNotNull(token);
		TransferJob journaled = journal.get(token.getStringValue());
		assertEquals(TransferJob.Status.SCHEDULED, journaled.getStatus());
		// The first link of the path from a is a:0, and the scheduled volume is no less than the
		// 10e6 that 10MB gives.
		assertEquals("a:0", journaled.getPath().getFirst().name);
		assertTrue(journaled.getSchedule().getVolume() >= 10e6);
	}

	@Test
	public void overlappingJobsShareALinkUpToItsCapacity() {
		// Three 50MB jobs in the same minute on c to d: the first two fit on the link and the
		// third is refused with null.
		long start = System.currentTimeMillis() / 1000 + 14400;
		assertNotNull(submit("c", "d", start, "50MB"));
		assertNotNull(submit("c", "d", start, "50MB"));
		assertNull(submit("c", "d", start, "50MB"));
	}

	@Test
	public void grantSendsTheScriptToTheSourceAgentAndCancelFreesTheCalendar() throws Exception {
		// 600 seconds ahead; the job has no profile until it is granted.
		long start = System.currentTimeMillis() / 1000 + 600;
		String token = submit("c", "d", start, "1MB").getStringValue();
		assertNull(scheduler.getProfile(token));
		// The test listens on Node.DEFAULT_FLOC in place of the source agent. The 10 second
		// timeout makes accept throw and end the test rather than hang when no script arrives.
		try (ServerSocket agent = new ServerSocket(Node.DEFAULT_FLOC)) {
			agent.setSoTimeout(10000);
			scheduler.grant(token);
			String script;
			// Scripts for other jobs may arrive on this port too, so connections are read until
			// one script holds this token's hex string.
			do {
				try (Socket s = agent.accept()) {
					script = new String(s.getInputStream().readAllBytes());
				}
			} while (!script.contains(Token.getInstance(token).getHexString()));
			// The script opens with a connection to localhost, and its next step is stamped with
			// the job's start in seconds.
			assertTrue(script, script.startsWith("C1 := connect localhost\n[" + start + "] L0 := {C1} limit "));
		}
		// After the grant the job has a profile and its token sits in the granted set of calendar
		// c:0.
		assertNotNull(scheduler.getProfile(token));
		TimetableInterface timetable = (TimetableInterface) services.get("timetable");
		assertTrue(timetable.getCalendar("c:0").getGrantedTokens().contains(Token.getInstance(token)));
		scheduler.cancel(token);
		// Compared by string value, so no token of this job may remain granted after the cancel.
		assertTrue(timetable.getCalendar("c:0").getGrantedTokens().stream()
				.noneMatch(t -> t.getStringValue().equals(token)));
		assertEquals(TransferJob.Status.CANCELLED, journal.get(token).getStatus());
		// The cancelled job's slot is free again, so the same job is accepted.
		assertNotNull(submit("c", "d", start, "1MB"));
	}

	@Test
	public void jobStartingNowIsGrantedAtOnce() {
		// A start of now is granted during submit, with no call to grant.
		Token token = submit("c", "d", System.currentTimeMillis() / 1000, "1MB");
		assertEquals(TransferJob.Status.GRANTED, journal.get(token.getStringValue()).getStatus());
	}

	@Test
	public void transferWithoutStaticPathCrossesTheNrmDomain() {
		// a to d has no static path, so the job crosses the NRM domain on a dynamic link from b to
		// c; its startDate is in milliseconds, hence start * 1000.
		long start = System.currentTimeMillis() / 1000 + 10800;
		Token token = submit("a", "d", start, "1MB");
		DynamicLink found = null;
		for (DynamicLink dl : ((NRMInterface) services.get("nrm")).getLinks())
			if (dl.source.equals("b") && dl.target.equals("c") && dl.startDate == start * 1000)
				found = dl;
		assertNotNull(found);
		// the link fails: its jobs are cancelled and leave the calendars
		scheduler.reschedule(found);
		assertEquals(TransferJob.Status.CANCELLED, journal.get(token.getStringValue()).getStatus());
		TimetableInterface timetable = (TimetableInterface) services.get("timetable");
		// The cancelled token is no longer scheduled on a:0, the job's first link.
		assertFalse(timetable.getCalendar("a:0").getScheduledTokens().contains(token));
	}
}
