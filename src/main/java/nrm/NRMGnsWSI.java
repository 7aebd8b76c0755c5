package nrm;

import config.NRMConfig;
import config.NRMDomainConfig;
import config.TopologyConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import nris.Calendar;
import nris.GraphDijkstra;
import nris.Link;
import nris.Node;
import nris.TimetableInterface;
import nris.TopologyInterface;
import nris.metric.HopCountMetric;
import nris.metric.Metric;

import nrm.constraint.AbstractConstraint;
import nrm.constraint.NRMLinkConstraint;

import tjm.Profile;

/** <h1>This class is a Network Resource Manager Interface</h1>
 * <p/>
 * The Network Resource Manager is basically a server that
 * stores and moves around network topology dynamically.
 * It manages network domains by locally accessing them
 * (ie. toplevel) and remotely accessing them (ie. intra and iterdomain connections)
 * <br>
 * The NRM takes its parameters from a configuration.
 * @see nrm.NRMInterface
 */
public class NRMGnsWSI implements NRMInterface {
	private NRMConfig 					config;
	private boolean 					configDone  = false;
	private TopologyInterface 			entireGraph;
	private TopologyConfig 				entireGraphConfig;
	private Collection<Link> 			nrmLinks    = new LinkedList<Link>();
	private Collection<Node> 			nrmNodes    = new LinkedList<Node>();
	private Map<String,Node> 			nrmNodesMap = new HashMap<String,Node>();
	private Map<String,List<NRMDomainConfig>>  	nrmNodeDomainMap = new HashMap<String,List<NRMDomainConfig>>();
	private Map<String,NRMDomainConfig>       	nrmLinkDomainMap = new HashMap<String,NRMDomainConfig>();
	private TopologyInterface 			staticGraph;

	/**
	 * List of dynamic edges currently being considered by NRM.
	 */
	private Collection<DynamicLink>    				dynamicLinkFile;
	private Map<String, List<Request>> 				dynamicLinkReqs = new HashMap<String,List<Request>>();
    
    public class Request {
        String src;
        String dst;
        String URI;
        int    availability;
        int    latency;
        int    bandwidth;
        long   startTime;
        long   endTime;
        
        public Request() {
            URI          = null;
            dst          = null;
            src          = null;
            latency 	 = 0;
            bandwidth 	 = 0;
            availability = 0;
            endTime      = 0;
            startTime    = 0;
        }
    }
    
    /**
     * Builds the NRM from the domains and topology of the configuration.
     * 
     *	@param cfg Configuration
     *      Configuration for this NRM
     */
	public NRMGnsWSI(NRMConfig cfg) {
    	for (NRMDomainConfig c:cfg.getDomains()) {
    		nrmLinks.addAll(c.getLinks());
       		nrmNodes.addAll(c.getNodes().values());
    		nrmNodesMap.putAll(c.getNodes());
    		
    		for (Node n:c.getNodes().values()) {
    			List<NRMDomainConfig> l = nrmNodeDomainMap.get(n.name);
    			if (l==null) {
    				l = new LinkedList<NRMDomainConfig>();
    			}
    			l.add(c);
    			nrmNodeDomainMap.put(n.name, l);
    		}
    		for (Link l:c.getLinks()) {
    			nrmLinkDomainMap.put(l.name, c);
    		}
    	}
    	config 			= cfg;
    	dynamicLinkFile = new ArrayList<DynamicLink>();
    	entireGraph         = null;
    	entireGraphConfig   = null;
    	
    	staticGraph = cfg.getTopology();
    }
    
	/**
	 * Perform the necessary configuration
	 */
    private void doConfig() {
    	if (configDone)
    		return;
		if (config.getTopology()!=null) {
			registerGraph(config.getTopology());
			configDone = true;
		}
    }
    
    /**
     * Adds the topologyGraph to the NRM domain
     * 
     * @param graph Input TopologyGraph to be added to the NRM
     */
    private void registerGraph(TopologyInterface graph) {
        if (entireGraph != null) {
            //TODO: ALLOW MORE DOMAINS
            return;
    	}
        staticGraph = graph;

        entireGraphConfig = new TopologyConfig();
        LinkedList<Node> nodes = new LinkedList<Node>();
        nodes.addAll(nrmNodes);
        Collection<Node> staticnodes = graph.getAllNodes();
        for (Node n:staticnodes) {
        	if (!nodes.contains(n))
        		nodes.add(n);
        }
        LinkedList<Link> links = new LinkedList<Link>();
        links.addAll(nrmLinks);
        links.addAll(graph.getAllLinks());
        
        entireGraphConfig.setNodes(nodes);
        entireGraphConfig.setLinks(links);
        
        try {
			entireGraph     = new GraphDijkstra(entireGraphConfig);
		} catch (Exception e) {
			//Graph could not be built; leave it unset
        	e.printStackTrace();
        	entireGraph = null;
		}
    }
    
    /**
     * Graph Update Function -- adds a dynamic link to the static graph.
     * @param l link to add; both end nodes must exist in the graph
     */
    private void graphAddLink(DynamicLink l) {
    	doConfig();
    	if (l==null || staticGraph==null) {
    		return;
    	}
    	
		try {
			if (staticGraph.getNode(l.source)==null) {
			    throw new IllegalStateException("Source node must exist to create link");
			}
			if (staticGraph.getNode(l.target)==null) {
			    throw new IllegalStateException("Target node must exist to create link");
			}
		    staticGraph.addLink(l);
		} catch (Exception e) {
	    	//Missing end node or graph refused the link
			e.printStackTrace();
		}
    }
    
    /**
     * Graph Update Function -- removes a dynamic link from the static graph.
     * @param l link to remove
     */
    private void graphDelLink(DynamicLink l) {
    	doConfig();
    	if (l==null || staticGraph==null) {
    		return;
    	}
		
		try {
		    staticGraph.delLink(l.name);
		} catch (Exception e) {
	    	//Graph refused to delete the link
			e.printStackTrace();
		}
    }

    
    private String getURI(Link l) {
    	NRMDomainConfig nrm = nrmLinkDomainMap.get(l.name);
    	return (nrm==null?null:nrm.getURI());
    }
    
	public DynamicLink createLink(String src, String dst, long startTime, long endTime) {
		doConfig();
		HopCountMetric           m 		 = HopCountMetric.getInstance();
		NRMLinkConstraint        d 		 = new NRMLinkConstraint(nrmLinkDomainMap);
		List<Link> rawpath = entireGraph.findPath(src, dst, m, d);
		if (rawpath==null) {
			System.out.println("[II] [createLink] No path");
			return null;
		}
		return createLink(rawpath, startTime, endTime);
	}

    public DynamicLink createLink(List<Link> rawpath, long startTime, long endTime) {
		doConfig();
		List<Request> reqs = null;
    	try { 
    		reqs = cutPath(rawpath);
    	} catch (Exception e) { e.printStackTrace(); return null; }
        
		if (reqs==null||reqs.size()==0) {
			return null;
		}
		
		for (Request r:reqs) {
			r.startTime = startTime;
			r.endTime   = endTime;
		}
		
        Request rf       = reqs.get(0);
        Request rl       = reqs.get(reqs.size()-1);
        DynamicLink dl   = null;
		try {
			dl   = new DynamicLink(rf.src, 0, null, rl.dst, 0, null, 0, Double.POSITIVE_INFINITY, null, startTime, endTime);
		} catch (Exception e) { e.printStackTrace(); }
		dynamicLinkReqs.put(dl.name, reqs);
	        
        dynamicLinkFile.add(dl);
	    graphAddLink(dl);
	    
        return dl;
    }

	public boolean provisionLink(DynamicLink l, int bandwidth) {
	    if (l==null) return false;
	    List<Request> reqs = dynamicLinkReqs.get(l.name);
		if (reqs==null) return false;
			
	    for (Request r:reqs) {
	 		r.availability = 0;
			r.latency      = 0;
			r.bandwidth    = bandwidth;
		}
		dynamicLinkReqs.put(l.name, reqs);
	    
	    try {
		    return provisionLink(l);
	    } catch (Exception e) {
	    	return false;
	    }
	}
	
	public DynamicLink createAndProvisionLink(String src, String dst, int availability, int bandwidth, int latency,
			long startTime, long endTime) {
		doConfig(); 
		DynamicLink dl = createLink(src, dst, startTime, endTime);
		try {
			if (!provisionLink(dl, bandwidth)) return null;
		} catch (Exception e) { return null; }
  		return dl;
	}
	
	/**
	 * Provisions a created link: logs its per-domain requests and sets
	 * the link's capacity in the timetable to the requested bandwidth.
	 * @param dl link to provision
	 * @return true if the link had requests and was provisioned
	 */
	private boolean provisionLink(DynamicLink dl) throws Exception {
		doConfig();
		if (dl==null) {
			return false;
		}
		List<Request> rs = dynamicLinkReqs.get(dl.name);
		
		if (config!=null && rs!=null) {
	        Request rf   = rs.get(0);
	        
	        System.out.println("[II]\tnrmProxy.reserve(r):");
	        for (Request r:rs) {
	        	System.out.println("\t\t-> "+r.src+"->"+r.dst+": "+r.URI);
	        }
	        
	        //Perform calendar update on my own table
	        calendarUpdate(dl, (double)rf.bandwidth, rf.startTime, rf.endTime);
	        
	        return true;
		}   
		return false;
	}
	
	private void calendarUpdate(DynamicLink dl, Double bandwidth,
			long start, long end) {
    	TimetableInterface tt = config.getTimetable();
    	if (tt==null) { return; }
    	
    	Calendar sch = tt.getCalendar(dl.name);
    	if (sch==null) { return; }
    	
    	Profile p = sch.getCapacity();
    	if (p!=null) {
    		p.setRate(start, bandwidth, end);
    		tt.putCalendar(sch);
    	}
	}

	public DynamicLink createAndProvisionLink(List<Link> rawpath, int availability, int bandwidth, int latency,
			long startTime, long endTime) {
		doConfig();
		DynamicLink dl = createLink(rawpath, startTime, endTime);
		try {
			if (!provisionLink(dl, bandwidth)) return null;
		} catch (Exception e) { 
			e.printStackTrace();
			return null;
		}
  		return dl;
	}

	public void destroyLink(DynamicLink l) {	
		doConfig();
		System.out.println("[II]\tdestroyLink();");
	    dynamicLinkFile.remove(l);
	    dynamicLinkReqs.remove(l.name);
	    graphDelLink(l);
	}
	
	public Collection<Node> getBorderNodes() {
		doConfig();
		LinkedList<Node> nodes 		= new LinkedList<Node>();
		if (staticGraph==null) {
			return nodes;
		}
		Collection<Node> graphNodes = staticGraph.getAllNodes();
		
		for (Node n:nrmNodes) {
			if (graphNodes.contains(n)) {
				nodes.add(n);
			}
		}
		
		return nodes;
	}

	
	
	
	public Collection<DynamicLink> getLinks() {
		doConfig();
		LinkedList<DynamicLink> dl = new LinkedList<DynamicLink>();
		dl.addAll(dynamicLinkFile);
		return dl;
	}
	
	private List<Request> cutPath(List<Link> rawpath) {
		doConfig();
    	LinkedList<Request> reqs = new LinkedList<Request>();
    	Request r      = null;
    	String URI1   = null;
    	String URI2   = null;
    	for (Link li:rawpath) {
    		URI2 = getURI(li);
    		
    		if (URI2==null) {
    			//No URI means that NRM does not manage it
    			continue;
    		}
    		
    		if (URI2==URI1) {
				//Same URIs means extend existing request
				if (r.dst==li.target) {
					r.dst = li.source;
				} else if (r.dst==li.source) {
					r.dst = li.target;
				} else if (r.src==li.source) {
					r.src = r.dst;
					r.dst = li.target;
				} else if (r.src==li.target) {
					r.src = r.dst;
					r.dst = li.source;
				} else {
					throw new IllegalArgumentException("Path is broken (not continuous)");
				}
			} else {
				//Add new request
				r      = new Request();
				r.src  = li.source;
				r.dst  = li.target;
				r.URI = URI2;
				reqs.add(r);
				URI1  = URI2;
			}
        }
        
        //Make sure beginning is border node and end is border node
        Collection<Node> borderNodes = getBorderNodes();

        if (reqs.size()==0) {
        	//No link of the path is managed by this NRM
            throw new IllegalArgumentException("Path does not cross a managed domain");
        }
        
        Request first = reqs.getFirst();
        Request last  = reqs.getLast();
        
        if ( borderNodes.contains(nrmNodesMap.get(first.src))
              && borderNodes.contains(nrmNodesMap.get(last.dst))) {
        	return reqs;
        } else {
        	//Does not start and end on border node
            throw new IllegalArgumentException("Path must start and end with a border node");
        }
	}
	
	public List<Link> findPath(String source, String destination, Metric m, AbstractConstraint c) {
		doConfig();
		return entireGraph.findPath(source, destination, m, c);
	}
	
}
