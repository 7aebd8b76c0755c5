package nrm;

import config.ResourceAllocatorConfig;

import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import nris.Link;
import nris.Node;
import nris.Path;
import nris.metric.HopCountMetric;
import nris.metric.UtilizationMetric;

import nrm.constraint.TWOverlapConstraint;

import tjm.Profile;
import tjm.TransferJob;

public class ResourceAllocator implements ResourceAllocatorInterface {
	private final ResourceAllocatorConfig cfg;
	private long interval = 60 * 1000;
	private Map<String, DynamicLink> provisionedDLs; // Currently provisioned links
	private Map<String, DynamicLink> nextSlotsDLs; // Requested DynamicLinks of
													// the next slot
	private long ref;
	private int minrate = 20;

	public ResourceAllocator(ResourceAllocatorConfig cfg) {
		this.cfg = cfg;
		ref = 0;
		nextSlotsDLs = new HashMap<String, DynamicLink>();
		provisionedDLs = new HashMap<String, DynamicLink>();
	}

	/**
	 * Tries to find a path that meets the requested constraints. If not found,
	 * tries the default NRM domain network topology. If it is found, creates a
	 * DynamicLink over this path and reevaluate the request.
	 * 
	 * @param nt
	 * @return A set of links that meets the constraints or null if could not be
	 *         found
	 */
	public Path findPath(TransferJob nt) {
		String source = nt.getSource();
		String target = nt.getTarget();
		UtilizationMetric m = UtilizationMetric.getInstance(cfg.getTimetable(),
				nt.getRequestStart(), nt.getRequestEnd());
		TWOverlapConstraint c = new TWOverlapConstraint(nt.getRequestStart(),
				nt.getRequestEnd());
		Path path = cfg.getTopology().findPath(source, target, m, c);
		if (path == null) {
			HopCountMetric hcm = HopCountMetric.getInstance();
			List<Link> rawpath = cfg.getNrm().findPath(source, target, hcm,
					null);
			if (rawpath != null) {
				DynamicLink dl = cfg.getNrm().createLink(rawpath,
						nt.getRequestStart(), nt.getRequestEnd());
				if (dl == null)
					return null;
				synchronized (this) {
					nextSlotsDLs.put(dl.name, dl);
				}
				// Reevaluate request
				path = cfg.getTopology().findPath(source, target, m, c);
			}
		}
		return path;
	}

	/**
	 * Starts the main thread that allocates periodically the given resources
	 * managed by the NRM domain
	 */
	public void startAllocator() {
		if (cfg.getNrm().getBorderNodes().isEmpty())
			return;
		Timer timer = new Timer();
		System.out.println("Resource allocation thread started");
		TimerTask allocator = new TimerTask() {
			public void run() {
				long now = (Calendar.getInstance(TimeZone.getTimeZone("UTC"))
						.getTimeInMillis() / 1000L);
				now -= ref;
				System.out.println("=========== " + now + " ===========");
				cleanLinks(now);
				provisionNextSlot(now, minrate);
			}
		};
		timer.scheduleAtFixedRate(allocator, interval / 2, interval);
	}

	/**
	 * Cleans any finished link
	 *
	 * @param now
	 *            : Initial time, in seconds
	 */
	protected synchronized void cleanLinks(long now) {
		Map<String, DynamicLink> newlist = new HashMap<String, DynamicLink>();
		System.out.println("[" + now + "] Cleaning old links");
		for (DynamicLink dl : provisionedDLs.values()) {
			if (dl.endDate < now * 1000L) {
				System.out.println("\t" + dl.source + "->" + dl.target + " ["
						+ dl.startDate + ", " + dl.endDate + "]");
				cfg.getNrm().destroyLink(dl);
			} else {
				newlist.put(dl.name, dl);
			}
		}
		provisionedDLs = newlist;
	}

	/**
	 * Provisions links valid for the next time slot with the max bandwidth used
	 * so far
	 * 
	 * @param now
	 *            : Initial time, in seconds
	 * @param minbandwith
	 *            : Minimum bandwidth for the NRM domain to be initially
	 *            provisioned
	 */
	protected synchronized void provisionNextSlot(long now, int minbandwith) {
		Map<String, DynamicLink> dls = nextSlotsDLs;
		Set<String> toRemove = new HashSet<String>();
		System.out.println("[" + now + "] Provisioning links for next slot");
		if (dls == null)
			return;
		for (DynamicLink dl : dls.values()) {
			if (dl.startDate < now * 1000L + interval) {
				nris.Calendar sch = cfg.getTimetable().getCalendar(dl.name);
				Profile p = new Profile();
				p.add(sch.getGranted());
				p.add(sch.getScheduled());
				double maxrate = 0;
				double rates[] = p.getRates();
				for (double d : rates) {
					if (d > maxrate)
						maxrate = d;
				}
				System.out.println(dl.source + "<->" + dl.target);
				if (maxrate == 0.0)
					System.out.println("\t[" + dl.startDate + "," + dl.endDate
							+ "] no requests yet");
				maxrate = (maxrate > minbandwith ? maxrate : minbandwith);
				if (maxrate == 0) {
					cfg.getNrm().destroyLink(dl);
				} else {
					System.out.println("\t=>rate=" + maxrate);
					boolean ret = cfg.getNrm().provisionLink(dl,
							(int) Math.round(maxrate));
					if (!ret)
						cfg.getScheduler().reschedule(dl);
					provisionedDLs.put(dl.name, dl);
				}
				toRemove.add(dl.name);
			}
		}
		for (String u : toRemove)
			nextSlotsDLs.remove(u);
	}

	/**
	 * Creates links between pairs of border nodes with valid time window
	 * startTime and endTime
	 * 
	 * @param startTime
	 *            , endTime : Time window of the links
	 */
	protected synchronized void createLinks(long startTime, long endTime) {
		Collection<Node> borderNodes = cfg.getNrm().getBorderNodes();
		Collection<Node> destNodes = new HashSet<Node>();
		destNodes.addAll(borderNodes);
		if (borderNodes != null) {
			for (Node n : borderNodes) {
				destNodes.remove(n);
				for (Node m : destNodes) {
					System.out.println("\t " + n.name + " -> " + m.name);
					DynamicLink dl = cfg.getNrm().createLink(
							n.name, m.name, startTime, endTime);
					if (dl != null)
						nextSlotsDLs.put(dl.name, dl);
				}
			}
		}
	}
}
