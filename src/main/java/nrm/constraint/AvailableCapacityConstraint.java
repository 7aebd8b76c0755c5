/*
 * Accepts a link only when its timetable shows enough free capacity for the whole requested
 * window, by comparing rate profiles.
 */
package nrm.constraint;

import nris.Calendar;
import nris.Link;
import nris.TimetableInterface;

import tjm.Profile;

public class AvailableCapacityConstraint extends AbstractConstraint {

	private static final long serialVersionUID = 8573693271694603515L;

	final Double minCapacity;
	final long start;
	final long end;
	final TimetableInterface cal;

	@Override
	public boolean eval(Link l) {
		// With no timetable, no link can be checked, so every link is rejected.
		if (cal == null) {
			return false;
		}
		Calendar sch = cal.getCalendar(l.name);
		// The request becomes a single-rate profile from start to end, and the link passes if its
		// available-capacity profile contains it.
		Profile p = new Profile(start, minCapacity, end);
		Profile lp = sch.getAvailableCapacity();
		if (lp.contains(p)) {
			return true;
		} else
			return false;
	}

	public AvailableCapacityConstraint(TimetableInterface cal, long start,
			Double mincapacity, long end) {
		this.isVolatile = true;

		this.cal = cal;
		this.start = start;
		this.minCapacity = mincapacity;
		this.end = end;
	}

}
