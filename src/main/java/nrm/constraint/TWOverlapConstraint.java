/*
 * Accepts a dynamic link whose validity window shares at least one instant with the requested
 * window; other link kinds always pass and null fails.
 */
package nrm.constraint;

import nris.Link;

import nrm.DynamicLink;

public class TWOverlapConstraint extends AbstractConstraint {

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
			// The test is inclusive: a request of [10,20] matches a link of [20,30] because the
			// endpoints touch.
			if ((this.start <= dl.endDate) && (dl.startDate <= this.end)) {
				return true;
			}
			return false;
		}
		return true;
	}

	public TWOverlapConstraint(long start, long end) {
		this.isVolatile = true;
		this.start = start;
		this.end = end;
	}

}
