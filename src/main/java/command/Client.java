/*
 * Sets up an engine that runs only as a client. It loads a ClientConfig, rejects any service whose
 * action is not bind or lookup, reuses Engine.startServices to obtain the components, and then
 * publishes them in a map keyed by name. setupClient runs these steps in that fixed order, and any
 * failure ends the process with exit code -3.
 */
package command;

import config.ClientConfig;
import config.ConfigElement;

import java.util.HashMap;
import java.util.Map;

/** Starts a jBdts client based on a configuration file that must include only
 * bind or lookup actions. The client does not start any local service or server
 */

public class Client extends Engine {

	/**
	 * Keyed by the lowercase names set in mapServices, and null until mapServices runs.
	 */
	protected static Map<String,Object> serviceMap;

	/**
	 * Check that configuration admits only binds or lookups
	 * @throws Exception
	 */
	protected static void checkServices() throws Exception {
		// for every service
		for (ConfigElement cfg : new ConfigElement[] {
				configuration.getDirectoryConfig(),
				configuration.getTimetableConfig(),
				configuration.getJournalConfig(),
				configuration.getTopologyConfig(),
				configuration.getNrmConfig(),
				configuration.getSchedulerConfig(),
				configuration.getResourceAllocatorConfig(),
				configuration.getSolverConfig(),
		}) {
			ConfigElement.Action action = cfg.getAction();
			// Rejecting LOCAL, SERVER and PEER here means startServices never constructs a
			// component or starts a Server in this process.
			if (!(action==ConfigElement.Action.BIND || action==ConfigElement.Action.LOOKUP))
				throw new Exception("Client configuration can only include actions bind or lookup");
		}
	}

	/**
	 * Map service names to the corresponding local or bound objects
	 */
	protected static void mapServices() {
		// A new map on each call, so a second call replaces the old entries rather than merging
		// with them.
		serviceMap = new HashMap<String,Object>();
		
		serviceMap.put("journal",journal);
		serviceMap.put("scheduler",scheduler);
		serviceMap.put("allocator",allocator);
		serviceMap.put("timetable",timetable);
		serviceMap.put("topology",topology);
		serviceMap.put("nrm",nrm);
		serviceMap.put("directory",directory);
		serviceMap.put("solver",solver);
	}


	/**
	 * Actually start engine
	 */
	protected static void setupClient() {
		try {
			configuration = new ClientConfig(null);
			checkServices();
			startServices();
			// Must follow startServices, because the static fields it reads are still null before
			// then.
			mapServices();
		} catch (Exception e) {
			System.err.println("Setup error: "+e.getMessage());
			System.exit(-3);
		}
	}

	public static void main(String[] args) {
		setupClient();
		// main does no work beyond setup and then exits with status 0.
		System.exit(0);
	}

}
