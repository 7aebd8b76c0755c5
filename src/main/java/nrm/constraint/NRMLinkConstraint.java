/*
 * Accepts a link when its name is a key in the given link-to-domain map; a null link or a null map
 * rejects it.
 */
package nrm.constraint;

import config.NRMDomainConfig;

import java.util.Map;

import nris.Link;

public class NRMLinkConstraint extends AbstractConstraint {

	private static final long serialVersionUID = 781378341249274929L;

	final Map<String, NRMDomainConfig> nrmLinkDomainMap;

	@Override
	public boolean eval(Link l) {
		if (l == null) {
			return false;
		}
		// Only the presence of the key matters; the mapped domain config is never read.
		if ((this.nrmLinkDomainMap != null)
				&& nrmLinkDomainMap.containsKey(l.name)) {
			return true;
		}
		return false;
	}

	public NRMLinkConstraint(Map<String, NRMDomainConfig> nrmLinkDomainMap) {
		this.nrmLinkDomainMap = nrmLinkDomainMap;
		this.isVolatile = true;
	}

}
