/*
 * Checks that a requested time window lies inside a dynamic link's validity window; links that are
 * not DynamicLink pass unconditionally.
 */
package nrm.constraint;

import nris.Link;

import nrm.DynamicLink;

public class TWIncludedConstraint extends AbstractConstraint {

	private static final long serialVersionUID = 7066971854965054527L;

	final long start;
	final long end;

	@Override
	public boolean eval(Link l) {
		if (l == null) {
			return false;
		}
		if (l instanceof DynamicLink) {
			DynamicLink dl = (DynamicLink) l;
			// Both bounds are inclusive: a request of [10,20] fits a link of [10,20] but not one
			// of [12,20].
			if ((this.start >= dl.startDate) && (this.end <= dl.endDate)) {
				return true;
			}
			return false;
		}
		return true;
	}

	public TWIncludedConstraint(long start, long end) {
		this.isVolatile = true;
		this.start = start;
		this.end = end;
	}

}
