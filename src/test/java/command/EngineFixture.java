package command;

import config.EngineConfig;

import java.util.Map;

import tjm.FlowControlProxy;

/**
 * The engine of the sample configuration, started once per test JVM (its
 * services live in static fields and its directory takes port 10000), and
 * its services obtained through the client configuration, as the clients
 * obtain them.
 */
public class EngineFixture extends Client {

	private static boolean started = false;

	/**
	 * Starts the engine on first use and returns the client's services by name
	 */
	public static synchronized Map<String, Object> services() throws Exception {
		if (!started) {
			configuration = new EngineConfig(null);
			EngineConfig.setGlobalConfig(configuration);
			startServices();
			FlowControlProxy.setup(topology);
			setupClient();
			started = true;
		}
		return serviceMap;
	}
}
