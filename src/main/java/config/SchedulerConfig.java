/*
 * Scheduler section referencing a timetable, journal, resource allocator and solver. Unlike
 * ConfigElement's own fields, these setters have no write-once check, so each call replaces the
 * stored reference and null is accepted.
 */
package config;

import nris.TimetableInterface;

import nrm.ResourceAllocatorInterface;

import tjm.JournalInterface;
import tjm.SolverInterface;

public class SchedulerConfig extends ConfigElement {

	private TimetableInterface timetable;
	private JournalInterface journal;
	private ResourceAllocatorInterface allocator;
	private SolverInterface solver;


	public void setTimetable(TimetableInterface timetable) {
		this.timetable = timetable;
	}

	public void setJournal(JournalInterface journal) {
		this.journal = journal;
	}

	public void setAllocator(ResourceAllocatorInterface allocator) {
		this.allocator = allocator;
	}

	public TimetableInterface getTimetable() {
		return timetable;
	}

	public JournalInterface getJournal() {
		return journal;
	}

	public ResourceAllocatorInterface getAllocator() {
		return allocator;
	}

	public SolverInterface getSolver() {
		return solver;
	}

	public void setSolver(SolverInterface solver) {
		this.solver = solver;
	}
}
