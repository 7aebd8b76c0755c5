/*
 * Base for configuration sections: an action, a URI, output and input streams and a logger, each
 * readable at any time and settable at most once. Subclasses extend it with their own fields.
 */
package config;

import java.io.InputStream;
import java.io.PrintStream;
import java.net.URI;
import java.util.logging.Logger;

public class ConfigElement {
	public static enum Action {
		INACTIVE, BIND, LOOKUP, SERVER, PEER, LOCAL
	};

	// All configuration elements has
	// an action
	private Action action = null;
	// an URI
	private URI uri = null;
	// an outputStream
	private PrintStream outputStream = null;
	// an inputStream
	private InputStream inputStream = null;
	// and a Logger
	private Logger logger = null;

	// getters

	public Action getAction() {
		return action;
	}

	public URI getUri() {
		return uri;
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

	// setters

	public void setAction(Action action) throws ConfigModifyError {
		// Write-once: after a non-null action is stored, any further call throws
		// ConfigModifyError. Passing null leaves the field unset, so a later call still succeeds.
		// The URI, stream and logger setters below follow the same rule.
		if (this.action != null) {
			throw new ConfigModifyError("action already set");
		}
		this.action = action;
	}

	public void setUri(URI uri) throws ConfigModifyError {
		if (this.uri != null) {
			throw new ConfigModifyError("URI already set");
		}
		this.uri = uri;
	}

	public void setOutputStream(PrintStream outputStream) throws ConfigModifyError {
		if (this.outputStream != null) {
			throw new ConfigModifyError("outputStream already set");
		}
		this.outputStream = outputStream;
	}

	public void setInputStream(InputStream inputStream) throws ConfigModifyError {
		if (this.inputStream != null) {
			throw new ConfigModifyError("inputStream already set");
		}
		this.inputStream = inputStream;
	}

	public void setLogger(Logger logger) throws ConfigModifyError {
		if (this.logger != null) {
			throw new ConfigModifyError("logger already set");
		}
		this.logger = logger;
	}
}
