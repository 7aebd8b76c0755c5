/*
 * Builds the main viewer window. A force-directed graph of the topology sits at top left, a table
 * of link details at top right, and a link calendar canvas below. populateGraph copies nodes and
 * links from the topology and the NRM into a prefuse graph whose columns drive colour, edge width,
 * labels and tooltips. setup adds renderers, colour and size actions, and a two-minute layout,
 * then attaches a GUIListener that fills the table and the canvas from the timetable when an edge
 * is hovered. Both action lists are run only after the frame is made visible.
 */
package command;

import java.awt.Dimension;
import java.awt.HeadlessException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;

import nris.Link;
import nris.Node;
import nris.TimetableInterface;
import nris.TopologyInterface;

import nrm.DynamicLink;
import nrm.NRMInterface;

import prefuse.Constants;
import prefuse.Display;
import prefuse.Visualization;
import prefuse.action.ActionList;
import prefuse.action.RepaintAction;
import prefuse.action.assignment.ColorAction;
import prefuse.action.assignment.DataColorAction;
import prefuse.action.assignment.DataSizeAction;
import prefuse.action.layout.graph.ForceDirectedLayout;
import prefuse.controls.DragControl;
import prefuse.controls.PanControl;
import prefuse.controls.ToolTipControl;
import prefuse.controls.ZoomControl;
import prefuse.data.Edge;
import prefuse.data.Graph;
import prefuse.render.DefaultRendererFactory;
import prefuse.render.EdgeRenderer;
import prefuse.render.LabelRenderer;
import prefuse.util.ColorLib;
import prefuse.util.force.CircularWallForce;
import prefuse.util.force.DragForce;
import prefuse.util.force.ForceSimulator;
import prefuse.util.force.NBodyForce;
import prefuse.util.force.SpringForce;
import prefuse.visual.VisualItem;

public class GUIFrame extends JFrame {

	private TimetableInterface calendar;
	private NRMInterface nrm;
	private TopologyInterface topology;

	private GUICanvas profileCanvas;
	private JSplitPane splitPanev;
	private JSplitPane splitPaneh;
	private JTable infoTable;
	private JScrollPane infoTableScrollPane;

	/**
	 * Node fill colours are taken from this palette by node type; index 7 also serves as the
	 * background and index 8 as the edge colour.
	 */
	private int palette[]={
			ColorLib.hex("c4a000"),
			ColorLib.hex("4e9a06"),
			ColorLib.hex("ce5c00"),
			ColorLib.hex("204a87"),
			ColorLib.hex("5c3566"),
			ColorLib.hex("8f5902"),
			ColorLib.hex("a40000"),
			ColorLib.hex("babdb6"),
			ColorLib.hex("2e3436")
			};

	private static final long serialVersionUID = 2546809853321313250L;


	public GUIFrame(String title,TimetableInterface cal,NRMInterface nrm,TopologyInterface topo) throws HeadlessException {
		super(title);

		this.calendar=cal;
		this.nrm = nrm;
		this.topology=topo;		
		this.profileCanvas = new GUICanvas(calendar,topology);
		profileCanvas.setSize(800,200);
		this.infoTable = new JTable();
		this.infoTableScrollPane = new JScrollPane(infoTable);

		infoTable.setBackground(ColorLib.getColor(palette[7]));

		// create split pane		
		this.splitPanev = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		splitPanev.setOneTouchExpandable(true);
		splitPanev.setDividerLocation(0.5);

		this.splitPaneh = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		splitPaneh.setOneTouchExpandable(true);
		splitPaneh.setDividerLocation(0.875);

		setup();
	}

	private void setup() {
		// grahic topology
		Graph vizgraph = populateGraph();		
		/*** vis chain ***/
		Visualization vis = new Visualization();
		vis.add("topology", vizgraph);

		// renderes for nodes and edges
		LabelRenderer r = new LabelRenderer("name");
		r.setRoundedCorner(8,8);
		EdgeRenderer e = new EdgeRenderer(Constants.EDGE_TYPE_CURVE,Constants.EDGE_ARROW_FORWARD);
		vis.setRendererFactory(new DefaultRendererFactory(r,e));

		// color for nodes
		DataColorAction nodesColor = new DataColorAction("topology.nodes","type",Constants.NOMINAL,VisualItem.FILLCOLOR,palette);
		ColorAction nodesText = new ColorAction("topology.nodes",VisualItem.TEXTCOLOR,ColorLib.gray(255));

		// color and size for edges
		DataSizeAction edgesSize = new DataSizeAction("topology.edges","rate");
		edgesSize.setMinimumSize(1);
		edgesSize.setMaximumSize(20);
		ColorAction edgesColor = new ColorAction("topology.edges",VisualItem.STROKECOLOR,palette[8]);
		ColorAction edgesShape = new ColorAction("topology.edges",VisualItem.FILLCOLOR,palette[8]);

		// bundle aciton
		ActionList actList = new ActionList();
		actList.add(nodesColor);
		actList.add(nodesText);
		actList.add(edgesColor);
		actList.add(edgesShape);
		actList.add(edgesSize);

		// layout action
		ActionList layout = new ActionList(120000L);
		ForceDirectedLayout fdl = new ForceDirectedLayout("topology");
		ForceSimulator fsim = new ForceSimulator();
		// The negative constant makes nodes push each other apart, springs pull linked nodes
		// toward about 95 units apart, and a wall of radius 300 around the origin keeps nodes
		// inside it.
		fsim.addForce(new NBodyForce(-3.9f,120.0f,0.9f));
		fsim.addForce(new SpringForce(0.0003f,95f));
		fsim.addForce(new DragForce());
		fsim.addForce(new CircularWallForce(0, 0, 300));
		fdl.setForceSimulator(fsim);
		layout.add(fdl);
		layout.add(new RepaintAction());

		// put all together
		vis.putAction("actList",actList);
		vis.putAction("layout", layout);

		// canvas and controls
		Display d = new Display(vis);
		d.setSize(500,400);
		d.setBackground(ColorLib.getColor(palette[7]));
		// Pans by half of the 500 by 400 display, so the origin, where the wall is centred, shows
		// in the middle.
		d.pan(250, 200);
		d.addControlListener(new DragControl());
		d.addControlListener(new PanControl());
		d.addControlListener(new ZoomControl());

		// setup tooptip control
		d.addControlListener(new ToolTipControl("name"));
		// Hovering an item that holds a Link updates both the info table and the calendar canvas.
		d.addControlListener(new GUIListener("name",profileCanvas,infoTable,calendar));

		// add components and display
		splitPaneh.add(d);
		splitPaneh.add(infoTableScrollPane);
		profileCanvas.setSize(800,200);
		profileCanvas.setMinimumSize(new Dimension(100,100));
		splitPanev.add(splitPaneh);
		splitPanev.add(profileCanvas);
		this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setSize(800,600);
		add(splitPanev);
		pack();
		setVisible(true);
		// Colours and sizes are assigned once here, while only the layout list repeats for its
		// duration.
		vis.run("actList");
		vis.run("layout");
	}

	private Graph populateGraph() {
		Map<String,nris.Node> nodesMap = new HashMap<String,nris.Node>();
		Map<String,prefuse.data.Node> pnodesMap = new HashMap<String,prefuse.data.Node>();
		Graph pGraph = new Graph(true);

		Collection<nris.Node> borderNodes = nrm.getBorderNodes();

		Collection<String> borderNodesName = new HashSet<String>();
		for (Node n : borderNodes) {
			borderNodesName.add(n.name);
		}

		// add columns
		pGraph.addColumn("name", String.class);
		pGraph.addColumn("type", String.class);
		pGraph.addColumn("rate", int.class);
		pGraph.addColumn("link", Link.class);

		Collection<nris.Node> nodes = topology.getAllNodes();
		for (nris.Node n : nodes) {
			nodesMap.put(n.name, n);
			prefuse.data.Node pnode = pGraph.addNode(); 
			// A node type other than these four leaves "type" unset for that node.
			if (n.type == nris.Node.Type.SOURCE) {
				pnode.setString("type","source");
			}
			else if (n.type == nris.Node.Type.ROUTER) {
				pnode.setString("type","router");
			}
			else if (n.type == nris.Node.Type.SWITCH) {
				pnode.setString("type","switch");
			}
			else if (n.type == nris.Node.Type.UNKNOWN)
				pnode.setString("type","unknown");
			pnode.setString("name", n.name);
			pnodesMap.put(n.name, pnode);
		}

		Collection<Link> links = topology.getAllLinks();
		for (Link l : links) {
			// Endpoints are found by name, so each link's source and target must be names of nodes
			// added in the loop above.
			Edge edge = pGraph.addEdge(pnodesMap.get(l.source), pnodesMap.get(l.target));
			// Static edges are labelled with "->" and dynamic ones with "=>"; both store their
			// Link so the hover listener can read it back.
			edge.setString("name",l.source+"->"+l.target);
			edge.setString("type","static");
			edge.set("link",l);
			// Throughput is cut to an int for the width mapping, so 9.7 becomes 9.
			edge.set("rate", (int)l.throughput);
		}
		Collection<DynamicLink> dynamicLinks = nrm.getLinks();
		for (Link l: dynamicLinks) {
			Edge edge = pGraph.addEdge(pnodesMap.get(l.source), pnodesMap.get(l.target));
			edge.setString("name",l.source+"=>"+l.target);
			edge.setString("type","dynamic");
			edge.set("link",l);
		}
		return pGraph;
	}
}
