package rrmi;

import java.net.URI;
import java.util.Collection;

/**
 * Directory Interface (and Proxy interface)
 */
@Interface
public interface DirectoryInterface {

	/**
	 * Add a description of a file to the directory
	 */
	public boolean add(URI uri);

	/**
	 * Remove a description of a file from the directory
	 */
	public void remove(URI uri);

	/**
	 * Search the directory for file descriptions matching the given URI.
	 */
	public Collection<URI> search(String uri);

	/**
	 * Return the contents of the directory
	 */
	public Collection<URI> getContents(String myURI);

	/**
	 * Return a list of known peers
	 */
	public Collection<String> getPeers(String myURI);
}
