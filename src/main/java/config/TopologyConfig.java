/*
 * Topology section: a file type and a file name are set, then parse picks a reader by type and
 * hands this object to it. Nodes and links start null and, like the other fields, accept one
 * non-null value.
 */
package config;

import java.util.Collection;

import nris.Link;
import nris.Node;

import xml.NetworkConfigParser;
import xml.NetworkYedParser;
import xml.XMLParseException;

public class TopologyConfig extends ConfigElement {

	public static enum FileType {
		// format of the configuration file
		UNDEFINED, NETWORK, GRAPHML
	};

	private FileType fileType = FileType.UNDEFINED;
	private String fileName = null;

	private Collection<Node> nodes = null;
	private Collection<Link> links = null;

	/**
	 * calls parsing
	 * @throws XMLParseException
	 */
	public void parse() throws XMLParseException {
		// NETWORK uses NetworkConfigParser and GRAPHML its NetworkYedParser subtype. With
		// UNDEFINED no parser is created and parse returns without doing anything.
		NetworkConfigParser networkConfigParser = null;
		if (fileType == FileType.NETWORK) {
			networkConfigParser = new NetworkConfigParser(fileName);

		} else if (fileType == FileType.GRAPHML) {
			networkConfigParser = new NetworkYedParser(fileName);
		}

		if (networkConfigParser != null) {
			networkConfigParser.parse(this);
		}
	}

	public FileType getFileType() {
		return fileType;
	}

	public String getFileName() {
		return fileName;
	}

	public Collection<Node> getNodes() {
		return nodes;
	}

	public Collection<Link> getLinks() {
		return links;
	}

	/**
	 * Null and UNDEFINED both count as unset, so UNDEFINED can be replaced once; setting UNDEFINED
	 * again allows one more change.
	 */
	public void setFileType(FileType fileType) throws ConfigModifyError {
		if (this.fileType != null && this.fileType != FileType.UNDEFINED) {
			throw new ConfigModifyError("fileType already set");
		}
		this.fileType = fileType;
	}

	public void setFileName(String fileName) throws ConfigModifyError {
		if (this.fileName != null) {
			throw new ConfigModifyError("fileName already set");
		}
		this.fileName = fileName;
	}

	public void setNodes(Collection<Node> nodes) throws ConfigModifyError {
		if (this.nodes != null) {
			throw new ConfigModifyError("nodes already set");
		}
		this.nodes = nodes;
	}

	public void setLinks(Collection<Link> links) throws ConfigModifyError {
		if (this.links != null) {
			throw new ConfigModifyError("links already set");
		}
		this.links = links;
	}
}
