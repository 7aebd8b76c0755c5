package rrmi;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.net.Socket;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Proxy class (to be instantiated via the Java Reflection API, at client-side).
 */
public class Proxy implements InvocationHandler {

	private Socket serverSocket;
	private ObjectOutputStream requestStream;
	private ObjectInputStream replyStream;

	private URI uri;
	private Class<?> iface;

	private static Map<Method, String> cache = new HashMap<Method, String>();
	private static HashMap<String, Object> map = new HashMap<String, Object>();

	/**
	 * Adds a local service so that the proxy doesn't have to be contacted.
	 */
	public static void addLocal(URI uri, Object obj) {
		map.put(uri.toString(), obj);
	}

	/**
	 * Returns the registered object for the URI, or creates and registers a
	 * new remote proxy for it
	 */
	public static Object newInstance(URI uri) throws ClassNotFoundException,
			IOException {
		Object proxy = map.get(uri.toString());
		if (proxy != null) {
			return proxy;
		}
		ClassLoader loader = ClassLoader.getSystemClassLoader();
		Class<?> intf = loader.loadClass(uri.getPath().substring(1));
		proxy = java.lang.reflect.Proxy.newProxyInstance(loader,
				new Class<?>[] { intf }, new Proxy(uri, intf));
		addLocal(uri, proxy);
		return proxy;
	}

	/**
	 * Creates a proxy for the first service found in the default directory
	 * for the given interface
	 */
	public static Object newInstance(Class<?> iface)
			throws ClassNotFoundException, IOException {

		if (Directory.getDefault() == null) {
			throw new Error(
					Proxy.class.toString()
							+ ": must initialize directory first.");
		}
		Collection<URI> uric = Directory.getDefault().search(iface.getName());
		if (uric == null || uric.size() < 1) {
			return null;
		}
		return newInstance((URI) uric.toArray()[0]);
	}

	/**
	 * Convenience method
	 * 
	 * @throws Exception
	 */
	public static Object newInstance(String uri) throws Exception {
		return newInstance(new URI(uri));
	}

	private void connect() throws UnknownHostException, IOException {
		try {
			Server.Protocol protocol = Server.Protocol.value(uri.getScheme());
			if (protocol == Server.Protocol.RRMI) {
				serverSocket = new Socket(uri.getHost(), uri.getPort());
			} else if (protocol == Server.Protocol.RRMIS) {
				serverSocket = SSLFactory.newSocket(uri.getHost(),
						uri.getPort());
			}
			if (serverSocket != null) {
				requestStream = new ObjectOutputStream(
						serverSocket.getOutputStream());
				replyStream = new ObjectInputStream(
						serverSocket.getInputStream());
				return;
			}
		} catch (IllegalArgumentException iae) {
			// Unknown protocol
		}
		throw new IllegalArgumentException("Unknown protocol: " + uri);
	}

	private void disconnect() throws IOException {
		requestStream.close();
		replyStream.close();
		serverSocket.close();
	}

	/**
	 * Asks the server at uri who it is and checks that it serves the path of
	 * uri.
	 */
	private Proxy(URI uri, Class<?> iface) throws IOException,
			ClassNotFoundException {
		this.uri = uri;
		this.iface = iface;
		URI suri = null;
		try {
			String rep = call("? WHO", null).toString();
			suri = new URI(rep);
		} catch (Throwable t) {
		}
		if (suri == null || !suri.getPath().equals(uri.getPath())) {
			this.requestStream = null;
			this.replyStream = null;
			throw new IOException("Wrong server at " + uri);
		}
	}

	/**
	 * Return signature for method used by proxy.
	 */
	public static String signature(Method m) {
		String name = cache.get(m);
		if (name != null)
			return name;
		StringBuffer sb = new StringBuffer(100);
		sb.append(m.getReturnType().getName());
		sb.append(' ');
		sb.append(m.getName());
		sb.append('(');
		Class<?>[] args = m.getParameterTypes();
		for (int i = 0; i < args.length; i++) {
			if (i > 0)
				sb.append(", ");
			sb.append(args[i].getName());
		}
		sb.append(')');
		name = sb.toString();
		cache.put(m, name);
		return name;
	}

	/**
	 * Sends one request to the server and returns its reply
	 */
	private Object call(String method, Object args) throws Throwable {
		connect();
		try {
			this.requestStream.writeObject(method);
			this.requestStream.writeUnshared(args);
			Throwable th = (Throwable) this.replyStream.readObject();
			if (th != null)
				throw th;
			return this.replyStream.readUnshared();
		} finally {
			disconnect();
		}
	}

	public Object invoke(Object proxy, Method m, Object[] args)
			throws Throwable {
		if (m.getName().equals("toString")) {
			return uri.toString();
		} else {
			String name = signature(m);
			return call(name, args);
		}
	}

	private Method findMethod(String methodString) {
		for (Method met : iface.getMethods()) {
			if (met.getName().equals(methodString))
				return met;
		}
		return null;
	}

	/**
	 * Get measurement statistics for a particular method on the remote server.
	 */
	public ServerStatistics getStatistics(String methodName) {
		try {
			Method m = findMethod(methodName);
			return (ServerStatistics) call("? STATS", signature(m));
		} catch (Throwable t) {
			throw new IllegalStateException(t.getMessage());
		}
	}

	/**
	 * Return this proxy from a remote object.
	 */
	public static Proxy getProxy(Object service) {
		if (!(service instanceof java.lang.reflect.Proxy))
			throw new IllegalArgumentException("Not a service");
		java.lang.reflect.Proxy pro = (java.lang.reflect.Proxy) service;
		InvocationHandler ih = java.lang.reflect.Proxy.getInvocationHandler(pro);
		if (!(ih instanceof Proxy))
			throw new IllegalArgumentException("Not a service [2]");
		return (Proxy) ih;
	}
}
