/*
 * Topology operations that GraphDijkstra implements: adding, removing and looking up nodes and
 * links by name, and finding a path between two named nodes under a metric and a constraint that
 * may be null.
 */
package nris;

import java.util.Collection;

import nris.metric.Metric;

import nrm.constraint.AbstractConstraint;

import rrmi.Interface;

@Interface
public interface TopologyInterface {
    public void addNode(Node node);

    public void delNode(String nodename);

    public Collection<Node> getAllNodes();

    public Node getNode(String name);

    public void addLink(Link link);

    public void delLink(String linkname);

    public Link getLink(String linkname);

    public Collection<Link> getAllLinks();

    public Collection<Link> getLinks(String sourcename, String targetname);

    public Collection<Link> getNodeLinks(String source);

    public Path findPath(String src, String trg, Metric metric, AbstractConstraint constraint);
}
