/*
 * Resource allocator section holding four components: topology, NRM, timetable and scheduler. Each
 * setter throws ConfigModifyError once a non-null value is stored.
 */
package config;

import nris.TimetableInterface;
import nris.TopologyInterface;

import nrm.NRMInterface;

import tjm.SchedulerInterface;

public class ResourceAllocatorConfig extends ConfigElement {
	private TopologyInterface topology;
	private NRMInterface nrm;
	private TimetableInterface timetable;
	private SchedulerInterface scheduler;


	public TopologyInterface getTopology() {
		return topology;
	}

	public NRMInterface getNrm() {
		return nrm;
	}

	public TimetableInterface getTimetable() {
		return timetable;
	}

	public SchedulerInterface getScheduler() {
		return scheduler;
	}

	/**
	 * Passing null leaves the field unset, so a later call can still supply a value; the other
	 * three setters behave the same way.
	 */
	public void setTopology(TopologyInterface topology) throws ConfigModifyError {
		if(this.topology != null) {
			throw new ConfigModifyError("topology already set");
		}
		this.topology = topology;
	}

	public void setNrm(NRMInterface nrm) throws ConfigModifyError {
		if(this.nrm != null) {
			throw new ConfigModifyError("nrm already set");
		}
		this.nrm = nrm;
	}

	public void setTimetable(TimetableInterface timetable) throws ConfigModifyError {
		if(this.timetable != null) {
			throw new ConfigModifyError("timetable already set");
		}
		this.timetable = timetable;
	}

	public void setScheduler(SchedulerInterface scheduler) throws ConfigModifyError {
		if(this.scheduler != null) {
			throw new ConfigModifyError("scheduler already set");
		}
		this.scheduler = scheduler;
	}

}
