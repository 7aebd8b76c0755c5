/*
 * Checks path search and path caching on a graph built from the sample topology; each test builds
 * its own graph, as they delete and add links and nodes. Paths are asked for with the delay or
 * hop-count metric and with or without a constraint that rules out one link.
 */
package nris;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import config.EngineConfig;

import nris.metric.DelayMetric;
import nris.metric.HopCountMetric;

import nrm.constraint.AbstractConstraint;

import org.junit.Test;

/**
 * The topology of the sample network.
 */
public class GraphDijkstraTest {

	@Test
	public void pathFoundUnderAVolatileConstraintIsNotCached() throws Exception {
		GraphDijkstra graph = new GraphDijkstra(new EngineConfig(null).getTopologyConfig());
		AbstractConstraint notAB = new AbstractConstraint() {
			public boolean eval(Link l) {
				return !l.name.equals("a:0");
			}
		};
		// Marked volatile, so the path found under this constraint must not be kept for later
		// calls.
		notAB.isVolatile = true;
		assertEquals("a:1", graph.findPath("a", "b", DelayMetric.getInstance(), notAB).getFirst().name);
		// Without a constraint the best path is the single link a:0, so the constrained a:1 path
		// was not reused.
		Path path = graph.findPath("a", "b", DelayMetric.getInstance(), null);
		assertEquals(1, path.size());
		assertEquals("a:0", path.getFirst().name);
	}

	@Test
	public void cachedPathsFollowTheMetricTheConstraintAndNewLinks() throws Exception {
		GraphDijkstra graph = new GraphDijkstra(new EngineConfig(null).getTopologyConfig());
		graph.delLink("a:0");
		// With a:0 gone the best delay path from a to b takes two links.
		assertEquals(2, graph.findPath("a", "b", DelayMetric.getInstance(), null).size());
		graph.addLink(new Link("a", 2, null, "b", 2, null, 100, 1e9, null));
		Path hops = graph.findPath("a", "b", HopCountMetric.getInstance(), null);
		assertEquals(1, hops.size());
		// With a:2 added, the hop count picks the direct a:2, while the delay metric still picks
		// a:1, so each metric keeps its own answer.
		assertEquals("a:2", hops.getFirst().name);
		assertEquals("a:1", graph.findPath("a", "b", DelayMetric.getInstance(), null).getFirst().name);
		AbstractConstraint notA1 = new AbstractConstraint() {
			public boolean eval(Link l) {
				return !l.name.equals("a:1");
			}
		};
		// Ruling out a:1 gives a:2, and the unconstrained search right after still returns a:1, so
		// the constrained result did not replace it.
		assertEquals("a:2", graph.findPath("a", "b", DelayMetric.getInstance(), notA1).getFirst().name);
		assertEquals("a:1", graph.findPath("a", "b", DelayMetric.getInstance(), null).getFirst().name);
	}

	@Test
	public void delNodeRemovesTheNodeItsLinksAndTheirPaths() throws Exception {
		GraphDijkstra graph = new GraphDijkstra(new EngineConfig(null).getTopologyConfig());
		graph.delLink("a:0");
		// Once a:0 is deleted, the fewest-hop path has two links.
		assertEquals(2, graph.findPath("a", "b", HopCountMetric.getInstance(), null).size());
		// Deleting e removes its links too, including a:1, so a is left with no links and there is
		// no path to b.
		graph.delNode("e");
		assertNull(graph.getNode("e"));
		assertNull(graph.getLink("a:1"));
		assertNull(graph.getLink("e:0"));
		// Four nodes and one link remain.
		assertEquals(4, graph.getAllNodes().size());
		assertEquals(1, graph.getAllLinks().size());
		assertTrue(graph.getNodeLinks("a").isEmpty());
		assertNull(graph.findPath("a", "b", HopCountMetric.getInstance(), null));
	}
}
