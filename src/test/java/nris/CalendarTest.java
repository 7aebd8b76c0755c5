/*
 * Books two jobs in one link's calendar and checks that cleanup at an instant removes only the job
 * whose profile ended before it.
 */
package nris;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import tjm.Profile;
import tjm.Token;
import tjm.TransferJob;

/**
 * The calendar of one link.
 */
public class CalendarTest {

	/**
	 * Builds a job from a to b, gives it a new token, accepts it and sets a profile of rate 1e6
	 * from start to end, so that it can go into a calendar.
	 */
	private static TransferJob scheduled(long start, long end) throws Exception {
		TransferJob job = new TransferJob("a", "b", 1000, start, end);
		job.setToken(Token.getNewInstance());
		job.accept();
		job.setSchedule(new Profile(start, 1e6, end));
		return job;
	}

	@Test
	public void cleanupRemovesTheProfilesEndedBeforeTheInstant() throws Exception {
		Calendar cal = new Calendar(new Link("a", 0, null, "b", 0, null, 1, 1e9, null));
		TransferJob ended = scheduled(1000, 2000);
		TransferJob current = scheduled(2000, 4000);
		cal.add(ended);
		cal.add(current);
		// At 3000 the job from 1000 to 2000 has ended and goes; the job from 2000 to 4000 is still
		// running and stays.
		cal.cleanup(3000);
		assertEquals(1, cal.getScheduledTokens().size());
		assertEquals(current.getToken().getStringValue(), cal.getScheduledTokens().iterator().next().getStringValue());
	}
}
