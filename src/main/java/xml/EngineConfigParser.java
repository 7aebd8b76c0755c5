/*
 * Reads the application's XML configuration in one SAX pass and fills an EngineConfig and its
 * sub-configurations. parse(EngineConfig) caches the sub-configuration objects in fields and runs
 * the inherited parse, which calls back into startElement for each tag. Afterwards it asks the
 * topology and NRM configs to read their own files. startElement handles "path" by setting
 * directories and engine streams. Each other known tag maps to one config object, which gets its
 * action, URI, logger, streams and element-specific attributes. buildStreams turns the in, out and
 * log attributes into streams and rewires a logger, and findConfig locates referenced description
 * files.
 */
package xml;

import config.ConfigElement;
import config.ConfigElement.Action;
import config.DirectoryConfig;
import config.EngineConfig;
import config.JournalConfig;
import config.NRMConfig;
import config.ResourceAllocatorConfig;
import config.SchedulerConfig;
import config.SolverConfig;
import config.TimetableConfig;
import config.TopologyConfig;
import config.TopologyConfig.FileType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Classe di parsing del file di configurazione dell'applicazione.
 * <p>
 * Ogni elemento del file di configurazione ha i seguenti attributi
 * <ul>
 * <li>action = "BIND"|"LOOKUP"|"SERVER"|"PEER"|"LOCAL"|"INACTIVE": attivazione
 * e tipo di attivazione
 * <li>in = "std:in" | "socket://host:port" | "file://pathname" | "out": stream
 * di input dell'elemento
 * <li>out = "std:out" | "socket://host:port" | "file://pathname": stream di
 * output dell'elemento
 * <li>log = "std:err" | "socket://host:port" | "file://pathname" | "out":
 * stream di log dell'elemento
 * <li>loglevel = "INFO"|"WARNING"|"SEVERE": livello di log
 * </ul>
 * <p>
 * Il sottoelemento PATH del file di configurazione definisce la working
 * directory, la directory temporanea e la directory di configurazione.
 * I files di descrizione della rete vengono cercati, nell'ordine, in:
 * <p>
 * [ config ], [ directory del file di configurazione ],
 * [ cwd ]/config, config, sample, [ cwd ]
 * @see config.ConfigElement
 * @see config.EngineConfig
 * @see config.DirectoryConfig
 * @see config.TopologyConfig
 * @see config.NRMConfig
 * @see config.TimetableConfig
 */
public class EngineConfigParser extends Parser
    {

    // Configurazioni
    private EngineConfig engineConfig;
    /**
     * These fields are valid only after parse(EngineConfig) has copied them from the engine
     * config. startElement compares the chosen element against them by reference to select its
     * element-specific branch.
     */
    private DirectoryConfig directoryConfig;
    private TopologyConfig topologyConfig;
    private NRMConfig nrmConfig;
    private TimetableConfig timetableConfig;
    private JournalConfig journalConfig;
    private SchedulerConfig schedulerConfig;
    private SolverConfig solverConfig;
    private ResourceAllocatorConfig resourceAllocatorConfig;

    /**
     * Costruttore.
     * @param fname Nome del file di configurazione
     */
    public EngineConfigParser(String fname) throws Exception
        {
        // A null name falls back to "config/jbdts.xml", and "jbdts" is passed on as Parser's
        // second argument.
        super(fname != null ? fname : "config/jbdts.xml", "jbdts");

        }

    /**
     * Parse del file.
     * @param config Oggetto di tipo EngineConfig che subira il parsing
     */
    public void parse(EngineConfig config) throws Exception
        {
        // All fields must be set before parse() runs, because startElement reads them throughout
        // the SAX pass.
        engineConfig = config;
        directoryConfig = config.getDirectoryConfig();
        topologyConfig = config.getTopologyConfig();
        nrmConfig = config.getNrmConfig();
        timetableConfig = config.getTimetableConfig();
        journalConfig = config.getJournalConfig();
        schedulerConfig = config.getSchedulerConfig();
        solverConfig = config.getSolverConfig();
        resourceAllocatorConfig = config.getResourceAllocatorConfig();
        parse();
        // Topology and NRM files are read only after the whole configuration, because startElement
        // sets their action and file name. Actions other than SERVER and LOCAL, such as BIND or
        // LOOKUP, skip local parsing.
        ConfigElement.Action action = topologyConfig.getAction();
        if (action == ConfigElement.Action.SERVER
                || action == ConfigElement.Action.LOCAL)
            topologyConfig.parse();
        action = nrmConfig.getAction();
        if (action == ConfigElement.Action.SERVER
                || action == ConfigElement.Action.LOCAL)
            nrmConfig.parse();
        }

    /**
     * Individua il file cercandolo nelle directory di configurazione
     * disponibili.
     * @param parent Nome del direttorio del file di configurazione dominate
     * @param name Nome del file cercato
     * @return Pathname risolta o null se non trovato
     */
    private String findConfig(String parent, String name)
        {
        // The search order is: the configured config directory, the parent passed in,
        // "<cwd>/config", the relative "config" and "sample", then the work directory itself. The
        // engine directories are read at call time, so only a "path" element seen earlier in the
        // file affects them.
        String dirs[] =
            {
            engineConfig.getConfigDirectory(),
            parent,
            engineConfig.getWorkDirectory() + File.separator + "config",
            "config",
            "sample",
            engineConfig.getWorkDirectory() };
        for (String dirName : dirs)
            {
            File f = new File(dirName, name);
            // The first readable match wins and is returned as an absolute path. When nothing is
            // readable the result is null, and callers store it as the file name anyway.
            if (f.canRead())
                return f.getAbsolutePath();
            }
        return null;
        }

    /**
     * Estrae gli stream tramite i quali il componente si interfaccia
     * all'esterno e configura il logger.
     * @param map Mappa contenete gli attributi
     * @param logger Logger to be written into
     * @return Array contenente lo stream di output, di input e di log
     */
    private Object[] buildStreams(Map<String, String> map, Logger logger)
            throws SAXException
        {

        // Default

        PrintStream outStream = System.out;
        // These follow the out stream, so that "in=out" and "log=out" can reuse it. With no out
        // attribute they stay System.in and System.err, so "log=out" still logs to standard error.
        InputStream inStreamFromOutStream = System.in;
        PrintStream logStreamFromOutStream = System.err;

        String outString = map.get("out");
        if (outString != null)
            {
            try
                {
                // With a socket, one connection serves as output, as input for "in=out" and as log
                // target for "log=out". getScheme() is called without a null check, so an out
                // value with no scheme fails here. Like every error in these blocks, that failure
                // surfaces as a SAXException.
                URI uri = new URI(outString);
                if (uri.getScheme().equalsIgnoreCase("socket"))
                    {
                    Socket s = new Socket(uri.getHost(), uri.getPort());
                    outStream = new PrintStream(s.getOutputStream());
                    inStreamFromOutStream = s.getInputStream();
                    logStreamFromOutStream = outStream;

                    }
                else
                    if (uri.getScheme().equalsIgnoreCase("file"))
                        {
                        // File output has no input side, so "in=out" then yields a null input
                        // stream, while "log=out" shares this PrintStream. Opening the file this
                        // way truncates it.
                        outStream = new PrintStream(uri.getPath());
                        inStreamFromOutStream = null;
                        logStreamFromOutStream = outStream;
                        }
                    else
                        if (uri.toString().equalsIgnoreCase("std:out"))
                            {
                            // Resta lo standard output
                            }
                        else
                            {
                            throw new Exception("Invalid output attribute "
                                    + uri.toString());
                            }
                }
            catch (Exception e)
                {
                throw new SAXException(e);
                }
            }

        InputStream inStream = System.in;
        String inString = map.get("in");
        if (inString != null)
            {
            try
                {
                URI uri = new URI(inString);
                // Here the scheme is compared in a null-safe way, so values without a scheme, such
                // as "out", reach the later string checks.
                if ("socket".equalsIgnoreCase(uri.getScheme()))
                    {
                    Socket s = new Socket(uri.getHost(), uri.getPort());
                    inStream = s.getInputStream();
                    }
                else
                    if ("file".equalsIgnoreCase(uri.getScheme()))
                        {
                        inStream = new FileInputStream(uri.getPath());
                        }
                    else
                        if (uri.toString().equalsIgnoreCase("std:in"))
                            {
                            inStream = System.in;
                            }
                        else
                            if (uri.toString().equalsIgnoreCase("out"))
                                {
                                // This reuses the input derived from out: the socket's input, null
                                // for file output, or System.in.
                                inStream = inStreamFromOutStream;
                                }
                            else
                                {
                                throw new Exception("Invalid input attribute "
                                        + uri.toString());
                                }
                }
            catch (Exception e)
                {
                throw new SAXException(e);
                }
            }

        // The accepted forms mirror those for input. "out" gives the socket stream or file
        // PrintStream chosen for output, or System.err by default.
        OutputStream logStream = System.err;
        String logString = map.get("log");
        if (logString != null)
            {
            try
                {
                URI uri = new URI(logString);
                if ("socket".equalsIgnoreCase(uri.getScheme()))
                    {
                    Socket s = new Socket(uri.getHost(), uri.getPort());
                    logStream = s.getOutputStream();
                    }
                else
                    if ("file".equalsIgnoreCase(uri.getScheme()))
                        {
                        // FileOutputStream opened with a path truncates an existing file rather
                        // than appending to it.
                        logStream = new FileOutputStream(uri.getPath());
                        }
                    else
                        if (uri.toString().equalsIgnoreCase("std:err"))
                            {
                            logStream = System.err;
                            }
                        else
                            if (uri.toString().equalsIgnoreCase("out"))
                                {
                                logStream = logStreamFromOutStream;
                                }
                            else
                                {
                                throw new Exception("Invalid log attribute "
                                        + uri.toString());
                                }
                }
            catch (Exception e)
                {
                throw new SAXException(e);
                }
            }

        // Logger
        for (Handler h : logger.getHandlers())
            logger.removeHandler(h);
        // The handler loop just above removed every earlier handler. A named logger is shared, so
        // a repeated call for it still ends up with exactly one handler, writing to the chosen log
        // stream.
        logger.addHandler(new StreamHandler(logStream, new SimpleFormatter()));
        String level = map.get("loglevel");
        // The level name is upper-cased, so "info" and "INFO" are equivalent. Without loglevel the
        // logger keeps its current level.
        if (level != null)
            logger.setLevel(Level.parse(level.toUpperCase()));

        // Index order is output, input, log. Callers here read only the first two, because the log
        // stream is already held by the handler.
        Object ret[] = new Object[3];
        ret[0] = outStream;
        ret[1] = inStream;
        ret[2] = logStream;
        return ret;
        }

    /**
     * Callback del SAX Parser che recupera i tag e setta i parametri di
     * configurazione.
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

        // Se path allora carica le directory di lavoro
        if (qName.equalsIgnoreCase("path"))
            {
            String dir;
            // "path" changes the engine directories at once. It must therefore come before
            // elements that rely on findConfig or on the tmp directory; the solver copies the tmp
            // directory when its own tag is read.
            if ((dir = attrMap.get("cwd")) != null)
                engineConfig.setWorkDirectory(dir);
            if ((dir = attrMap.get("tmp")) != null)
                engineConfig.setTmpDirectory(dir);
            if ((dir = attrMap.get("config")) != null)
                engineConfig.setConfigDirectory(dir);
            // The engine's logger and streams come from the same in, out and log attributes
            // carried by "path".
            Object obj[] = buildStreams(attrMap, engineConfig.getLogger());
            engineConfig.setOutputStream((PrintStream) obj[0]);
            engineConfig.setInputStream((InputStream) obj[1]);
            // "path" takes no action or uri, so processing stops here.
            return;
            }

        ConfigElement element = null;
        // Tag names match case-insensitively, and any other tag, including the root, is ignored.
        if (qName.equalsIgnoreCase("directory"))
            element = directoryConfig;
        else if (qName.equalsIgnoreCase("topology"))
            element = topologyConfig;
        else if (qName.equalsIgnoreCase("nrm"))
            element = nrmConfig;
        else if (qName.equalsIgnoreCase("timetable"))
            element = timetableConfig;
        else if (qName.equalsIgnoreCase("journal"))
            element = journalConfig;
        else if (qName.equalsIgnoreCase("scheduler"))
            element = schedulerConfig;
        else if (qName.equalsIgnoreCase("solver"))
            element = solverConfig;
        else if (qName.equalsIgnoreCase("allocator"))
            element = resourceAllocatorConfig;
        else
            return;

        // Attiva o meno l'interfaccia
        String action = attrMap.get("action");
        // A missing or unrecognised action gives INACTIVE. Matching ignores case, so
        // action="server" maps to SERVER.
        element
                .setAction(action == null ? Action.INACTIVE
                        : action.equalsIgnoreCase("BIND") ? Action.BIND
                                : action.equalsIgnoreCase("LOOKUP") ? Action.LOOKUP
                                        : action.equalsIgnoreCase("SERVER") ? Action.SERVER
                                                : action.equalsIgnoreCase("PEER") ? Action.PEER
                                                        : action.equalsIgnoreCase("LOCAL") ? Action.LOCAL
                                                                : Action.INACTIVE);

        // Setta l'uri
        try
            {
            // A missing uri makes the URI constructor throw; it is swallowed and setUri is not
            // called, so the element keeps its previous URI. A malformed one fails the parse.
            element.setUri(new URI(attrMap.get("uri")));
            }
        catch (URISyntaxException e)
            {
            throw new SAXException("Malformed uri: " + e.getMessage());
            }
        catch (Exception e)
            {
            }

        // Setta il logger
        element.setLogger(Logger.getLogger("jbdts." + qName.toLowerCase()));

        // Setta gli stream
        Object obj[] = buildStreams(attrMap, element.getLogger());
        // The logger is the named one "jbdts." plus the lower-cased tag, such as "jbdts.topology".
        // buildStreams has just pointed its only handler at the element's log stream.
        element.setOutputStream((PrintStream) obj[0]);
        element.setInputStream((InputStream) obj[1]);

        // Attributi specifici dei singoli elementi
        if (element == directoryConfig)
            {
            }
        else if (element == topologyConfig)
            {
            // network and graphml are mutually exclusive. Either one is resolved by findConfig,
            // starting the search from the parsed file's parent directory, and sets the matching
            // file type. With neither, the type becomes UNDEFINED and the file name is left as it
            // was. Any failure during resolution is wrapped in a SAXException.
            String graph = attrMap.get("network");
            String graphml = attrMap.get("graphml");
            if (graph != null && graphml != null)
                throw new SAXException(
                        "Attributes \"network\" and \"graphml\" "
                                + "can't coexist for element type \"network\"");
            try
                {
                if (graphml != null)
                    {
                    topologyConfig
                            .setFileName(findConfig(file.getParent(), graphml));
                    topologyConfig.setFileType(FileType.GRAPHML);
                    }
                else if (graph != null)
                    {
                    topologyConfig
                            .setFileName(findConfig(file.getParent(), graph));
                    topologyConfig.setFileType(FileType.NETWORK);
                    }
                else
                    topologyConfig.setFileType(FileType.UNDEFINED);
                }
            catch (Exception e)
                {
                throw new SAXException(e);
                }
            }
        else if (element == nrmConfig)
            {
            // The NRM file is resolved the same way. Without nrmnet, the file name stays as it
            // was.
            String graph = attrMap.get("nrmnet");
            if (graph != null)
                {
                try
                    {
                    nrmConfig.setFileName(findConfig(file.getParent(), graph));
                    }
                catch (Exception e)
                    {
                    throw new SAXException(e);
                    }
                }
            }
        else if (element == timetableConfig)
            {
            }
        else if (element == journalConfig)
            {
            // The journal file name is stored exactly as written, with no directory search, and a
            // missing attribute sets it to null. This local variable hides the inherited file
            // field inside the block.
            String file = attrMap.get("file");
            journalConfig.setFileName(file);
            }
        else if (element == schedulerConfig)
            {
            }
        else if (element == solverConfig)
            {

            // Solver Config ha attributi ulteriori
            solverConfig.setTmp(engineConfig.getTmpDirectory());
            }

        }

    }
