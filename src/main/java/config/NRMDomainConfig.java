/*
 * One network domain: a node map keyed by string, a link collection, a name and a URI string. The
 * node and link containers start empty and can be replaced freely, while the name and URI each
 * take one non-null value.
 */
package config;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import nris.Link;
import nris.Node;

public class NRMDomainConfig {

	private Map<String, Node> nodes = new HashMap<String, Node>();
	private Collection<Link> links = new LinkedList<Link>();
	private String URI = null;
	private String name = null;

	public Map<String, Node> getNodes() {
		return nodes;
	}

	public Collection<Link> getLinks() {
		return links;
	}

	public String getURI() {
		return URI;
	}

	public String getName() {
		return name;
	}

	public void setNodes(Map<String, Node> nodes) {
		this.nodes = nodes;
	}

	public void setLinks(Collection<Link> links) {
		this.links = links;
	}

	/**
	 * URI here is the field; the parameter is the lower-case uri.
	 */
	public void setURI(String uri) throws ConfigModifyError {
		if(URI != null) {
				throw new ConfigModifyError("uri already set");
		}
		this.URI = uri;
	}

	public void setName(String name) throws ConfigModifyError {
		if(this.name != null) {
				throw new ConfigModifyError("name already set");
		}
		this.name = name;
	}
}
