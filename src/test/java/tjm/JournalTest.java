/*
 * Checks that a job written by one Journal on a file is found by its token through a second
 * Journal opened on the same file name.
 */
package tjm;

import static org.junit.Assert.assertEquals;

import config.JournalConfig;

import java.io.File;

import org.junit.Test;

/**
 * The journal kept in a file.
 */
public class JournalTest {

	@Test
	public void reopenedJournalReturnsTheJobPutBefore() throws Exception {
		File file = File.createTempFile("journal", ".bin");
		// Only the unique name is kept; the journal starts with no file there.
		file.delete();
		file.deleteOnExit();
		JournalConfig cfg = new JournalConfig();
		cfg.setFileName(file.getPath());
		TransferJob job = new TransferJob("a", "b", 1000, 0, 60000);
		job.setToken(Token.getNewInstance());
		new Journal(cfg).put(job);

		TransferJob reloaded = new Journal(cfg).get(job.getToken().getStringValue());
		assertEquals(job.getToken().getStringValue(), reloaded.getToken().getStringValue());
		assertEquals("b", reloaded.getTarget());
	}
}
