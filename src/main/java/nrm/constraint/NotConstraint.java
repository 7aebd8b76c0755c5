/*
 * Inverts another constraint's verdict for a link; when no inner constraint is given, every link
 * is accepted.
 */
package nrm.constraint;

import nris.Link;

public class NotConstraint extends AbstractConstraint {
	private static final long serialVersionUID = 5870263618539274648L;

	final AbstractConstraint c;

	public NotConstraint(AbstractConstraint c) {
		this.c = c;
	}

	@Override
	public boolean eval(Link l) {
		if (this.c == null) {
			return true;
		}
		return !(this.c.eval(l));
	}

}
