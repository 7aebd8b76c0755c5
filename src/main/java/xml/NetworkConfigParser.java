/*
 * Reads a network description made of node and link elements and fills a TopologyConfig with the
 * result. parse() prepares a fresh node map and link list, then the inherited SAX run calls
 * startElement for every element, which sends node and link attributes to addNode and addLink.
 * Links look up their endpoint nodes in the map, so every node must appear in the file before any
 * link that names it. When the scan ends, the collected nodes and links are handed to the
 * configuration in one step.
 */
package xml;

import config.ConfigModifyError;
import config.TopologyConfig;

import java.net.URI;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import nris.Link;
import nris.Node;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import tjm.Unit;

/** Parser for network configuration files.
 *
 * This class parses trees of the form:
 * <pre>
 * {@code
 * <network>
 *   <node name='node1' type='vndhost'  control='10.5.100.5' ports='dat0'/>
 *   <node name='node2' type='vndhost'  control='10.5.100.6' ports='dat0'/>
 *   <node name='sw1'   type='vndswitch' control='10.5.5.71'    ports='dat0:2,dat1:5,dat2:5,dat3:5'/>
 *
 *   <link source='node1:dat0' target='sw1:dat0'
 *         throughput='1Gbps' delay='1us'/>
 *   <link source='node2:dat0' target='sw1:dat1'
 *         throughput='1Gbps' delay='3us'/>
 * </network>
 * }
 * </pre>
 *
 */
public class NetworkConfigParser extends Parser {
	/**
	 * Set by parse() and read by addLink to obtain the link URI, so parse() must be called before
	 * any link is built.
	 */
	protected TopologyConfig config;
	/**
	 * Nodes keyed by name; a second node with the same name replaces the first.
	 */
	private Map<String, Node> nodemap;
	private Collection<Link> linklist;
	
	/* Create parser asociated with file. */
	public NetworkConfigParser(String fileName) throws XMLParseException {
		this(fileName, "network");
	}

	public NetworkConfigParser(String fileName, String element) throws XMLParseException {
		super(fileName, element);
	}
	
	/** Scan the file, filling the given topology configuration with its nodes and links.
	 *
	 * @param topologyConfig model to be filled.
	 * @throws XMLParseException
	 */
	public void parse(TopologyConfig topologyConfig) throws XMLParseException {
		// The maps are created here rather than in the constructor, so each call to parse() starts
		// empty.
		this.config= topologyConfig;
		
		nodemap= new HashMap<>();
		linklist= new ArrayList<>();
		
		parse();

		try {
			config.setNodes(nodemap.values());
			config.setLinks(linklist);
		} catch (ConfigModifyError e) {
			assert(false) : e.getMessage();
		}
	}
	
	/**
	 * A null floc becomes "DEFAULT". An IllegalArgumentException from Node.scan becomes a
	 * SAXException naming the node, which parse() then reports as an XMLParseException.
	 */
	protected Node addNode(String sname, String stype, String scontrol, String sports, String sfloc) throws SAXException {
		Node ret;
		
		try {
			if (sfloc == null) {
				ret= Node.scan(sname, stype, scontrol, sports, "DEFAULT");
			} else {
				ret= Node.scan(sname, stype, scontrol, sports, sfloc);
			}
		} catch (IllegalArgumentException e) {
			throw new SAXException("Error in node \"" + sname + "\", " + e.toString());
		}
		
		nodemap.put(ret.name, ret);

		return ret;
	}
	
	/**
	 * Result of splitting a link endpoint: the node name, the port number and the node found under
	 * that name.
	 */
	protected class NodeBreakup {public String name; public int port; public Node node;}
	
	/**
	 * Splits "name:port" at the first colon, so "sw1:2" gives name sw1 and port 2. A missing
	 * colon, a non-integer port, a null endpoint or an undeclared node all end up as one
	 * SAXException quoting the endpoint.
	 */
	protected NodeBreakup breakupNode(String endpoint) throws SAXException {
		try {
		    NodeBreakup ret= new NodeBreakup();
			
		    String[] spl= endpoint.split(":", 2);
		    ret.name= spl[0];
		    ret.port= Integer.parseInt(spl[1]);
		    
		    ret.node= nodemap.get(ret.name);
		    if (ret.node == null) throw new Exception("Must declare node \"" + ret.name + "\" before its reference.");
		    
		    return ret;
		} catch (Exception e) {
			throw new SAXException("Wrong link endpoint \"" + endpoint + "\", " + e.toString());
		}
	}
	
	/** Converts a value with unit into a double, checking that it is expressed in the given unit.
	 * Returns nullValue when value is null. */
	protected double convert(String value, String unit, double nullValue) throws ParseException {
		// An absent attribute takes the caller's default without consulting Unit.
		if (value == null) return nullValue;
		
		Unit cvt= new Unit();
		cvt.setDouble(value);
		
		// The value is accepted only when its unit string exactly equals the one requested;
		// anything else is rejected.
		if (cvt.getUnit().equals(unit)) {
			return cvt.getDoubleValue();
		} else {
			throw new ParseException("Wrong data: \"" + value + "\" should be expressed in \"" + unit + "\"", 0);
		}
	}
	
	protected Link addLink(String source, String target, String throughput, String delay) throws SAXException {
		/* Convert from string to double. */
		long del;
		try {
			// The value converted in "s" is scaled by 1000 and truncated toward zero, so 0.0025
			// becomes 2. A missing delay gives 0.
			del= (long) (1000.0 * convert(delay, "s", 0.0));
		} catch (Exception e) {
			throw new SAXException("Wrong delay \"" + delay + "\" for link \"" + source + "\"->\"" + target + "\"");
		}
		double thr;
		try {
			// A missing throughput defaults to 1e9.
			thr= convert(throughput, "bps", 1e9);
		} catch (Exception e) {
			throw new SAXException("Wrong throughput \"" + throughput + "\" for link \"" + source + "\"->\"" + target + "\"");
		}
		
		/* Match names and endpoint, recovering the corresponding elements. */
		NodeBreakup srcbrk, trgbrk;
		
		// Both endpoints are resolved before the link is built, so an unknown node aborts the
		// parse and no link is recorded.
		srcbrk= breakupNode(source);
		trgbrk= breakupNode(target);
		
		/* Build link. */
		try {
			URI uri= config.getUri();
			// The configuration's URI is passed on as a string, or as null when the configuration
			// has none.
			Link ret= new Link(srcbrk.name, srcbrk.port, srcbrk.node.control, trgbrk.name, trgbrk.port, trgbrk.node.control, del, thr, uri != null ? uri.toString(): null);
			linklist.add(ret);
			
			return ret;
		} catch (Exception e) {
			throw new SAXException("Wrong link \"" + source + "\"->\"" + target + "\".\n" + e.toString());
		}
	}
	
	/**
	 * Element names are compared without regard to case, and other elements are ignored. Attribute
	 * names are lower-cased by getMapAttributes, so the lookups use lower case.
	 */
	@Override
	public void startElement(String namespaceURI, String lName, String qName, Attributes attrs) throws SAXException {
		Map<String, String> attrMap= getMapAttributes(attrs);
		
		if (qName.equalsIgnoreCase("link")) {
			addLink(attrMap.get("source"), attrMap.get("target"), attrMap.get("throughput"), attrMap.get("delay"));
		} else if (qName.equalsIgnoreCase("node")) {
			addNode(attrMap.get("name"), attrMap.get("type"), attrMap.get("control"), attrMap.get("ports"), attrMap.get("floc"));
		}
	}
}
