/*
 * Reads the configuration files under config/ through EngineConfig, loaded once for all tests, and
 * checks what they hold. It checks that every service is served, that the network file and the
 * GraphML file describe the same nodes and links, how the NRM domain is made up, and that an
 * attribute the schema does not declare stops parsing.
 */
package config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.util.Set;
import java.util.TreeSet;

import nris.Link;
import nris.Node;

import org.junit.BeforeClass;
import org.junit.Test;

import xml.XMLParseException;

/**
 * The configuration files under config/, read as the engine reads them.
 */
public class EngineConfigTest {

	private static EngineConfig engine;

	@BeforeClass
	public static void load() throws Exception {
		engine = new EngineConfig(null);
	}

	/**
	 * Sums up a topology as text: nodes as name/type and links as
	 * name->target:port@throughput/delay. The TreeSet makes two topologies compare equal whatever
	 * the order their files list them in.
	 */
	private static Set<String> names(TopologyConfig cfg) {
		Set<String> names = new TreeSet<String>();
		for (Node n : cfg.getNodes())
			names.add(n.name + "/" + n.type);
		for (Link l : cfg.getLinks())
			names.add(l.name + "->" + l.target + ":" + l.targetPort + "@" + l.throughput + "/" + l.delay);
		return names;
	}

	@Test
	public void engineConfigurationServesEveryService() {
		// All eight service configurations of the engine must have the SERVER action.
		for (ConfigElement cfg : new ConfigElement[] { engine.getDirectoryConfig(), engine.getTopologyConfig(),
				engine.getNrmConfig(), engine.getTimetableConfig(), engine.getJournalConfig(),
				engine.getSchedulerConfig(), engine.getSolverConfig(), engine.getResourceAllocatorConfig() })
			assertEquals(ConfigElement.Action.SERVER, cfg.getAction());
		assertEquals(TopologyConfig.FileType.NETWORK, engine.getTopologyConfig().getFileType());
		// The journal file and the solver's tmp both follow the temporary directory settings.
		assertTrue(engine.getJournalConfig().getFileName().startsWith(System.getProperty("java.io.tmpdir")));
		assertEquals(engine.getTmpDirectory(), engine.getSolverConfig().getTmp());
	}

	@Test
	public void networkAndGraphmlDescribeTheSameTopology() throws Exception {
		Set<String> network = names(engine.getTopologyConfig());
		// 9 entries, nodes and links together; the throughput prints as a double, 2.0E7.
		assertEquals(9, network.size());
		assertTrue(network.contains("a:0->b:0@2.0E7/2"));
		assertTrue(network.contains("e/SWITCH"));

		TopologyConfig graphml = new TopologyConfig();
		graphml.setFileType(TopologyConfig.FileType.GRAPHML);
		graphml.setFileName("config/network.graphml");
		graphml.parse();
		// The GraphML file, parsed on its own, must give exactly the same set.
		assertEquals(network, names(graphml));
	}

	@Test
	public void nrmDomainJoinsItsBorderNodes() {
		assertEquals(1, engine.getNrmConfig().getDomains().size());
		NRMDomainConfig domain = engine.getNrmConfig().getDomains().iterator().next();
		assertEquals("domain1", domain.getName());
		// The domain's nodes are b, c and x, and it holds two links.
		assertEquals(new TreeSet<String>(java.util.Arrays.asList("b", "c", "x")), new TreeSet<String>(domain.getNodes().keySet()));
		assertEquals(2, domain.getLinks().size());
	}

	@Test
	public void undeclaredAttributeFailsValidation() throws Exception {
		// The temporary file is removed when the JVM exits.
		File bad = File.createTempFile("network", ".xml");
		bad.deleteOnExit();
		FileWriter w = new FileWriter(bad);
		// colour is an attribute the network schema does not declare.
		w.write("<network>\n<node name='z' type='source' colour='red'/>\n</network>\n");
		w.close();
		TopologyConfig cfg = new TopologyConfig();
		cfg.setFileType(TopologyConfig.FileType.NETWORK);
		cfg.setFileName(bad.getPath());
		try {
			cfg.parse();
			fail("no exception");
		} catch (XMLParseException e) {
			// The parse error must name the attribute.
			assertTrue(e.getMessage(), e.getMessage().contains("colour"));
		}
	}
}
