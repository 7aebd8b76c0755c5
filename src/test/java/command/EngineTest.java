package command;

import static org.junit.Assert.assertEquals;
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

	private static Map<String, Object> services;

	@BeforeClass
	public static void start() throws Exception {
		services = EngineFixture.services();
	}

	@Test
	public void submittedJobIsScheduledAndJournaled() {
		long start = System.currentTimeMillis() / 1000 + 7200;
		TransferJob job = TransferJob.scan("a", "b", "" + start, "" + (start + 60), "10MB");
		Token token = ((SchedulerInterface) services.get("scheduler")).submit(job);
		assertNotNull(token);
		TransferJob journaled = ((JournalInterface) services.get("journal")).get(token.getStringValue());
		assertEquals(TransferJob.Status.SCHEDULED, journaled.getStatus());
		assertEquals("a:0", journaled.getPath().getFirst().name);
		assertTrue(journaled.getSchedule().getVolume() >= 10e6);
	}

	@Test
	public void overlappingJobsShareALinkUpToItsCapacity() {
		long start = System.currentTimeMillis() / 1000 + 14400;
		SchedulerInterface scheduler = (SchedulerInterface) services.get("scheduler");
		assertNotNull(scheduler.submit(TransferJob.scan("c", "d", "" + start, "" + (start + 60), "50MB")));
		assertNotNull(scheduler.submit(TransferJob.scan("c", "d", "" + start, "" + (start + 60), "50MB")));
		assertNull(scheduler.submit(TransferJob.scan("c", "d", "" + start, "" + (start + 60), "50MB")));
	}

	@Test
	public void grantSendsTheScriptToTheSourceAgentAndCancelFreesTheCalendar() throws Exception {
		long start = System.currentTimeMillis() / 1000 + 600;
		SchedulerInterface scheduler = (SchedulerInterface) services.get("scheduler");
		String token = scheduler.submit(TransferJob.scan("c", "d", "" + start, "" + (start + 60), "1MB")).getStringValue();
		assertNull(scheduler.getProfile(token));
		try (ServerSocket agent = new ServerSocket(Node.DEFAULT_FLOC)) {
			agent.setSoTimeout(10000);
			scheduler.grant(token);
			String script;
			do {
				try (Socket s = agent.accept()) {
					script = new String(s.getInputStream().readAllBytes());
				}
			} while (!script.contains(Token.getInstance(token).getHexString()));
			assertTrue(script, script.startsWith("C1 := connect localhost\n[" + start + "] L0 := {C1} limit "));
		}
		assertNotNull(scheduler.getProfile(token));
		TimetableInterface timetable = (TimetableInterface) services.get("timetable");
		assertEquals(1, timetable.getCalendar("c:0").getGrantedTokens().stream()
				.filter(t -> t.getStringValue().equals(token)).count());
		scheduler.cancel(token);
		assertTrue(timetable.getCalendar("c:0").getGrantedTokens().stream()
				.noneMatch(t -> t.getStringValue().equals(token)));
		assertEquals(TransferJob.Status.CANCELLED, ((JournalInterface) services.get("journal")).get(token).getStatus());
		assertNotNull(scheduler.submit(TransferJob.scan("c", "d", "" + start, "" + (start + 60), "1MB")));
	}

	@Test
	public void jobStartingNowIsGrantedAtOnce() {
		long now = System.currentTimeMillis() / 1000;
		TransferJob job = TransferJob.scan("c", "d", "" + now, "" + (now + 60), "1MB");
		Token token = ((SchedulerInterface) services.get("scheduler")).submit(job);
		TransferJob journaled = ((JournalInterface) services.get("journal")).get(token.getStringValue());
		assertEquals(TransferJob.Status.GRANTED, journaled.getStatus());
	}

	@Test
	public void transferWithoutStaticPathCrossesTheNrmDomain() {
		long start = System.currentTimeMillis() / 1000 + 10800;
		TransferJob job = TransferJob.scan("a", "d", "" + start, "" + (start + 60), "1MB");
		Token token = ((SchedulerInterface) services.get("scheduler")).submit(job);
		assertNotNull(token);
		boolean found = false;
		for (DynamicLink dl : ((NRMInterface) services.get("nrm")).getLinks())
			found |= dl.source.equals("b") && dl.target.equals("c") && dl.startDate == start * 1000;
		assertTrue(found);
	}
}
