/*
 * Reads the network from a graphml document instead, reusing addNode and addLink from the base
 * parser. key elements record which data id carries node and edge descriptions. A matching data
 * element turns on text capture, characters gathers its text, and the closing data tag parses
 * key="value" pairs from that text to add a node or a link. The key declarations must therefore
 * come before the data elements that use them.
 */
package xml;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/** Parser for network files.
 * 
 * This parser reads network descriptions in graphml format. The graphml may
 * arise from editing using Yed graphic graph editor.
 *
 */
public class NetworkYedParser extends NetworkConfigParser {
	/**
	 * Capture states for the text of the current data element: SKIP ignores the text, NODE and
	 * EDGE collect it for a node or an edge.
	 */
	final private static int SKIP= 0;
	final private static int NODE= 1;
	final private static int EDGE= 2;
	
	private int parsing;
	
	/** Creates XML parser associated with file. */
	public NetworkYedParser(String fileName) throws XMLParseException {
		super(fileName, "graphml");
	}

	/** Current string being parsed. */
	private String parsingString= "";
	
	/**
	 * Maps the for value joined to the attr.name value onto the key id. For example, for="node"
	 * attr.name="description" id="d5" stores "nodedescription" → "d5".
	 */
	private Map<String, String> keySet;
	
	@Override
	public void startDocument() throws SAXException {
		// Cleared at the start of each document so that ids from an earlier run do not carry over.
		keySet= new HashMap<>();
		
		parsing= SKIP;
	}
	
	/**
	 * getStringMap. Extracts text as key="value" pairs
	 * @param text to parse
	 * @return values by key (keys trimmed and lower-cased; empty values are dropped)
	 */
	private Map<String, String> getStringMap(String text) {
		// Example: name="n1" type = "vndhost" ports="" yields {name=n1, type=vndhost}, and ports
		// is dropped because it is empty. Names must be word characters and values must be
		// double-quoted; text that does not fit is skipped.
		HashMap<String, String> ret= new HashMap<>();
		if (text == null) return ret;
		
	    Pattern pattern= Pattern.compile("[\\w]+[\\s]*=[\\s]*\"[^\"]*\"");
		Matcher matcher= pattern.matcher(text);
		
		while (matcher.find()) {
			String item= matcher.group();
			int equalPos= item.indexOf('=');
			if (equalPos == -1) continue;
			
			String name= item.substring(0, equalPos).trim();
			String quoted= item.substring(equalPos + 1).trim();
			// Removes the surrounding quotes, which the pattern guarantees are present.
			String unquoted= quoted.substring(1, quoted.length() - 1);
			
			if (unquoted.length() > 0) ret.put(name.toLowerCase(), unquoted);
		}

	    return ret;
	}
		
	/**
	 * This replaces the base handling, so plain node and link elements are not read by this
	 * parser.
	 */
	@Override
	public void startElement(String namespaceURI, String lName, String qName, Attributes attrs) throws SAXException {
		Map<String, String> attrMap= getMapAttributes(attrs);
		
		if (qName.equalsIgnoreCase("key")) {
			String attrName= attrMap.get("attr.name");
			String forName= attrMap.get("for");
			String id= attrMap.get("id");
			
			if (attrName != null && forName != null && id != null) {
				keySet.put(forName + attrName, id);
			}
		} else if (qName.equalsIgnoreCase("data")) {
			String key= attrMap.get("key");
			// If no description key has been declared, the get returns null and the comparison is
			// false.
			if (key != null && key.equals(keySet.get("nodedescription"))) {
				parsing= NODE;
				parsingString= "";
			}
			if (key != null && key.equals(keySet.get("edgedescription"))) {
				parsing= EDGE;
				parsingString= "";
			}
		}
	}
	
	@Override
	public void endElement(String namespaceURI, String sName, String qName) throws SAXException {
		if (qName.equalsIgnoreCase("data")) {
			if (parsing == EDGE) {
				Map<String, String> map= getStringMap(parsingString);

				String source= map.get("source");
				String target= map.get("target");
				String delay= map.get("delay");
				String throughput= map.get("throughput");

				addLink(source, target, throughput, delay);
			} else if (parsing == NODE) {
				Map<String, String> map= getStringMap(parsingString);
				
				String name= map.get("name");
				String type= map.get("type");
				String control= map.get("control");
				String ports= map.get("ports");
				String floc= map.get("floc");
				
				addNode(name, type, control, ports, floc);
			}
		}
					
		// Any closing tag, not only data, stops text capture.
		parsing= SKIP;
	}
	
	@Override
	public void characters (char buf [], int offset, int len) throws SAXException {
		// SAX may deliver one text run in several calls, so the pieces are appended.
		if (parsing != SKIP) parsingString += new String(buf, offset, len);
	}
}
