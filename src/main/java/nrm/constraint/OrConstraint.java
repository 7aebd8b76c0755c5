/*
 * Accepts a link when any member of the Or set accepts it, stopping at the first match.
 */
package nrm.constraint;

import java.util.HashSet;
import java.util.Set;

import nris.Link;

public class OrConstraint extends AbstractConstraint {
	private static final long serialVersionUID = -6284728315069366768L;

	public Set<AbstractConstraint> Or = new HashSet<AbstractConstraint>();

	@Override
	public boolean eval(Link l) {
		for (AbstractConstraint c : this.Or) {
			if (c.eval(l)) {
				return true;
			}
		}
		// An empty set rejects every link.
		return false;
	}

}
