/*
 * Checked exception whose message always starts with the BDTS prefix.
 */
package xml;

public class XMLParseException extends Exception {
	private static final long serialVersionUID = 4687280040081925573L;

	public XMLParseException(String string) {
		super("BDTS XML parse exception: " + string);
	}
}
