package config;

/**
 * This class is the client configuration.
 *
 */
public class ClientConfig extends EngineConfig {

	public ClientConfig(String fallback) throws Exception {
		super(fallback == null ? "jbdts-client.xml" : fallback);
	}

}
