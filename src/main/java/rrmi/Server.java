package rrmi;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

/**
 * Server class: serves the methods of a component's rrmi interface to the
 * Proxy instances of clients, one call per connection.
 */
public class Server {

	/**
	 * Protocols (URI schemes) understood by the proxies
	 */
	public static enum Protocol {
		RRMI, RRMIS;

		/**
		 * Return the protocol of a URI scheme, in any case
		 * 
		 * @throws IllegalArgumentException
		 *             for an unknown scheme
		 */
		public static Protocol value(String scheme) {
			for (Protocol p : values()) {
				if (p.name().equalsIgnoreCase(scheme))
					return p;
			}
			throw new IllegalArgumentException("Unknown protocol " + scheme);
		}
	}

	private final Object component;
	private final ServerSocket serverSocket;
	private final String uri;

	/** Served methods and their statistics, by Proxy.signature */
	private final Map<String, Method> methods = new HashMap<String, Method>();
	private final Map<String, ServerStatistics> statistics = new HashMap<String, ServerStatistics>();

	/**
	 * Creates a server for the component's rrmi interface, listening on the
	 * directory port for a directory and on a free port otherwise.
	 */
	public Server(Object component) throws IOException {
		this.component = component;
		Class<?> iface = null;
		for (Class<?> c = component.getClass(); c != null && iface == null; c = c.getSuperclass()) {
			for (Class<?> i : c.getInterfaces()) {
				if (i.getAnnotation(Interface.class) != null)
					iface = i;
			}
		}
		if (iface == null)
			throw new IllegalArgumentException(component.getClass().getName() + " has no rrmi interface");
		for (Method m : iface.getMethods()) {
			String signature = Proxy.signature(m);
			methods.put(signature, m);
			statistics.put(signature, new ServerStatistics());
		}
		serverSocket = new ServerSocket(component instanceof Directory ? Directory.PORT : 0);
		uri = "rrmi://" + InetAddress.getLocalHost().getHostName() + ":" + serverSocket.getLocalPort() + "/"
				+ iface.getName();
	}

	/**
	 * Registers the service in the default directory and accepts connections,
	 * each one served on its own thread.
	 */
	public void start() {
		DirectoryInterface dir = Directory.getDefault();
		if (dir != null)
			dir.add(URI.create(uri));
		new Thread("rrmi server " + uri) {
			public void run() {
				try {
					while (true) {
						final Socket client = serverSocket.accept();
						new Thread() {
							public void run() {
								serve(client);
							}
						}.start();
					}
				} catch (IOException e) {
					System.err.println("[EE] " + uri + ": " + e.getMessage());
				}
			}
		}.start();
	}

	/**
	 * Reads one request from the client, answers it and closes the connection
	 */
	private void serve(Socket client) {
		try {
			ObjectOutputStream reply = new ObjectOutputStream(client.getOutputStream());
			ObjectInputStream request = new ObjectInputStream(client.getInputStream());
			String signature = (String) request.readObject();
			Object args = request.readUnshared();
			Object result = null;
			Throwable error = null;
			if (signature.equals("? WHO")) {
				result = uri;
			} else if (signature.equals("? STATS")) {
				result = statistics.get(args);
			} else {
				Method m = methods.get(signature);
				long start = System.currentTimeMillis();
				try {
					if (m == null)
						throw new NoSuchMethodException(signature + " at " + uri);
					result = m.invoke(component, (Object[]) args);
				} catch (InvocationTargetException e) {
					error = e.getCause();
				} catch (Exception e) {
					error = e;
				}
				if (m != null)
					statistics.get(signature).record(System.currentTimeMillis() - start, error != null);
			}
			reply.writeObject(error);
			if (error == null)
				reply.writeUnshared(result);
			reply.flush();
		} catch (Exception e) {
			System.err.println("[EE] " + uri + ": " + e);
		} finally {
			try {
				client.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * The URI of the service
	 */
	public String toString() {
		return uri;
	}
}
