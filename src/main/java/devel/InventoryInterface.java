package devel;

import java.net.URI;
import java.net.URISyntaxException;

import rrmi.Interface;

@Interface
/**
 * An inventory of named objects
 */
public interface InventoryInterface {
	/** Return the URI for the service which has the specified object */
	public URI getService(String objectName);
	
	public Object getObject(String objectName);

	public void addObject(String objectName, URI serviceUri, String query)
			throws URISyntaxException;

}
