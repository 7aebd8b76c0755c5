package tjm;

/**
 * Data Transfer Performance Model overheads.
 */
public class PerformanceModel {
	/**
	 * Calculate the exact volume that we need to schedule corresponding to the
	 * user requested volume being competed into (maxDuration + pathDelay),
	 * corrected by the given rate, Path-State propagation overheads and TCP
	 * rate-change overhead.
	 * 
	 * @param requestedVolume User requested volume
	 * @param maxDuration Maximum allowed duration
	 * @param sourceRate Maximum (direct!) source rate
	 * @param pathDelay Corresponding propagation delay overhead
	 * @param breakCount Number of breaks in this (breakable) transfer job
	 * @return The volume to schedule
	 */
	public static double getScheduledVolume(
				final double requestedVolume,
				final long maxDuration,
				final double sourceRate, final long pathDelay, final int breakCount) {
		String bytes = "bytes";
		System.out.println("[DD] Path delay = " + Unit.format(pathDelay, "ms"));
		System.out.println("[DD] #Breaks = " + breakCount);
		System.out.println("[DD] Requested volume =           " +
				Unit.format(requestedVolume, bytes));

		// Utilized volume: requested volume plus 5 % and a constant
		// volume overhead
		double utilizedVolume = requestedVolume * 1.05 + 95300.0;
		
		System.out.println("[DD] Utilized volume =            " +
				Unit.format(utilizedVolume, bytes));

		// Path State propagation resolution overhead: worst case as a fixed
		// fraction of the maximum volume transferable in maxDuration
		double maxVolume = Unit.volume(sourceRate, maxDuration);
		double pspResolutionWorstCaseOverhead = maxVolume * 0.0006165228113440197;
		System.out.println("[DD] PSP resolution overhead =    " +
				Unit.format(pspResolutionWorstCaseOverhead, bytes));

		// Initial signalization overhead: 12 ms at the source rate
		double sigOverhead = Unit.volume(sourceRate, 12L);
		System.out.println(
				"[DD} Signalization overhead =     " +
				Unit.format(sigOverhead, bytes)
		);
		// Propagation delay overhead
		double delayOverhead =
				Unit.volume(sourceRate, pathDelay);
		System.out.println(
				"[DD] Propagation delay overhead = " +
				Unit.format(delayOverhead, bytes)
		);
		// Rate-change overhead: 7 ms at the source rate for each break
		double ratechangeOverhead =
				Unit.volume(sourceRate, 7 * breakCount);
		System.out.println(
				"[DD] Rate change overhead =       " +
				Unit.format(ratechangeOverhead, bytes)
		);

		// Get the scheduled volume
		double scheduledVolume = 
				utilizedVolume + pspResolutionWorstCaseOverhead +
				sigOverhead + delayOverhead + ratechangeOverhead;

		System.out.println("[DD] Scheduled volume =           " +
				Unit.format(scheduledVolume, bytes));

		float perc = (float)(
				(float)(scheduledVolume/requestedVolume - 1) * 100.0);

		System.out.println("[DD] Total overhead =             " +
				perc + " %");
		return scheduledVolume;
	}
}
