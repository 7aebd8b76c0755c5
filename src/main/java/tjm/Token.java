package tjm;

import java.io.Serializable;

import nris.GUID;

/**
 * A token identifies the operation uniquely. The Token is given at the time of the
 * submission by the Scheduler. The token must be supplied to all routines of the
 * Scheduler disambiguate the TransferJob.
 * 
 *
 */
public class Token implements Serializable, Comparable<Token> {

	private static final long serialVersionUID = -5348364450160470987L;

	private GUID guid;
	
	private Token () {}
	
	public static Token getInstance (String s) {
		Token t = new Token();
		t.guid = new GUID(s);
		return t;
	}
	
	public static Token getNewInstance() {
		Token t = new Token();
		t.guid = new GUID(1);
		return t;
	}
	
	public static StringBuffer indentString(int indent) {
		
		StringBuffer sb = new StringBuffer(indent);
		for (int i=0; i<indent; i++) sb.append('\t');
		return sb;
		
	}
	
	public String getStringValue() {
		return guid.toString();
	}

	public String getHexString () {
		return guid.toString(false);
	}

	public String toXML (int indent) {

		// size
		StringBuffer sb = new StringBuffer(60);
		
		// tab
		sb.append(indentString(indent));
		
		// content
		sb.append("<token value=\"");
		sb.append(getStringValue());
		sb.append("\"/>");
		
		if (indent > 0)
			sb.append('\n');
		
		return sb.toString();


	}

	public String toString () {
		return toXML(0);
	}	
	
	public boolean equals(Object o) {
		return (o instanceof Token) && getStringValue().equals(((Token) o).getStringValue());
	}

	public int hashCode() {
		int ts = (int) guid.getTimestamp();
		int cs = guid.getClockSequence();
		return 0x7FFFFFFF & (ts ^ cs);
	}

	public int compareTo(Token o) {
		return guid.compareTo(o.guid);
	}
	
}
