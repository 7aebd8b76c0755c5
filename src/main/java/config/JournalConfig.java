/*
 * Journal section adding a file name that can be set once to a non-null value, like the inherited
 * fields.
 */
package config;

public class JournalConfig extends ConfigElement {
	private String fileName = null;

	public String getFileName() {
		return fileName;
	}


	public void setFileName(String fileName) throws ConfigModifyError {
		if (this.fileName != null) {
			throw new ConfigModifyError("fileName already set");
		}
		this.fileName = fileName;
	}

}
