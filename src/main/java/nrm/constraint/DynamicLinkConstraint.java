/*
 * Accepts only links that are DynamicLink instances; null and every other link type fail.
 */
package nrm.constraint;

import nris.Link;

import nrm.DynamicLink;

public class DynamicLinkConstraint extends AbstractConstraint {

	private static final long serialVersionUID = -2538061960598851202L;

	@Override
	public boolean eval(Link l) {
		if (l == null) {
			return false;
		}
		if (l instanceof DynamicLink) {
			return true;
		}
		return false;
	}

	public DynamicLinkConstraint() {
		// Non-volatile, unlike the window, capacity and NRM-link constraints.
		this.isVolatile = false;
	}

}
