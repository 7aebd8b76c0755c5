/*
 * Timetable section holding a topology reference that each setTopology call replaces.
 */
package config;

import nris.TopologyInterface;

public class TimetableConfig extends ConfigElement {
	
	private TopologyInterface topology;
	
	public void setTopology(TopologyInterface topology) {
		this.topology = topology;
	}
	
	public TopologyInterface getTopology() {
		return topology;
	}
}
