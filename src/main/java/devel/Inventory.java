package devel;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;

import rrmi.Proxy;

public class Inventory implements InventoryInterface {
	private HashMap<String,MapEntry> map;
	
	private class MapEntry {
		public URI uri; // The URI for the service
		public String query; // The name of the method within the service
	}

	Inventory() {
		map = new HashMap<String,MapEntry>();
	}

	/**
	 * Add an object to the inventory. 
	 * This knows how to make a Proxy to 'serviceUri'. The proxy is for the class 
	 * that 'objectName' is a member of. The 'query' is a method which takes a string (the object name)
	 * and returns the object that the proxy represents.
	 * 
	 * @param objectName - The thing to be stored in the inventory.
	 * @param serviceUri - The service URI which is the home for the object
	 * @param query - The query method for the object, which when called on the service returns this object.
	 * @throws URISyntaxException 
	 */
	public void addObject(String objectName, URI serviceUri, String query)
			throws URISyntaxException {
		MapEntry entry = new MapEntry();
		entry.uri = new URI(serviceUri.toString());
		entry.query = query;
		map.put(objectName, entry);
	}
	
	/**
	 * Return a URI that points to the specified object, or null if no such object.
	 * @param objectName - Name of the object to be found
	 * @return - URI of object or null if not found.
	 */
	public URI getService(String objectName) {
		MapEntry entry = map.get(objectName);
		return (entry == null) ? null : entry.uri;
	}

	/**
	 * Return the named object, if it can be found. Return null if it can't be found.
	 * @param objectName - the name of the object to look for.
	 * @return - the object, or null if not found.
	 */
	public Object getObject(String objectName) {
		MapEntry entry = map.get(objectName);
		if (entry == null) {
			return null;
		}
		Object proxy;

		try {
			proxy = Proxy.newInstance(entry.uri);
		} catch (ClassNotFoundException e) {
			throw new Error("Can't find " + objectName + " class");
		} catch (IOException e) {
			throw new Error("Can't create proxy to " + entry.uri);
		}
		/* The method we are going to call takes a String parameter and returns an object */
		Class<?>part[] = { String.class };
		Method method;
		
		try {
			method = proxy.getClass().getMethod(entry.query,part);
		} catch (Exception e ) {
			throw new Error("Can't get method " + entry.query + " for proxy " + entry.uri);
		}

		/* The actual method parameters need to be in an object array in the same order */
		Object[] args = { objectName };
		try {
			return method.invoke(proxy, args);
		} catch (Exception e) {
			throw new Error("Can't call method " + entry.query + " for proxy " + entry.uri);
		}

	}
}
