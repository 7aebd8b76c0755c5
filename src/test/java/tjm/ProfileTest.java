/*
 * Checks Profile arithmetic: advancing a stepped profile past its early samples, and setting a
 * rate on the sum of two empty profiles.
 */
package tjm;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Rate profiles, as calendars and the solver combine them.
 */
public class ProfileTest {

	@Test
	public void advancedProfileAnswersAsOneBuiltFromItsRemainingSamples() {
		Profile p = new Profile();
		p.setRate(0, 1e6);
		p.setRate(10000, 2e6);
		p.setRate(20000, 3e6);
		p.setRate(30000, 0);
		assertEquals(3e6, p.getRate(20000), 0);
		// After advancing to 20000 only the 3e6 step and the drop to 0 at 30000 are left, so p
		// must match q in rate, volume and average.
		p.advance(20000);
		Profile q = new Profile(20000, 3e6, 30000);
		assertEquals(3e6, p.getRate(25000), 0);
		assertEquals(q.getVolume(0, 30000), p.getVolume(0, 30000));
		assertEquals(q.getAverageRate(), p.getAverageRate(), 0);
	}

	/**
	 * The timeout turns a non-ending add or setRate into a failure.
	 */
	@Test(timeout = 10000)
	public void sumOfEmptyProfilesTakesNewRates() {
		Profile p = new Profile();
		p.add(new Profile());
		p.setRate(0, 1e6);
		assertEquals(1e6, p.getRate(0), 0);
	}
}
