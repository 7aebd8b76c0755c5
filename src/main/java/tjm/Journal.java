package tjm;

import config.JournalConfig;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Request Journal
 * <br/>
 * 
 */
public class Journal implements JournalInterface {
	
	private Map<String, TransferJob> map  = null;
	private String fileName;

	/**
	 * Instantiate stored journal or new one if not found (in case this is the
	 * first run)
	 * 
	 * @param cfg Journal configuration with file path
	 */
	public Journal(JournalConfig cfg) {
		try {
			fileName = cfg.getFileName();
			try (ObjectInputStream persist = new ObjectInputStream(
					new FileInputStream(cfg.getFileName()) )) {
				Object o = persist.readObject();
				if( o instanceof HashMap ) {
					map = (Map<String, TransferJob>) o;
				}
			}
		} catch(FileNotFoundException fnfe) {
		} catch(Exception e) {
			// Not critical -> only the stored server state is not available
		}
		// if not instantiated already -- create an empty one
		if(map == null)
			map = new HashMap<String, TransferJob>();
	}
	/**
	 * Synchronize mapped TransferJobs to the file this Journal was
	 * instantiated with
	 */
	public void sync() {
		try (ObjectOutputStream persist = new ObjectOutputStream(
					new FileOutputStream(fileName) )) {
			persist.writeObject(map);
		} catch (Exception e) {
	        System.err.println("[EE] " + this.getClass().toString() +
	        			", error writing file: " + fileName);
		}
	}
	/**
	 * Store a TransferJob.
	 * 
	 * @param t TransferJob to put into this Journal
	 */
	public void put(final TransferJob t) {
		if(t.getToken() != null)
			map.put(t.getToken().getStringValue(), t);
		sync();
	}
	/**
	 * Get TransferJob by it's Token.
	 * 
	 * @param token Serialized Token
	 * @return The stored TransferJob, or null if none
	 */
	public TransferJob get(final String token) {
		Token tok = Token.getInstance(token);
		return map.get(tok.getStringValue());
	}
}
