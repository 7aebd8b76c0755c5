package nrm.constraint;

import java.io.Serializable;

import nris.Link;

public abstract class AbstractConstraint implements Serializable {
	
	public boolean isVolatile;
	
	/**
	 * @param l
	 * @return True if link fulfills the constraint or false otherwise
	 */
	public abstract boolean eval(Link l);
}
