/*
 * Base SAX handler that opens the input, swaps its prolog for a generated DOCTYPE through
 * XMLHeaderInputStream, and runs a validating parse that sends events to subclass overrides.
 * Attribute values pass through getMapAttributes, which lower-cases the names and expands ${...}
 * references. Validation errors abort the parse because error() rethrows them, while warnings are
 * only printed. Every failure reaches callers as an XMLParseException.
 */
package xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/** Base SAX handler for the BDTS XML description files.
 * Subclasses receive the SAX events and build the BDTS configuration.
 */
public class Parser extends DefaultHandler {
	private InputStream inputStream;
	
	/** File being scanned. */
	protected File file;

	/**
	 * Initializes the XML parser for this path.
	 *
	 * @param arg the path to the file or input stream to be parsed.
	 * @param element the name of the XML tag to be extracted from the file.
	 */
	public Parser(Object arg, String element) throws XMLParseException {
		// A path is resolved to an absolute file. A stream gets "." as its file. Either way the
		// input is wrapped so that the header is replaced before parsing.
		if (arg instanceof String) {
			file= (new File((String) arg)).getAbsoluteFile();

			try {
				inputStream= new XMLHeaderInputStream(new FileInputStream(file), element);
			} catch (FileNotFoundException e) {
				throw new XMLParseException("Cannot open XML file \"" + file + "\"");
			}
		} else if (arg instanceof InputStream) {
			file= new File(".");
			inputStream= new XMLHeaderInputStream((InputStream) arg, element);
		} else {
			throw new Error("XML Parser called with argument " + arg.getClass().getSimpleName());
		}
	}

	/** Scan the input with a validating SAX parser, passing the events
	 * to this handler.
	 *
	 * @throws XMLParseException
	 */
	public void parse() throws XMLParseException {
		SAXParserFactory factory= SAXParserFactory.newInstance();

		// Validation checks the document against the DTD named in the generated DOCTYPE.
		factory.setValidating(true);

		/* Do the actual parse. */
		try {
			if (inputStream == null) throw new IOException("Broken XML input stream");

			factory.newSAXParser().parse(inputStream, this);
		} catch (SAXException e) {
			throw new XMLParseException(e.toString());
		} catch (IOException e) {
			throw new XMLParseException("Broken XML input stream");
		} catch (ParserConfigurationException e) {
			throw new XMLParseException("Cannot allocate new XML parser");
		}
	}

	/**
	 * Sets a public field by reflection, either by name or, when sfield is null, the first public
	 * field whose type is exactly the value's class. Every failure is reported as a SAXException.
	 */
	public static void XXXXsetField(Object obj, String sfield, Object value) throws SAXException {
		try {
			Field field= null;
			Class<?> cls= obj.getClass();

			if (sfield == null) {
				for (Field ff: cls.getFields()) {
					if (ff.getType() == value.getClass()) {
						field= ff;
						break;
					}
				}
			} else {
				field= cls.getField(sfield);
			}

			if (field == null) throw new NoSuchFieldException(sfield);
			
			boolean acc= field.isAccessible();
			field.setAccessible(true);
			field.set(obj, value);
			field.setAccessible(acc);
		} catch (Exception e) {
			throw new SAXException("Internal error: " + e.toString());
		}
	}
	
	/**
	 * parseDollar. Process any ${xxx} in the following String
	 * @param input whose variables must be replaced
	 * @return output
	 * @throws SAXException on unterminated ${
	 */
	String parseDollar(String input) throws SAXException {
		StringBuffer output= new StringBuffer(input.length());
		
		// Walks the string from ant to each "${", copies the text before it, then the expansion,
		// and resumes after the "}". For example, "a${$}b" becomes "a", then the runtime name,
		// then "b".
		for (int ant= 0; ant < input.length();) {
			int pos= input.indexOf("${", ant);
			if (pos < 0) {
				output.append(input.substring(ant));
				break;
			}
			
			int pos2= input.indexOf("}", pos);
			if (pos2 < 0) throw new SAXException("Unterminated ${} in attribute");
			
			String varName= input.substring(pos + 2, pos2);
			final String content;
			/* ${$} is replaced by the runtime name (pid@host); anything else by the environment variable. */
			if (varName.equals("$")) {
				content= ManagementFactory.getRuntimeMXBean().getName();
			} else {
				content= System.getenv(varName);
				if (content == null) throw new SAXException("Undefined variable ${" + varName + "} in attribute");
			}
			output.append(input.substring(ant, pos));
			output.append(content);
			
			ant= pos2 + 1;
		}
		
		return output.toString();
	}
	
	protected Map<String,String> getMapAttributes(Attributes attr) throws SAXException {
		HashMap<String,String> map= new HashMap<>();
		
		for (int i= 0; i < attr.getLength(); i+= 1) {
			// Attribute names differing only in case share one key, and the last one wins.
			map.put(attr.getQName(i).toLowerCase(), parseDollar(attr.getValue(i)));
		}
		
		return map;
	}
	
	@Override
	public void notationDecl(String name, String publicId, String systemId) throws SAXException {
		System.out.println("notation name=" + name);
		System.out.println("notation publicId=" + publicId);
		System.out.println("notation systemId=" + systemId);
	}
	
	private void message(SAXParseException err, String type) {
		System.err.println("** XML Parsing " + type + ", line " 
				+ err.getLineNumber() + ", uri " + err.getSystemId() + "\n   " 
				+ err.getMessage());
	}
    
	@Override
	public void error(SAXParseException e) throws SAXParseException {
		// Rethrowing makes recoverable errors, validation errors among them, stop the parse;
		// parse() turns them into XMLParseException.
		throw e;
	}
	
	@Override
	public void warning(SAXParseException err) throws SAXParseException {
		message(err, "warning");
	}
}
