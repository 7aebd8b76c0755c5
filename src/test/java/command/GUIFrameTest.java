/*
 * Builds the viewer window on the fixture's timetable, NRM and topology and inspects it from the
 * inside. The prefuse Display and the JTable are found by walking the Swing tree, the graph's
 * nodes and edges are checked against the topology and the NRM links, and the hover handler is
 * called directly, with no mouse, to fill the table.
 */
package command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.JTable;

import nris.Link;
import nris.Node;
import nris.TopologyInterface;

import org.junit.Test;

import prefuse.Display;
import prefuse.visual.VisualItem;

/**
 * The viewer window on the engine's services (needs a display).
 */
public class GUIFrameTest {

	/** The first component of the given class in the container's tree */
	private static <T> T find(Container c, Class<T> cls) {
		// Depth-first: each child is tested before its own children are searched, and null comes
		// back when no component matches.
		for (Component child : c.getComponents()) {
			if (cls.isInstance(child))
				return cls.cast(child);
			if (child instanceof Container) {
				T found = find((Container) child, cls);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	@Test
	public void graphHoldsTheTopologyAndHoveringALinkFillsTheTable() throws Exception {
		EngineFixture.services();
		TopologyInterface topology = EngineFixture.topology;
		GUIFrame frame = new GUIFrame("test", EngineFixture.timetable, EngineFixture.nrm, topology);
		try {
			Display display = find(frame.getContentPane(), Display.class);
			Set<String> names = new HashSet<String>();
			// Each topology node name is removed from the set, so a node missing from the graph
			// fails at once and any extra node is left over for the isEmpty check.
			for (Iterator<?> it = display.getVisualization().items("topology.nodes"); it.hasNext();)
				names.add(((VisualItem) it.next()).getString("name"));
			for (Node n : topology.getAllNodes())
				assertTrue(n.name, names.remove(n.name));
			assertTrue(names.isEmpty());

			VisualItem edge = null;
			int edges = 0;
			// The edge counter is raised in the loop header for every item, including the a:0
			// edge.
			for (Iterator<?> it = display.getVisualization().items("topology.edges"); it.hasNext(); edges++) {
				VisualItem item = (VisualItem) it.next();
				if (((Link) item.get("link")).name.equals("a:0"))
					edge = item;
			}
			// The graph draws the static links and the NRM's dynamic links, one edge for each.
			assertEquals(topology.getAllLinks().size() + EngineFixture.nrm.getLinks().size(), edges);
			assertEquals("a->b", edge.getString("name"));

			// Display keeps its controls in the private field m_controls, which is read by
			// reflection to reach the GUIListener.
			Field controls = Display.class.getDeclaredField("m_controls");
			controls.setAccessible(true);
			GUIListener listener = null;
			for (Object control : (Iterable<?>) controls.get(display))
				if (control instanceof GUIListener)
					listener = (GUIListener) control;
			// Calls the hover handler with a null mouse event; the table's header and rows then
			// describe link a->b.
			listener.itemEntered(edge, null);
			JTable table = find(frame.getContentPane(), JTable.class);
			assertEquals("a->b", table.getColumnName(0));
			assertEquals("=> Delay = 2ms", table.getValueAt(0, 0));
			assertEquals("=> Capacity = 20.0Mbps", table.getValueAt(1, 0));
		} finally {
			// Disposed in finally, so a failed assertion does not leave the window open.
			frame.dispose();
		}
	}
}
