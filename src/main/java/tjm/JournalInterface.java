package tjm;

import rrmi.Interface;

/**
 * Interface to Journal, exposed via RRMI.
 * <br/>
 * 
 */
@Interface
public interface JournalInterface {
	/** Put a TransferJob to the journal */
	public void put(final TransferJob p);
	/** Get a TransferJob from the journal */
	public TransferJob get(final String token);
}
