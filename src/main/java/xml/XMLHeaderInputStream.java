/*
 * An InputStream that hides everything in the wrapped stream before the chosen root element and
 * serves a generated XML declaration and DOCTYPE in its place. The constructor consumes the
 * original prolog with skipto, builds the replacement header in a byte buffer, and the read, skip,
 * mark and reset methods serve that buffer first and then pass through to the wrapped stream.
 * Newlines are padded so that parser line numbers still match the original file.
 */
package xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.NoSuchElementException;

/** This is a stream which replaces the xml header of a file.
 * 
 * Everything before the root element is discarded and replaced by a
 * generated header whose DOCTYPE points to the dtd file below the path
 * given with setPath.
 * <pre>
 * {@code
 * <?xml version='1.0' encoding='utf-8'?>
 * <!DOCTYPE rootElement SYSTEM "/path/dtd/rootElement.dtd">
 * <rootElement ...>
 * ...
 * </rootElement>
 * }
 * </pre>
 * The specific rootElement is marked by the parameter
 * rootElement in the constructor.
 */
public class XMLHeaderInputStream extends InputStream {
	/** The path where the XML header finds the dtd file. */
	private static String PATH;
	
	/**
	 * Must be called before any instance is constructed, because the constructor copies PATH into
	 * the DOCTYPE.
	 */
	public static void setPath(String path) { PATH= path; }
	
	/**
	 * Buffer and position of the inputstream.
	 */
	private byte buffer[];
	
	/**
	 * The underlying input stream
	 */
	private InputStream sub;
	/**
	 * Index of the next header byte. Once it reaches buffer.length, all reads go to sub.
	 */
	private int position;
	private int mark;
	
	/**
	 * Skip until the beginning of the rootElement.
	 * Anything before it is discarded.
	 * @param target element to skip to
	 * @return number of EOL found until position
	 * @throws XMLParseException in sub read error
	 * @throws NoSuchElementException if target not found
	 */
	private int skipto(String target) throws XMLParseException {
		// Reads one byte at a time until it has consumed "<" followed by the target bytes, leaving
		// sub just after the element name. For example, with target network and input
		// "<?xml?>\n<network a='1'>", it stops after "<network" having counted 1 newline, so the
		// remaining stream begins " a='1'>".
		byte[] targetBytes;
		
		try {
			targetBytes= target.getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			throw new XMLParseException("XML parser cannot use UTF-8");
		}

		int index= -1;
		int nl= 0;
		
		for (;;) {
			int r;
			
			try {
				r= sub.read();
			} catch (IOException e) {
				throw new XMLParseException("XML error reading input stream");
			}
			
			if (r == '\n') nl++;
			if (r == -1) throw new NoSuchElementException("XML structure does not contain element \"" + target + "\"");
			
			// index -1 means waiting for "<". Any mismatch restarts the search from scratch.
			if (index == -1 && r == '<' || index >= 0 && r == targetBytes[index]) {
				index++;
				if (index == targetBytes.length) return nl;
			} else {
				index= -1;
			}
		}
	}
	
	/**
	 * Generate the dummy XML Header. Arguments give the XML tool
	 * the Root Element and the remaining InputStream.
	 * 
	 * @param in input stream
	 * @param doctype the tag which starts the XML description that will be parsed
	 * @throws XMLParseException to throw on any error
	 */
	protected XMLHeaderInputStream(InputStream in, String doctype) throws XMLParseException {
		sub= in;
		int nl= skipto(doctype);
		
		StringBuffer header= new StringBuffer();
		header.append("<?xml version='1.0' encoding='utf-8'?>\n");
		
		header.append("<!DOCTYPE ");
		header.append(doctype);
		header.append(" SYSTEM \"");
		header.append(PATH);
		header.append("/dtd/");
		header.append(doctype);
		header.append(".dtd\">");
		
		/* Keep line number information: number of read lines before the header
		 * is the number of EOLs that must be included in our fake header.
		 */
		for (; nl > 1; nl--) header.append('\n');
		
		// The consumed "<" and element name are re-emitted, so the parser sees the root tag whole.
		header.append('<');
		header.append(doctype);
		
		try {
			buffer= header.toString().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new XMLParseException("XML parser cannot use UTF-8");
		}
		position= 0;
		mark= 0;
	}
	
	@Override
	public int available() {
		// Zero is allowed by the InputStream contract and avoids promising buffered bytes.
		return 0;
	}
	
	@Override
	public void close() throws IOException {
		sub.close();
	}
	
	@Override
	public void mark(int readlimit) {
		/* A mark at or past the end of the buffer leaves the rest to sub. */
		
		mark= position;
		sub.mark(readlimit);
	}
	
	@Override
	public boolean markSupported() {
		return sub.markSupported();
	}
	
	@Override
	public int read() throws IOException {
		int ret;
		
		/* Attend data in buffer. */
		if (position < buffer.length) {
			// Masked so that header bytes are returned in 0..255, never as a negative value that
			// could be mistaken for -1.
			ret= buffer[position++] & 0xff;
		} else {
			ret= sub.read();
		}
		return ret;
	}
	
	@Override
	public int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}
	
	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int i= 0;
		
		if (position < buffer.length) {
			/* Attend data in buffer. */
			for (; i < len && position < buffer.length; ) {
				b[off + i++]= buffer[position++];
			}
			// A request satisfied entirely from the header does not touch sub.
			if (i == len) return i;
		}

		/* Data not in buffer. */
		int r= sub.read(b, off + i, len - i);
		// at the end of sub, the header bytes copied are still counted
		if (r < 0) return (i > 0 ? i : r);

		return i + r;
	}
	
	@Override
	public void reset() throws IOException {
		/* Back to the mark in the buffer; a mark at its end leaves
		 * the buffer read, as everything up there is in sub.
		 */
		
		position= mark;
		sub.reset();
	}
	
	/**
	 * skip
	 * @param n bytes
	 * @throws IOException if read error
	 */
	@Override
	public long skip (long n) throws IOException {
		long aux= 0;

		/* If skip is within the buffer, then do not call sub. */
		if (buffer.length > position) {
			aux= buffer.length - position;
			
			if (n <= aux) {
				position+= n;
				return n;
			}
			
			position= buffer.length;
		}
		
		// Example: position 10, buffer length 50. skip(30) moves to 40 and returns 30. skip(60)
		// uses up the remaining 40 header bytes and asks sub to skip 20.
		return aux + sub.skip(n - aux);
	}
}
