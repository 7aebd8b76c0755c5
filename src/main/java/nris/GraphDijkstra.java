/*
 * Keeps a directed network of nodes and links and answers shortest-path queries over it with
 * Dijkstra's algorithm. The constructor builds, for each node, a map from neighbour to every
 * parallel link towards it, plus an index of links by name. The public findPath resolves names and
 * consults a cache; on a miss the private findPath relaxes links through a priority queue and
 * rebuilds the route from predecessor links. Each mutator that adds or removes links clears the
 * cache so stale paths are never returned.
 */
package nris;

import config.TopologyConfig;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import nris.metric.Metric;

import nrm.constraint.AbstractConstraint;

public class GraphDijkstra implements TopologyInterface {

    private Map<String, GraphNode> nodemap = new HashMap<String, GraphNode>();
    /**
     * Each key is the list [source GraphNode, metric class, constraint], and each value maps a
     * target to the path found for it. Only the requested target is stored per search, although
     * the search reaches every node.
     */
    private Map<List<Object>, Map<GraphNode, Path>> cache;
    private Map<String, Link> linkmap = new HashMap<String, Link>();

    class Hop implements Comparable<Hop> {

        public Metric distance;
        public final GraphNode gnode;

        Hop(GraphNode ep, Metric distance) {
            this.distance = distance;
            gnode = ep;
        }

        /**
         * Negates the metric comparison, so the PriorityQueue, which polls its least element,
         * yields the Hop whose metric compares greatest. Equal metrics fall back to ascending node
         * name so the order is deterministic.
         */
        public int compareTo(Hop o) {
            int ret = distance.compareTo(o.distance);
            if (ret == 0) {
                return gnode.node.name.compareTo(o.gnode.node.name);
            } else {
                return -ret;
            }
        }

        public String toString() {
            return gnode.node.name + ":" + distance;
        }
    }

    private class GraphNode {

        public Node node;
        /**
         * Holds outgoing links only, grouped by target node, since several links can join the same
         * ordered pair.
         */
        public Map<GraphNode, Collection<Link>> links;

        public GraphNode(Node node) {
            this.node = node;
            this.links = new HashMap<GraphNode, Collection<Link>>();
        }

        public String toString() {
            return node.name;
        }
    }

    /**
     * Links are indexed by name first, but attaching them needs both endpoints as nodes, so any
     * link naming an unknown node aborts construction.
     */
    public GraphDijkstra(TopologyConfig cfg) throws Exception {
        for (Link l : cfg.getLinks()) {
            linkmap.put(l.name, l);
        }
        for (Node node : cfg.getNodes()) {
            nodemap.put(node.name, new GraphNode(node));
        }
        for (Link link : cfg.getLinks()) {
            GraphNode src = nodemap.get(link.source);
            GraphNode trg = nodemap.get(link.target);
            if (src == null || trg == null) {
                throw new Exception("src or trg not found !");
            }
            Collection<Link> cl = src.links.get(trg);
            if (cl == null) {
                cl = new LinkedList<Link>();
            }
            cl.add(link);
            src.links.put(trg, cl);
        }
        cache = new HashMap<List<Object>, Map<GraphNode, Path>>();
    }

    /**
     * Runs a single-source search from source, then builds the result only for target. A candidate
     * is accepted only when it compares greater than the stored value, matching the queue's
     * greatest-first order.
     */
    private Path findPath(GraphNode source, GraphNode target, Metric m, AbstractConstraint c) {
        Map<GraphNode, Hop> distance = new HashMap<GraphNode, Hop>();
        Map<GraphNode, GraphNode> previous = new HashMap<GraphNode, GraphNode>();
        Map<GraphNode, Link> prevLink = new HashMap<GraphNode, Link>();
        PriorityQueue<Hop> queue = new PriorityQueue<Hop>();
        // initialize map and queue
        for (GraphNode v : nodemap.values()) {
            // The source starts at the metric's origin and every other node at its infinite value,
            // and all nodes enter the queue at once.
            Hop h = new Hop(v, v == source ? m.getOrigin() : m.getInfinite());
            distance.put(v, h);
            queue.add(h);
        }

        // enter Dijkstra's algorithm's loop:
        while (queue.size() > 0) {
            // returns item with highest priority
            Hop u = queue.poll();
            for (GraphNode v : u.gnode.links.keySet()) {
                // between u and v there could be several links:
                Collection<Link> cl = u.gnode.links.get(v);
                for (Link l : cl) {
                    if (c != null && !c.eval(l)) {
                        continue;
                    }
                    Metric dis = distance.get(u.gnode).distance;
                    Metric alt = m.getMetric(dis, l);
                    Hop hopV = distance.get(v);
                    Metric distV = hopV.distance;
                    // Two infinite values never count as an improvement, so unreachable nodes gain
                    // no predecessor. A node already polled can still improve here; it is then
                    // queued again and expanded again.
                    if (alt.compareTo(distV) > 0 && !(alt.isInfinite() && distV.isInfinite())) {
                        hopV.distance = alt;
                        queue.remove(hopV); // we need to remove and re-add because our comparison changed...
                        queue.add(hopV);
                        previous.put(v, u.gnode);
                        prevLink.put(v, l);
                    }
                }
            }
        }

        Path path = new Path();
        GraphNode ep = target;
        // Walks predecessors back from target and prepends each incoming link, so the path runs
        // from source to target. When target is source the loop never runs and an empty path comes
        // back.
        while (ep != source) {
            GraphNode prev = previous.get(ep);
            if (prev == null) {
                // target is not reachable from source
                return null;
            } else {
                Link link = prevLink.get(ep);
                path.add(0, link);
                ep = prev;
            }
        }
        return path;
    }

    /**
     * Returns null both on a miss and when a null (unreachable) result was stored, so unreachable
     * targets are searched again each time.
     */
    private Path tryCache(List<Object> key, GraphNode target) {
        Map<GraphNode, Path> map = cache.get(key);
        if (map == null) {
            return null;
        }
        return map.get(target);
    }

    private void updateCache(List<Object> key, GraphNode target, Path path) {
        Map<GraphNode, Path> map = cache.get(key);
        if (map == null) {
            map = new HashMap<GraphNode, Path>();
            cache.put(key, map);
        }
        map.put(target, path);
    }

    /**
     * Returns null for null arguments or unknown node names. Two metric instances of the same
     * class share cached results. A constraint with isVolatile set bypasses the cache for both
     * reading and writing.
     */
    public Path findPath(String src, String trg, Metric m, AbstractConstraint c) {
        if (src == null || trg == null || m == null) {
            return null;
        }
        GraphNode source = nodemap.get(src);
        GraphNode target = nodemap.get(trg);
        if (source == null || target == null) {
            return null;
        }
        Path path = null;
        // paths are cached by source, metric class and constraint
        List<Object> key = Arrays.asList(source, m.getClass(), c);
        if (c == null || !c.isVolatile) {
            path = tryCache(key, target);
        }
        if (path != null) {
            return path;
        }
        path = findPath(source, target, m, c);
        if (c == null || !c.isVolatile) {
            updateCache(key, target, path);
        }
        return path;
    }

    /**
     * A new node has no links yet, so the cache is left alone. A duplicate name is rejected
     * instead of replacing the node.
     */
    public void addNode(Node ep) {
        if (ep == null) {
            throw new IllegalArgumentException("Null node");
        }
        if (nodemap.get(ep.name) == null) {
            nodemap.put(ep.name, new GraphNode(ep));
        } else {
            throw new IllegalArgumentException("Node already exists");
        }
    }

    public Collection<Node> getAllNodes() {
        Collection<Node> ret = new LinkedList<Node>();
        for (GraphNode gn : nodemap.values()) {
            ret.add(gn.node);
        }
        return ret;
    }

    public Node getNode(String name) {
        GraphNode gn = nodemap.get(name);
        return gn == null ? null : gn.node;
    }

    /**
     * Both endpoint names must already be nodes. A second link between the same pair joins that
     * pair's list. The cache is cleared because any path could now change.
     */
    public void addLink(Link link) {
        GraphNode src = nodemap.get(link.source);
        GraphNode trg = nodemap.get(link.target);
        Collection<Link> cl = src.links.get(trg);
        if (cl == null) {
            cl = new LinkedList<Link>();
        }
        cl.add(link);
        src.links.put(trg, cl);
        linkmap.put(link.name, link);
        cache.clear();
    }

    /**
     * Drops the pair entry once its list is empty, so the search no longer visits that neighbour.
     */
    public void delLink(String linkname) {
        Link link = linkmap.get(linkname);
        if (link == null) {
            throw new IllegalArgumentException("Unknown link");
        }
        GraphNode src = nodemap.get(link.source);
        GraphNode trg = nodemap.get(link.target);
        cache.clear();
        Collection<Link> cl = src.links.get(trg);
        if (cl != null) {
            cl.remove(link);
            if (cl.isEmpty()) {
                src.links.remove(trg);
            } else {
                src.links.put(trg, cl);
            }
        }
        linkmap.remove(linkname);
    }

    /**
     * Returns a copy, so callers cannot alter the adjacency lists. Null means an unknown node or
     * no link from source to target.
     */
    public Collection<Link> getLinks(String sourcename, String targetname) {
        GraphNode src = nodemap.get(sourcename);
        GraphNode trg = nodemap.get(targetname);
        if (src == null || trg == null) {
            return null;
        }
        Collection<Link> links = src.links.get(trg);
        if (links == null) {
            return null;
        }
        return new LinkedList<Link>(links);
    }

    public Collection<Link> getNodeLinks(String source) {
        GraphNode src = nodemap.get(source);
        if (src == null) {
            return null;
        }
        Collection<Link> ret = new LinkedList<Link>();

        for (Collection<Link> cl : src.links.values()) {
            ret.addAll(cl);
        }
        return ret;
    }

    public Collection<Link> getAllLinks() {
        return new LinkedList<Link>(linkmap.values());
    }

    /**
     * Removing the node from nodemap first keeps it out of the second loop. Its outgoing links
     * leave the name index, then every remaining node loses its links into it.
     */
    public void delNode(String nodename) {
        GraphNode node = nodemap.remove(nodename);
        if (node == null) {
            throw new IllegalArgumentException("Unknown node");
        }
        cache.clear();
        for (Collection<Link> cl : node.links.values()) {
            for (Link l : cl) {
                linkmap.remove(l.name);
            }
        }
        for (GraphNode src : nodemap.values()) {
            Collection<Link> cl = src.links.remove(node);
            if (cl != null) {
                for (Link l : cl) {
                    linkmap.remove(l.name);
                }
            }
        }
    }

    public Link getLink(String linkname) {
        return linkmap.get(linkname);
    }
}
