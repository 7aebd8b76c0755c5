package nrm;

import java.util.Collection;
import java.util.List;

import nris.Link;
import nris.Node;
import nris.metric.Metric;

import nrm.constraint.AbstractConstraint;

import rrmi.Interface;

/** <h1>This class is a Network Resource Manager Interface</h1>
 * <p/>
 * The Network Resource Manager is basically a server that
 * stores and moves around network topology dynamically.
 * It manages network domains by locally accessing them
 * (ie. toplevel) and remotely accessing them (ie. intra and iterdomain connections)
 * <br><br>
 * This is the most generic way to make use of an NRM instance.
 *
 * @see nrm.NRMGnsWSI
 */
@Interface
public interface NRMInterface {
	public boolean provisionLink(DynamicLink dl, int bandwidth); 
	public DynamicLink createLink(String src, String dst, long startTime, long endTime);
	public DynamicLink createAndProvisionLink(String src, String dst, int availability, int bandwidth, int latency, long startTime, long endTime);
	public DynamicLink createAndProvisionLink(List<Link> path, int availability, int bandwidth, int latency, long startTime, long endTime);
	public DynamicLink createLink(List<Link> path, long startTime, long endTime);
	public void        destroyLink(DynamicLink l);
	public Collection<DynamicLink> getLinks();
	public List<Link> findPath(String source, String destination, Metric m, AbstractConstraint c);
	public Collection<Node> getBorderNodes();
}
