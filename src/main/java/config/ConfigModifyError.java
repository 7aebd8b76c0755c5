/*
 * Unchecked Error whose message gets a prefix, e.g. "BDTS config error: URI already set".
 */
package config;

public class ConfigModifyError extends Error {
	private static final long serialVersionUID = -252518449149603673L;

	public ConfigModifyError(String string) {
		super("BDTS config error: " + string);
	}
}
