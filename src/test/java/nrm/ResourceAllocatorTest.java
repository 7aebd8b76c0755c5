/*
 * Joins the topology, the NRM, the timetable and the resource allocator of the sample
 * configuration in the order the engine joins them, building them anew before each test so that no
 * dynamic link carries over. The tests look at the dynamic links the allocator makes through the
 * NRM domain, how they are provisioned and removed, and direct link requests to the NRM.
 */
package nrm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import config.EngineConfig;
import config.ResourceAllocatorConfig;

import nris.GraphDijkstra;
import nris.Path;
import nris.Timetable;

import org.junit.Before;
import org.junit.Test;

import tjm.TransferJob;

/**
 * The NRM and the resource allocator of the sample configuration, joined as
 * the engine joins them.
 */
public class ResourceAllocatorTest {

	private GraphDijkstra topology;
	private NRMGnsWSI nrm;
	private Timetable timetable;
	private ResourceAllocator allocator;

	@Before
	public void join() throws Exception {
		// Each part is set on the configuration of the next before that one is built; the
		// timetable is set on the NRM configuration after the NRM is built.
		EngineConfig cfg = new EngineConfig(null);
		topology = new GraphDijkstra(cfg.getTopologyConfig());
		cfg.getNrmConfig().setGraph(topology);
		nrm = new NRMGnsWSI(cfg.getNrmConfig());
		cfg.getTimetableConfig().setTopology(topology);
		timetable = new Timetable(cfg.getTimetableConfig());
		cfg.getNrmConfig().setTimetable(timetable);
		ResourceAllocatorConfig rcfg = cfg.getResourceAllocatorConfig();
		rcfg.setTopology(topology);
		rcfg.setNrm(nrm);
		rcfg.setTimetable(timetable);
		allocator = new ResourceAllocator(rcfg);
	}

	@Test
	public void pathThroughTheDomainGetsADynamicLinkBetweenBorderNodes() throws Exception {
		// Times here are in milliseconds, an hour ahead of now.
		long start = System.currentTimeMillis() + 3600000;
		Path path = allocator.findPath(new TransferJob("a", "d", 1000000, start, start + 60000));
		// Three links, the middle one a dynamic link from b to c that starts with the job and is
		// held by the NRM.
		assertEquals(3, path.size());
		DynamicLink dl = (DynamicLink) path.get(1);
		assertEquals("b", dl.source);
		assertEquals("c", dl.target);
		assertEquals(start, dl.startDate);
		assertTrue(nrm.getLinks().contains(dl));
		assertTrue(nrm.getBorderNodes().toString().contains("<node name=\"b\""));
		// x lies inside the domain: no dynamic link ends there
		assertNull(allocator.findPath(new TransferJob("a", "x", 1000000, start, start + 60000)));
	}

	@Test
	public void cycleProvisionsTheNextSlotAndRemovesEndedLinks() throws Exception {
		// now is in seconds, while start, 30 seconds later, is in milliseconds as the job needs;
		// the job ends at now + 90 seconds.
		long now = System.currentTimeMillis() / 1000;
		long start = (now + 30) * 1000;
		DynamicLink dl = (DynamicLink) allocator.findPath(new TransferJob("a", "d", 1000000, start, start + 60000)).get(1);
		// After provisionNextSlot, the calendar of the dynamic link has a rate of 20.0 at the
		// job's start.
		allocator.provisionNextSlot(now, 20);
		assertEquals(20.0, timetable.getCalendar(dl.name).getCapacity().getRate(start), 0.0);
		// At now the link's job has not ended and the link stays; at now + 91 the job has ended,
		// and the link leaves both the NRM and the topology.
		allocator.cleanLinks(now);
		assertTrue(nrm.getLinks().contains(dl));
		allocator.cleanLinks(now + 91);
		assertFalse(nrm.getLinks().contains(dl));
		assertNull(topology.getLink(dl.name));
	}

	@Test
	public void createAndProvisionLinkGrantsTheRequestedBandwidth() {
		long start = System.currentTimeMillis() + 7200000;
		// Asking for 5000000 gives the calendar a rate of 5e6 at start, and the link's text starts
		// with its start, end and name b:0.
		DynamicLink dl = nrm.createAndProvisionLink("b", "c", 0, 5000000, 0, start, start + 60000);
		assertEquals(5e6, timetable.getCalendar(dl.name).getCapacity().getRate(start), 0.0);
		assertTrue(dl.toString().startsWith("<link start=\"" + start + "\" end=\"" + (start + 60000) + "\" name=\"b:0\""));
		// a and d are not a pair of border nodes of the domain, so no link is made and null comes
		// back.
		assertNull(nrm.createAndProvisionLink("a", "d", 0, 5000000, 0, start, start + 60000));
	}
}
