/*
 * Builds the engine configuration from an XML file. The constructor resolves the file path and
 * fails if the file is unreadable. It then sets defaults (the working directory from user.dir,
 * /tmp, the file's own directory, the standard streams and a console-backed logger named jbdts),
 * creates one empty object per section and passes itself to EngineConfigParser. Static fields keep
 * a shared global instance and a per-thread instance; a thread that never sets its own inherits
 * the global one on first lookup.
 */
package config;

import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import xml.EngineConfigParser;
import xml.XMLHeaderInputStream;

/**
 * This class is the JBDTS engine configuration.
 *
 *
 */
public class EngineConfig {
	// Each engine has a configuration
	// A configuration
	// specifies a working directory (space restriction),
	// as well as
	// configuration interfaces

	private String workDirectory;
	private String tmpDirectory; // internal
	private String configDirectory; // internal
	private PrintStream outputStream;
	private InputStream inputStream;
	private Logger logger;

	private final DirectoryConfig directoryConfig;
	private final TopologyConfig topologyConfig;
	private final NRMConfig nrmConfig;
	private final TimetableConfig timetableConfig;
	private final JournalConfig journalConfig;
	private final SchedulerConfig schedulerConfig;
	private final ResourceAllocatorConfig resourceAllocatorConfig;
	private final SolverConfig solverConfig;

	/**
	 * JBDTS_CONFIG, when set, is used as the whole path and fallback is ignored. Otherwise
	 * fallback goes under $JBDTS_HOME/config or, if that is unset, under user.dir/config. Example:
	 * no variables set, user.dir /work and fallback jbdts-engine.xml give
	 * /work/config/jbdts-engine.xml.
	 */
	private String findConfigFile(String fallback) {
		String fname = null;
		if ((fname = System.getenv("JBDTS_CONFIG")) != null) {
			return fname;
		}
		if (fallback != null) {
			String home = System.getenv("JBDTS_HOME");
			if (home != null) {
				return home + "/config/" + fallback;
			} else {
				return System.getProperty("user.dir") + "/config/" + fallback;
			}
		}
		return fallback;
	}

	/**
	 * A null fallback means the engine file name; ClientConfig passes its own file name instead.
	 */
	public EngineConfig(String fallback) throws Exception {
		if (fallback == null) {
			fallback = "jbdts-engine.xml";
		}
		String fname = findConfigFile(fallback);
		File cfg = new File(fname);
		if (!cfg.canRead()) {
			throw new Exception("Can't read file " + fallback);
		}

		// Initialise default values
		workDirectory = System.getProperty("user.dir");
		tmpDirectory = "/tmp";
		// The directory holding the resolved file, made absolute so that a relative JBDTS_CONFIG
		// path still yields a full path.
		configDirectory = new File(fname).getAbsoluteFile().getParentFile().getAbsolutePath();

		outputStream = System.out;
		inputStream = System.in;
		logger = Logger.getLogger("jbdts");
		// getLogger returns the same named logger each time, so this check stops a second
		// EngineConfig from adding a duplicate console handler.
		if (logger.getHandlers().length == 0)
			logger.addHandler(new ConsoleHandler());
		logger.setLevel(Level.ALL);
		logger.log(Level.CONFIG, "Initiating JBDTS log");

		directoryConfig = new DirectoryConfig();
		topologyConfig = new TopologyConfig();
		nrmConfig = new NRMConfig();
		timetableConfig = new TimetableConfig();
		journalConfig = new JournalConfig();
		schedulerConfig = new SchedulerConfig();
		resourceAllocatorConfig = new ResourceAllocatorConfig();
		solverConfig = new SolverConfig();

		// Initialise XML lookup path
		XMLHeaderInputStream.setPath(configDirectory);

		// Runs last, so the parser receives an object whose defaults and eight section objects
		// already exist.
		new EngineConfigParser(fname).parse(this);
		// Setting up directory

		System.setProperty("user.dir", workDirectory);
	}

	// Thread local engine configuration

	private static ThreadLocal<EngineConfig> localConfig = new ThreadLocal<EngineConfig>();
	/**
	 * Shared by all threads and read only through getLocalConfig.
	 */
	private static EngineConfig globalConfig;

	public static void setGlobalConfig(EngineConfig eng) {
		globalConfig = eng;
	}

	/**
	 * The thread's own value wins; otherwise the global one is copied into the thread. A later
	 * setGlobalConfig therefore does not reach threads that have already looked it up. Returns
	 * null while neither is set, and nothing is cached in that case.
	 */
	public static EngineConfig getLocalConfig() {
		EngineConfig eng = localConfig.get();
		if (eng == null) {
			eng = globalConfig;
			if (eng != null) {
				localConfig.set(eng);
			}
		}
		return eng;
	}

	/**
	 * Null is ignored, so this cannot clear a thread's value.
	 */
	public static void setLocalConfig(EngineConfig eng) {
		if (eng != null) {
			localConfig.set(eng);
		}
	}

	public String getWorkDirectory() {
		return workDirectory;
	}

	public String getTmpDirectory() {
		return tmpDirectory;
	}

	public String getConfigDirectory() {
		return configDirectory;
	}

	public PrintStream getOutputStream() {
		return outputStream;
	}

	public InputStream getInputStream() {
		return inputStream;
	}

	public Logger getLogger() {
		return logger;
	}

	public DirectoryConfig getDirectoryConfig() {
		return directoryConfig;
	}

	public TopologyConfig getTopologyConfig() {
		return topologyConfig;
	}

	public NRMConfig getNrmConfig() {
		return nrmConfig;
	}

	public TimetableConfig getTimetableConfig() {
		return timetableConfig;
	}

	public JournalConfig getJournalConfig() {
		return journalConfig;
	}

	public SchedulerConfig getSchedulerConfig() {
		return schedulerConfig;
	}

	public ResourceAllocatorConfig getResourceAllocatorConfig() {
		return resourceAllocatorConfig;
	}

	public SolverConfig getSolverConfig() {
		return solverConfig;
	}

	public void setOutputStream(PrintStream outputStream) {
		this.outputStream = outputStream;
	}

	public void setInputStream(InputStream inputStream) {
		this.inputStream = inputStream;
	}

	public void setLogger(Logger logger) {
		this.logger = logger;
	}

	/**
	 * Changes the JVM-wide user.dir and stores what the property then reads back, so the field and
	 * the property stay equal.
	 */
	public void setWorkDirectory(String dir) {
		System.setProperty("user.dir", dir);
		workDirectory = System.getProperty("user.dir");

	}

	public void setTmpDirectory(String tmpDirectory) {
		this.tmpDirectory = tmpDirectory;
	}

	public void setConfigDirectory(String configDirectory) {
		this.configDirectory = configDirectory;
	}

}
