/*
 * Network resource manager section: a write-once file name, topology and timetable, plus a
 * collection of domain configurations. parse builds an NRMConfigParser on the file name current at
 * call time and hands this object to it, so setFileName comes first.
 */
package config;

import java.util.Collection;
import java.util.LinkedList;

import nris.TimetableInterface;
import nris.TopologyInterface;

import xml.NRMConfigParser;

public class NRMConfig extends ConfigElement {
	private String fileName = null;
	/**
	 * Starts as an empty list, so getDomains returns null only after setDomains(null).
	 */
	private Collection<NRMDomainConfig> domains = new LinkedList<NRMDomainConfig>();
	private TopologyInterface topology = null;
	private TimetableInterface timetable = null;

	public void parse() throws Exception {
		NRMConfigParser parser = new NRMConfigParser(fileName);

		if (parser != null) {
			parser.parse(this);
		} else {
			new Exception("No parser specified");
		}

	}

	public String getFileName() {
		return fileName;
	}

	public Collection<NRMDomainConfig> getDomains() {
		return domains;
	}

	public TopologyInterface getTopology() {
		return topology;
	}

	public TimetableInterface getTimetable() {
		return timetable;
	}

	public void setFileName(String fileName) throws ConfigModifyError {
		if (this.fileName != null) {
			throw new ConfigModifyError("fileName already set");
		}
		this.fileName = fileName;
	}

	/**
	 * No write-once check here: each call replaces the whole collection.
	 */
	public void setDomains(Collection<NRMDomainConfig> domains) throws ConfigModifyError {
		this.domains = domains;
	}


	/**
	 * Stores the value that getTopology returns.
	 */
	public void setGraph(TopologyInterface topology) throws ConfigModifyError {
		if (this.topology != null) {
			throw new ConfigModifyError("topology already set");
		}
		this.topology = topology;
	}

	public void setTimetable(TimetableInterface timetable) throws ConfigModifyError {
		if (this.timetable != null) {
			throw new ConfigModifyError("timetable already set");
		}
		this.timetable = timetable;
	}
}
