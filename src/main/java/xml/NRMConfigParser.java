/*
 * Reads an NRM description in one SAX pass into NRMConfig, building one NRMDomainConfig per
 * "domain" element. A domain's start tag creates the domain object with its name and URI. Each
 * following "link" adds a Link to that domain and creates its endpoint nodes on first mention. The
 * domain's end tag appends it to the config's domain list. Use parse(NRMConfig) rather than the
 * bare inherited parse, because config is set there and endElement needs it.
 */
package xml;

import config.NRMConfig;
import config.NRMDomainConfig;

import java.util.Map;

import nris.Link;
import nris.Node;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Classe di parsing di file di "configurazione" per il NRM XML
 * 
 * @see config.NRMConfig
 * @see NetworkConfigParser
 */
public class NRMConfigParser extends NetworkConfigParser
    {

    // Configuration structures
    protected NRMConfig config;

    // Local variables

    NRMDomainConfig current;

    /**
     * Costruttore.
     * @param fileName Nome del file di configurazione dominate
     * @param element Nome dell'elemento radice
     */
    public NRMConfigParser(String fileName, String element) throws Exception
        {
        // Both arguments go straight to NetworkConfigParser.
        super(fileName, element);
        }

    public NRMConfigParser(String fileName) throws Exception
        {
        // The root element name defaults to "nrm".
        this(fileName, "nrm");
        }

    /**
     * Parse del file.
     * @param config Oggetto di tipo NRMConfig che subira il parsing
     */
    public void parse(NRMConfig config) throws Exception
        {

        // config must be set before parse(), because every finished domain is added to it during
        // the pass.
        this.config = config;
        parse();

        }

    /**
     * Aggiunge un link alla struttura, in modo parziale per i rate e
     * percorsi.
     * @param source Nome sorgente
     * @param target Nome target
     * @param throughput Throughput (in bit/s)
     * @param delay Delay (in secondi)
     * @param duplex Full duplex
     * @param sourceIP Indirizzo dell'interfaccia sorgente
     * @param targetIP Indirizzo dell'interfaccia target
     * @throws SAXException Se l'unita' di misura di throughput e delay e' malformata
     */
    protected void addLink(String source, String target, String throughput, String delay,
            boolean duplex, String sourceIP, String targetIP)
            throws SAXException
        {
        // Delay and throughput strings go through the inherited convert with the units "s" and
        // "bps". Any failure is rethrown as a SAXException naming both endpoints, and the delay
        // result is truncated to a long.
        long del;
        try
            {
            del = (long) convert(delay, "s", 0.0);
            }
        catch (Exception e)
            {
            throw new SAXException("Wrong delay \"" + delay + "\" for link \""
                    + source + "\"->\"" + target + "\"");
            }
        double thr;
        try
             {
            thr = convert(throughput, "bps", Double.POSITIVE_INFINITY);
            }
        catch (Exception e)
            {
            throw new SAXException(
                    "Wrong throughput \"" + throughput + "\" for link \""
                            + source + "\"->\"" + target + "\"");
            }
    
        // Considera i nodi che sono automaticamente considerati SOURCE.
        Map<String, Node> nodes = current.getNodes();
        // Nodes are keyed by name within the current domain, so a name used by several links maps
        // to a single Node. Nodes created here are always of type SOURCE. Links and nodes go to
        // the domain whose start tag came last.
        Node srcnode = nodes.get(source);
        if (srcnode == null)
            {
            try
                {
                nodes.put(source,
                        srcnode = new Node(source, Node.Type.SOURCE, null, null,
                                Node.DEFAULT_FLOC));
                }
            catch (Exception e)
                {
                throw new SAXException("Wrong source name");
                }
            }
        Node trgnode = nodes.get(target);
        if (trgnode == null)
            {
            try
                {
                nodes.put(target,
                        trgnode = new Node(target, Node.Type.SOURCE, null, null,
                                Node.DEFAULT_FLOC));
                }
            catch (Exception e)
                {
                throw new SAXException("Wrong target name");
                }
            }
        // The Link refers to its endpoints by node name rather than by the Node objects and
        // carries the converted delay and throughput.
        current.getLinks().add(
                    new Link(srcnode.name, 0, null, trgnode.name, 0, null,
                            del, thr, null));
            }
        
    /**
     * Callback del SAX Parser che gestisce i tag dei domini e dei link.
     * @param namespaceURI Namespace
     * @param lName Nome
     * @param qName Label
     * @param attrs Attributo
     * @throws SAXException Scatenata dai layer sottostanti
     */
    @Override
    public void startElement(String namespaceURI, String lName // local name
                    , String qName, // qualified name
                    Attributes attrs) throws SAXException
        {
        
        Map<String, String> attrMap = getMapAttributes(attrs);
        
        // Attivazione e inizializzazione se necessario
        if (qName.equalsIgnoreCase("domain"))
            {
            // Replaces the previous domain object. That earlier domain has already been added to
            // config if its end tag was seen.
            current = new NRMDomainConfig();
            current.setName(attrMap.get("name"));
            current.setURI(attrMap.get("uri"));
            }
        else if (qName.equalsIgnoreCase("link"))
            {
            // Links are read without throughput or delay, so convert receives null for both.
            addLink(attrMap.get("source"), attrMap.get("target"),
                    null, null, true, // Parsing unsupported
                    attrMap.get("sourceIP"), attrMap.get("targetIP"));
            }
        }
        
    /**
     * Callback del SAX Parser richiamata al termine dell'elemento.
     * <BR>Al termine di un dominio lo aggiunge alla configurazione.
     */
    @Override
    public void endElement(String namespaceURI, String sName, String qName)
        {

        if (qName.equalsIgnoreCase("domain"))
            {
            // Appends the same object that startElement created, so it holds every link read in
            // between.
            config.getDomains().add(current);
            }

        }
    
    }
