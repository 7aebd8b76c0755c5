package rrmi;

import config.DirectoryConfig;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

/**
 * Directory server implementation
 */
public class Directory implements DirectoryInterface {

	/**
	 * Peer descriptor
	 */
	private class Peer {
		DirectoryInterface dir;
		int quality;
		String key;

		Peer(String key, DirectoryInterface dir) {
			this.key = key;
			this.dir = dir;
		}
	}

	/**
	 * My own description (the server and port where I am listening).
	 */
	private String myURI;

	/**
	 * My listening port
	 */
	public static final int PORT = 10000;

	/**
	 * My files
	 */
	private HashMap<String, Collection<URI>> file = new HashMap<String, Collection<URI>>();

	/**
	 * Directory peers from others. The server is the key, not the URI, and the
	 * URI is kept in the value.
	 */
	private HashMap<String, Peer> peers = new HashMap<String, Peer>();

	/**
	 * Default directory
	 */
	private static DirectoryInterface defaultDirectory = null;

	/**
	 * Get the default directory
	 */
	public static DirectoryInterface getDefault() {
		return defaultDirectory;
	}

	/**
	 * Set the default directory
	 * 
	 * @param dir
	 */
	public static void setDefault(DirectoryInterface dir) {
		defaultDirectory = dir;
	}

	/**
	 * Create a new directory; the first one created becomes the default
	 * 
	 * @param cfg
	 *            directory configuration
	 */
	public Directory(DirectoryConfig cfg) {
		if (Directory.defaultDirectory == null) {
			Directory.defaultDirectory = this;
		}
	}

	// DirectoryInterface

	/**
	 * Add a description of a file to the directory
	 */
	public boolean add(URI uri) {
		Collection<URI> f = search(uri.getPath().substring(1), uri, false);
		if (f != null && !f.isEmpty())
			return false;
		String key = uri.getPath().substring(1);
		Collection<URI> col = file.get(key);
		if (col == null)
			col = new ArrayList<URI>();
		col.add(uri);
		file.put(key, col);
		return true;
	}

	/**
	 * Remove a description of a file from the directory
	 */
	public void remove(URI uri) {
		String key = uri.getPath().substring(1);
		Collection<URI> col = file.get(key);
		if (col == null)
			return;
		col.remove(uri);
	}

	/**
	 * Search the directory for file descriptions matching the given URI.
	 */
	private Collection<URI> search(String search, URI uri, boolean refresh) {
		Collection<URI> col = file.get(search);
		if (col == null && refresh) {
			refreshPeers();
			// Get info from any new peers
			refreshDirectory();
			// Update the directory with any new info possibly acquired
			// from the peers
			col = file.get(search);
		}
		if (col != null && uri != null) {
			Collection<URI> ret = new ArrayList<URI>();
			for (URI u : col) {
				if (uri.getScheme() != null
						&& !uri.getScheme().equalsIgnoreCase(u.getScheme())) {
					continue;
				}
				if (uri.getHost() != null
						&& !uri.getHost().equalsIgnoreCase(u.getHost())) {
					continue;
				}
				if (uri.getPort() != -1 && uri.getPort() != u.getPort()) {
					continue;
				}
				if (uri.getPath() != null && !uri.getPath().equals(u.getPath()))
					continue;
				ret.add(u);
			}
			return ret;
		} else {
			return col;
		}
	}

	/**
	 * Public search for server services matching search only. If search yields
	 * nothing, the peer directories are contacted and their file lists updated
	 * in the directory; this search is tried again.
	 */
	public Collection<URI> search(String search) {
		return search(search, null, true);
	}

	/**
	 * Get a peer description given a URI string. If there isn't a peer already
	 * with its host, then a new peer is created.
	 */
	private void maybeNewPeer(String callerStr) {
		if (callerStr == null)
			return;
		try {
			URI caller = new URI(callerStr);
			if (peers.get(caller.getHost()) == null) {
				DirectoryInterface dir = (DirectoryInterface) Proxy
						.newInstance(caller);
				peers.put(caller.getHost(), new Peer(caller.getHost(), dir));
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Return contents of the directory
	 */
	public Collection<URI> getContents(String caller) {
		maybeNewPeer(caller);
		ArrayList<URI> ret = new ArrayList<URI>();
		for (Collection<URI> c : file.values())
			ret.addAll(c);
		return ret;
	}

	/**
	 * Return a list of known peers
	 */
	public Collection<String> getPeers(String caller) {
		maybeNewPeer(caller);
		ArrayList<String> ret = new ArrayList<String>();
		for (Peer peer : peers.values())
			ret.add(peer.dir.toString());
		return ret;
	}

	/**
	 * Lists directories at peers and use them to update our list of peers
	 * (thereby discovering new peers).
	 */
	private void refreshPeers() {
		ArrayList<Peer> add = new ArrayList<Peer>();
		ArrayList<Peer> remove = new ArrayList<Peer>();
		for (Peer peer : peers.values()) {
			try {
				Collection<String> c = peer.dir.getPeers(myURI);
				for (String uri : c) {
					// convert string to URI
					try {
						URI u = new URI(uri);
						if (peers.get(u.getHost()) == null) { // new one
							DirectoryInterface dir = (DirectoryInterface) Proxy
									.newInstance(u);
							add.add(new Peer(u.getHost(), dir));
						}
					} catch (Exception e) {
					}
				}
			} catch (Exception e) {
				remove.add(peer);
			}
		}
		for (Peer peer : remove) {
			peers.remove(peer.key);
		}
		for (Peer peer : add) {
			peers.put(peer.key, peer);
		}
	}

	/**
	 * Refreshes directory contents with updated contents from peers, retaining
	 * only well-behaving peers.
	 */
	private void refreshDirectory() {
		for (Peer peer : peers.values()) {
			try {
				int hits = 0;
				Collection<URI> c = peer.dir.getContents(myURI);
				for (URI uri : c) {
					if (add(uri))
						hits++;
				}
				peer.quality = hits;
			} catch (Exception e) {
				peer.quality = -1;
			}
		}
		// remove peers whose quality has been degraded
		ArrayList<Peer> ranked = new ArrayList<Peer>();
		for (Peer peer : peers.values()) {
			if (peer.quality >= 0)
				ranked.add(peer);
		}
		ranked.sort((p, q) -> q.quality - p.quality); // best first
		peers.clear();
		int max = 10; // keep at most 10 peers
		for (Peer peer : ranked) {
			peers.put(peer.key, peer);
			if (--max == 0)
				break;
		}
	}

	/**
	 * Sets directory URI and then creates peer for referrer.
	 */
	public void setURI(String uri, String peer) {
		this.myURI = uri;
		if (peer != null)
			maybeNewPeer(peer);
	}
}
