/*
 * Exercises a Server that wraps a GraphDijkstra topology of two nodes and one link, calling it
 * only through a proxy built from the server's own URI string. The @BeforeClass method starts the
 * server once, and all tests share the static server and proxy. The tests cover a returned value,
 * an exception crossing the connection, per-method call statistics, and refusal of a proxy for
 * another interface.
 */
package rrmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import config.TopologyConfig;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.util.Arrays;

import nris.GraphDijkstra;
import nris.Link;
import nris.Node;
import nris.TopologyInterface;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A Server around a real component, reached through Proxy as the clients
 * reach the engine's services.
 */
public class ServerTest {

	private static Server server;
	private static TopologyInterface topology;

	@BeforeClass
	public static void serve() throws Exception {
		TopologyConfig cfg = new TopologyConfig();
		cfg.setNodes(Arrays.asList(
				new Node("a", Node.Type.SOURCE, new InetAddress[0], null, Node.DEFAULT_FLOC),
				new Node("b", Node.Type.ROUTER, new InetAddress[0], null, Node.DEFAULT_FLOC)));
		// Joins a at port 0 to b at port 1, which is why the lookup of "a:0" below expects target
		// b and port 1.
		cfg.setLinks(Arrays.asList(new Link("a", 0, null, "b", 1, null, 2, 1e9, null)));
		server = new Server(new GraphDijkstra(cfg));
		server.start();
		topology = (TopologyInterface) Proxy.newInstance(new URI(server.toString()));
	}

	@Test
	public void callReturnsTheComponentsResult() {
		assertTrue(server.toString().endsWith("/nris.TopologyInterface"));
		Link link = topology.getLink("a:0");
		assertEquals("b", link.target);
		assertEquals(1, link.targetPort);
	}

	@Test
	public void componentExceptionReachesTheCaller() {
		// Counts this process's open descriptors through /proc/self/fd, so the test needs a
		// Linux-style proc filesystem.
		int open = new File("/proc/self/fd").list().length;
		// With 20 failing calls and a limit of open + 10, the final check fails if every call kept
		// its descriptor.
		for (int i = 0; i < 20; i++) {
			try {
				topology.delLink("x:9");
				fail("no exception");
			} catch (IllegalArgumentException e) {
				assertEquals("Unknown link", e.getMessage());
			}
		}
		// the failed calls closed their connections
		assertTrue(new File("/proc/self/fd").list().length < open + 10);
	}

	@Test
	public void statisticsCountTheCalls() {
		topology.getAllNodes();
		topology.getAllNodes();
		// Statistics live on the shared proxy, so calls=2 holds only while no other test calls
		// getAllNodes.
		String stats = Proxy.getProxy(topology).getStatistics("getAllNodes").toString();
		assertTrue(stats, stats.startsWith("calls=2 failed=0"));
	}

	@Test
	public void proxyForAnotherInterfaceIsRefused() throws Exception {
		URI uri = new URI(server.toString());
		try {
			// Keeps the server's host and port but names a different interface, which must fail at
			// proxy creation.
			Proxy.newInstance(new URI("rrmi", null, uri.getHost(), uri.getPort(), "/nris.TimetableInterface", null, null));
			fail("no exception");
		} catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Wrong server"));
		}
	}
}
