package tjm;

import nrm.DynamicLink;

import rrmi.Interface;

/**
 * Scheduler interface. Method at this level are concerned with receiving and
 * scheduling transfer requests.
 */
@Interface
public interface SchedulerInterface {

	/**
	 * Adds a new transfer request to the set of requests to be scheduled. The
	 * status of the operation beforehand must be {@link Status#CREATED}. The
	 * path may already have been set by the caller; otherwise it is computed.
	 * 
	 * Change of status from {@link Status#CREATED} to
	 * {@link Status#REFUSED} if the transfer cannot be allocated. Change status from
	 * {@link Status#CREATED} to {@link Status#SCHEDULED} if everything goes as intended.
	 * 
	 * @param newjob
	 *            The {@link TransferJob} to be scheduled.
	 * @return Return the new token assigned to the {@link TransferJob}.
	 */
	Token submit(TransferJob newjob);

	/**
	 * Change the status of an existing transfer job from {@link Status#SCHEDULED}
	 * to {@link Status#GRANTED}.
	 * 
	 * @param stoken Token of the operation.
	 */
	void grant(String stoken);
	
	/**
	 * Cancels an existing transfer request. The target status is {@link Status#CANCELLED}.
	 * 
	 * @param stoken Token of the transfer request.
	 */
	void cancel(String stoken);
	
	/**
	 * Return the granted profile. In case that the status is not
	 * {@link Status#GRANTED} or the token is invalid a null profile
	 * is returned.
	 * 
	 * 
	 * @param stoken Token of the transfer request.
	 * @return {@link Profile} The granted profile.
	 */
	Profile getProfile(String stoken);
	
	/**
	 * 
	 * @param dl The link that failed
	 */
	void reschedule(DynamicLink dl);
	
}
