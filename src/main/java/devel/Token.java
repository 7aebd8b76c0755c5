package devel;

import java.io.Serializable;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class Token implements Serializable,Comparable<Token> {
	/**
	 * This class represents a unique token, which is used to generate the
	 * GUIDs (globally unique identifiers) of objects within the grid. In our
	 * implementation this is represented by 16 hex digits (64 bits), holding
	 * the (UTC) timestamp of the token creation.
	 */
	private static final long serialVersionUID = -5348364450160470987L;
	private static final int KEYSIZE = 64;
	private final long[] hash;
	private static Random random = new Random();
	/* Ensure later objects have later tokens (except when generated close to
	 * another machine */
	private static long lastDate = 0;
	/**
	 * Map original token strings to their tokens. - this is so that the same
	 * token string will always generate the same token.
	 */
	private static Map<String,Token> tokenmap = new HashMap<String,Token>();

	/**
	 * Get the token for the specified value - generated previously or create a
	 * new one if none previously there.
	 * 
	 * @param s
	 *            A hexadecimal token string.
	 * @return The token for the string.
	 */
	public static Token getToken(String s) {
		/*
		 * If the string is suitable length.
		 */
		if ((s == null) || (s.length() * 4 != KEYSIZE)) { 
			throw new IllegalArgumentException("Invalid token string");
		}
		Token t = tokenmap.get(s);
		if (t == null) {
			t = new Token(s);
			tokenmap.put(s, t);
		}
		return t;
	}

	/**
	 * Construct a new token from the current time.
	 */
	public Token() {
		hash = new long[1];
		hash[0] = System.currentTimeMillis();
		for (int i = 1; i < hash.length; i++) {
			hash[i] = random.nextLong();
		}
		/* Force Tokens to be ever-increasing */
		if (hash[0] <= lastDate) {
			hash[0] = lastDate+1;
		}
		lastDate = hash[0];
		/* Map the token id to this value */
		tokenmap.put(getValue(), this);
	}

	/**
	 * Create a new Token from the hex string.
	 * 
	 * @param s
	 *            A hexadecimal string key.
	 */
	private Token(String s) {
		hash = new long[1];
		for (int i = 0; i < hash.length; i++)
			hash[i] = parse(s, i);
		/* Force Tokens to be ever-increasing */
		if (hash[0] > lastDate) {
			lastDate = hash[0];
		}
	}

	/**
	 * Parse a hex substring (at position pos) into a long
	 * 
	 */
	long parse(String s, int pos) {
		if (s.length() * 4 != KEYSIZE)
			throw new IllegalArgumentException("invalid token");
		pos *= KEYSIZE / 4;
		return ((Long.parseLong(s.substring(pos, pos + 8), 16)) << 32)
				| (Long.parseLong(s.substring(pos + 8, pos + 16), 16));
	}

	public boolean equals(Object o) {
		if (!(o instanceof Token))
			return false;
		Token t2 = (Token) o;
		for (int i = 0; i < this.hash.length; i++) {
			if (this.hash[i] != t2.hash[i])
				return false;
		}
		return true;
	}

	/**
	 * Generate a random component for the token.
	 */
	public void tick() {
		random.nextBoolean();
	}

	/**
	 * Get the value of this token as a string
	 */
	public String getValue() {
		StringBuffer sb = new StringBuffer(36);
		Formatter f = new Formatter(sb);
		for (int i = 0; i < hash.length; i++) {
			f.format("%016X", hash[i]);
		}
		return sb.toString();
	}

	/**
	 * Return a buffer holding the given number of tab characters.
	 */
	public static StringBuffer indentString(int indent) {
		StringBuffer sb = new StringBuffer(indent);
		for (int i = 0; i < indent; i++) {
			sb.append('\t');
		}
		return sb;
		
	}

	/**
	 * Return a XML description of the token. Indent is the number of elements to indent
	 * 
	 * 
	 * @param indent
	 *            The level to indent by. A new line is appended iff indent
	 *            is greater than zero.
	 * @return The XML Element
	 */
	public String toXML(int indent) {
		StringBuffer sb = new StringBuffer(36);
		sb.append(indentString(indent));
		sb.append("<token value="+'"');
		sb.append(getValue());
		sb.append("\"/>");
		if (indent > 0) {
			sb.append('\n');
		}
		/* Ensure next generated token is not the same */
		tick();
		return sb.toString();
	}

	public String toString() {
		return toXML(0);
	}

	public int hashCode() {
		return (int) (hash[0] & 0x7FFFFFFF);
	}

	/**
	 * Use the first element, then the next one if needed etc.
	 */
	public int compareTo(Token token) {
		for (int i=0;i<hash.length;i++) {
			long diff = hash[i] - token.hash[i];
			if (diff > 0) {
				return 1;
			} else if (diff < 0) {
				return -1;
			}
		}
		return 0;
	}

}
