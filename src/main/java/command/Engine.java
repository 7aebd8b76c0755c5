/*
 * Builds the service components from an EngineConfig and wires them together. Each service comes
 * from action, which, depending on the configured action, creates the class locally, creates it
 * and starts a Server around it, or gets a Proxy by URI or by interface. startServices handles the
 * services in dependency order and puts the references it already has (topology, timetable, nrm,
 * journal, allocator, solver) into later configs before those components are created. The results
 * live in static fields shared with subclasses. main loads the configuration, publishes it
 * globally, starts the services, attaches flow control and then starts the allocator.
 */
package command;

import config.ConfigElement;
import config.EngineConfig;

import java.net.URI;

import nris.GraphDijkstra;
import nris.Timetable;
import nris.TimetableInterface;
import nris.TopologyInterface;

import nrm.NRMGnsWSI;
import nrm.NRMInterface;
import nrm.ResourceAllocator;
import nrm.ResourceAllocatorInterface;

import rrmi.Directory;
import rrmi.DirectoryInterface;
import rrmi.Proxy;
import rrmi.Server;

import tjm.FlowControlProxy;
import tjm.GLPKSolver;
import tjm.Journal;
import tjm.JournalInterface;
import tjm.Scheduler;
import tjm.SchedulerInterface;
import tjm.SolverInterface;

/**
 * Configures and stars jBds based on a configuration file
 */

public class Engine {

	/**
	 * One Server per service, left null unless that service's action is SERVER or PEER.
	 */
	protected static Server directoryServer;
	protected static Server graphServer;
	protected static Server nrmServer;
	protected static Server calendarServer;
	protected static Server journalServer;
	protected static Server schedulerServer;
	protected static Server allocatorServer;
	protected static Server solverServer;

	/**
	 * Component or proxy for each service, typed by its interface and filled in by startServices.
	 */
	protected static DirectoryInterface directory;
	protected static TimetableInterface timetable;
	protected static TopologyInterface topology;
	protected static NRMInterface nrm;
	protected static JournalInterface journal;
	protected static SchedulerInterface scheduler;
	protected static ResourceAllocatorInterface allocator;
	protected static SolverInterface solver;

	protected static EngineConfig configuration;

	/**
	 * @class Service
	 * Encapsulates a service and the associated server. Server is null if the service is bind, lookup or local
	 */
	public static class Service {
		public Object component;
		public Server server;
	}


	/**
	 * Set up service given the configuration
	 * @param cfg
	 * @param objectClass
	 * @return The service component and its server
	 * @throws Exception
	 */
	protected static Service action(ConfigElement cfg,Class<?> objectClass) throws Exception {
		Service s = new Service();
		s.server=null;
		// Stays empty unless creation throws, so the final message carries a cause only when there
		// was one.
		String error = "";
		try {
			ConfigElement.Action action = cfg.getAction();
			// LOCAL, SERVER and PEER all need objectClass to have a public constructor whose
			// single parameter is exactly the runtime class of the config.
			if (action==ConfigElement.Action.LOCAL)
				s.component = objectClass.getConstructor(cfg.getClass()).newInstance(cfg);
			else if (action==ConfigElement.Action.SERVER || action== ConfigElement.Action.PEER) {
				s.component = objectClass.getConstructor(cfg.getClass()).newInstance(cfg);
				s.server = new Server(s.component);
				s.server.start();
			}
			else if (action==ConfigElement.Action.BIND) 
				s.component =  Proxy.newInstance(cfg.getUri());
			else if (action==ConfigElement.Action.LOOKUP) 
				s.component =  Proxy.newInstance(objectClass.getInterfaces()[0]);
		} catch (Exception e) {
			// Any failure, such as a missing constructor or a proxy error, becomes the one
			// exception thrown below, with the original message in parentheses.
			s.component = null;
			error=" ("+e.getMessage()+")";
		}
		// Also covers an action that matches none of the branches above, which leaves component
		// null.
		if (s.component == null)
			throw new Exception("Invalid component configuration, cannot start/get "+objectClass.getName()+error);
		return s;
	}


	/**
	 * Start services in the appropriate order
	 * @throws Exception
	 */
	public static void startServices() throws Exception {
		Service s;

		// Directory is started first
		s = action(configuration.getDirectoryConfig(), Directory.class);
		directoryServer = s.server;
		directory = (DirectoryInterface)s.component;
		// Only a served directory gets its URI set; it combines the server's string form with the
		// configured URI, or null if none is configured.
		if (directoryServer != null) {
			URI uri = configuration.getDirectoryConfig().getUri();
			((Directory)directory).setURI(directoryServer.toString(),(uri != null)?uri.toString():null);
		}
		// set directory reference in rrmi
		Directory.setDefault(directory);

		// Topology is started
		s = action(configuration.getTopologyConfig(), GraphDijkstra.class);
		topology = (TopologyInterface)s.component;
		graphServer = s.server;

		// Set topology reference for NRM and start it
		configuration.getNrmConfig().setGraph(topology);
		// NRM needs the topology in its config, so it must come after topology.
		s = action(configuration.getNrmConfig(),NRMGnsWSI.class);
		nrm = (NRMInterface)s.component;
		nrmServer = s.server;

		// Set topology reference for timetable and start it
		configuration.getTimetableConfig().setTopology(topology);
		s = action(configuration.getTimetableConfig(),Timetable.class);
		timetable = (TimetableInterface)s.component;
		calendarServer = s.server;

		// Set timetable reference for NRM
		configuration.getNrmConfig().setTimetable(timetable);

		// Start the Journal
		s = action(configuration.getJournalConfig(),Journal.class);
		journal = (JournalInterface)s.component;
		journalServer = s.server;

		// Set topology, nrm and timetable references for resource allocator
		configuration.getResourceAllocatorConfig().setTopology(topology);
		configuration.getResourceAllocatorConfig().setNrm(nrm);
		configuration.getResourceAllocatorConfig().setTimetable(timetable);
		// The allocator's config takes topology, nrm and timetable, so it must follow all three.
		s = action(configuration.getResourceAllocatorConfig(),ResourceAllocator.class);
		allocator = (ResourceAllocatorInterface)s.component;
		allocatorServer = s.server;

		// Start the Solver
		s = action(configuration.getSolverConfig(),GLPKSolver.class);
		solver = (SolverInterface)s.component;
		solverServer = s.server;

		// Set timetable, journal, allocator and solver for scheduler
		configuration.getSchedulerConfig().setTimetable(timetable);
		configuration.getSchedulerConfig().setJournal(journal);
		configuration.getSchedulerConfig().setAllocator(allocator);
		configuration.getSchedulerConfig().setSolver(solver);
		// The scheduler comes last among the components because its config takes timetable,
		// journal, allocator and solver.
		s = action(configuration.getSchedulerConfig(),Scheduler.class);
		scheduler = (SchedulerInterface)s.component;
		schedulerServer = s.server;

		// Set scheduler in allocator
		configuration.getResourceAllocatorConfig().setScheduler(scheduler);
	}

	/** Starts the engine
	 * @param args Optional configuration file
	 */
	public static void main(String[] args) throws Exception {

		try {
			// load the configuration and start the services
			configuration = new EngineConfig(args.length>0?args[0]:null);
			// Published globally before any service is started.
			EngineConfig.setGlobalConfig(configuration);
			startServices();

			// attach flow control proxies for monitoring
			FlowControlProxy.setup(topology);

			// start allocation cycle
			allocator.startAllocator();
		} catch (Exception e) {
			// Errors are only printed and not rethrown, despite the throws clause.
			e.printStackTrace();
		}
	}

}
