package rrmi;

import java.io.Serializable;

/**
 * Measurement statistics of one method served by a Server
 */
public class ServerStatistics implements Serializable {

	private static final long serialVersionUID = 1L;

	private long calls;
	private long failed;
	private long time;

	/**
	 * Counts one call that took the given milliseconds
	 */
	synchronized void record(long millis, boolean failure) {
		calls++;
		if (failure)
			failed++;
		time += millis;
	}

	public synchronized String toString() {
		return "calls=" + calls + " failed=" + failed + " time=" + time + "ms";
	}
}
