/*
 * Admits transfer requests onto network links and keeps the per-link calendars in step as jobs are
 * scheduled, granted, cancelled or dropped after a link failure. submit validates a job and finds
 * its path. It gathers the jobs that overlap it on shared links and solves them together in one
 * batch. It then writes the new schedules back to the timetable, the journal and the TaskManager,
 * whose timer later calls grant near each job's start. Each method that changes state is
 * synchronized on this scheduler.
 */
package tjm;

import config.SchedulerConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import nris.Calendar;
import nris.Link;
import nris.Path;
import nris.TimetableInterface;

import nrm.DynamicLink;
import nrm.ResourceAllocatorInterface;

public class Scheduler implements SchedulerInterface {
	
	/**
	 * Calendars are looked up by link name; each is read, changed and then stored back with
	 * putCalendar.
	 */
	private final TimetableInterface timetable;
	private final ResourceAllocatorInterface allocator;
	private final JournalInterface journal;
	private final SolverInterface solver;
	/**
	 * Built with this scheduler so its timer can call grant when a job's start draws near.
	 */
	private final TaskManager taskManager;
	/**
	 * Constant false, so debug prints nothing.
	 */
	private final boolean debug=false;
	private void debug (Object o) {if (debug) System.out.println("[DD] "+o);};

	
	/**
	 * @param config Configuration
	 */
	public Scheduler (SchedulerConfig config){
		timetable = config.getTimetable();
		allocator = config.getAllocator();
		journal = config.getJournal();
		solver = config.getSolver();
		taskManager = new TaskManager(this);
	}
	
	
	/**
	 * Breadth-first walk over shared links, up to max levels from newjob. Level 0 collects
	 * newjob's links and the journaled jobs whose bookings overlap its request on them. The next
	 * level adds those jobs' links but searches further only while i < max. With max 1, newjob's
	 * direct neighbours are rescheduled with their links, but not the neighbours' neighbours.
	 * linkMap gives each link its index in linksToReschedule, which is how the solver refers to
	 * links.
	 */
	private void getJobsLinks (TransferJob newjob, int max, Set<TransferJob> tjobsToReschedule, List<Link> linksToReschedule, Map<String,Integer> linkMap) {
		
		// Init
		Set<TransferJob> previous = new HashSet<TransferJob>();
		Set<TransferJob> current = new HashSet<TransferJob>();
		
		// Add new job links
		tjobsToReschedule.add(newjob);
		// previous holds the jobs whose links are scanned on this level; current gathers those
		// found for the next.
		previous.add(newjob);
		
		// For each level
		for (int i=0; i<=max; i++) {
			// For each job of previous
			for (TransferJob tjob: previous) {
				debug("Checking overlap for "+tjob);
				// For each link
				for (Link link: tjob.getPath()) {
					// Add link
					Integer index = linkMap.get(link.name);
					// On a link's first sighting its index is the list size before the append, so
					// indexes run 0, 1, 2 in insertion order.
					if (index == null) {
						linkMap.put(link.name, linksToReschedule.size());
						linksToReschedule.add(link);
					}
					// On the last level links are still collected but no new jobs are sought, so
					// every rescheduled job's links reach the solver.
					if (i < max) {
						// Find overlapping jobs
						Collection<Token> overlap = timetable.getOverlap(link.name, tjob.getRequestProfile());
						debug("Overlapping tjob (calendar): "+overlap);
						if (overlap == null)
							continue;
						// Add to current set
						for (Token tok : overlap) {
							TransferJob overlappingTask = journal.get(tok.getStringValue());
							if (overlappingTask != null) {
								current.add(overlappingTask);
								debug("Overlapping task added: "+overlappingTask);
							}
						}
					}
				}
			}
			// Stops early once a level finds no overlapping jobs.
			if (current.size() == 0)
				return; // no need to go to next level
			tjobsToReschedule.addAll(current);
			// Switch
			Set<TransferJob> tmp = previous;
			previous = current;
			current = tmp;
			// Empty
			current.clear();
		}
	}

	/* (non-Javadoc)
	 * @see tjm.SchedulerInterface#submit(tjm.TransferJob)
	 */
	public synchronized Token submit(TransferJob newjob) {
		
		long timeStart = System.currentTimeMillis();
		
		// Check request
		if (newjob == null)
			throw new IllegalArgumentException("Null tjob");
		
		System.out.println("[II] Going to schedule:");
		System.out.println(newjob);
		
		if (newjob.getSource() == null)
			throw new IllegalArgumentException("Null tjob source");
		if (newjob.getTarget() == null)
			throw new IllegalArgumentException("Null tjob target");
		if (newjob.getSource().equals(newjob.getTarget()))
			throw new IllegalArgumentException("Tjob source == target");
		// Volume must be positive and the window non-empty; end equal to start is refused.
		if (newjob.getRequestVolume() <= 0)
			throw new IllegalArgumentException("Null or negative tjob volume");
		if (newjob.getRequestEnd() <= newjob.getRequestStart())
			throw new IllegalArgumentException("Tjob end <= start");
		
		// Create token
		newjob.setToken(Token.getNewInstance());
		
		// Find path if not already found
		if (newjob.getPath() == null) {
			// A preset path is kept; with no path found the call fails before any calendar is
			// touched.
			Path p = allocator.findPath(newjob);
			if (p == null) {
				System.out.println("[EE] no path for this tjob");
				throw new IllegalArgumentException("Cannot find path for the request");
			}
			newjob.setPath(p);
		}
		
		long timeFoundPath = System.currentTimeMillis();

		// Find jobs to reschedule
		Set<TransferJob> tjobsToReschedule = new TreeSet<TransferJob>();
		// TreeSet orders jobs by token, so the loop building jobList and the loop reading
		// solverResult visit jobs in the same order, and solverResult[i] belongs to the i-th job.
		List<Link> linksToReschedule = new LinkedList<Link>();
		Map<String,Integer> linkMap = new HashMap<String,Integer>();
		// Depth of the overlap search; 1 reschedules only jobs that overlap newjob directly.
		int MAXLEVEL = 1;
		getJobsLinks(newjob, MAXLEVEL, tjobsToReschedule, linksToReschedule, linkMap);
		debug(tjobsToReschedule);
		
		long timeFoundJobs = System.currentTimeMillis();
		
		// Transform to solver array
		ArrayList<SolverInterface.TransferJobSolverRequest> jobList = new ArrayList<SolverInterface.TransferJobSolverRequest>(tjobsToReschedule.size());
		for (TransferJob tjob: tjobsToReschedule) {
			SolverInterface.TransferJobSolverRequest solverJob = new SolverInterface.TransferJobSolverRequest();
			solverJob.start = tjob.getRequestStart();
			solverJob.end = tjob.getRequestEnd();
			solverJob.volume = tjob.getRequestVolume();
			// Each job's links are passed as indexes into linkList, found through linkMap.
			solverJob.links = new ArrayList<Integer>(tjob.getPath().size());
			for (Link link: tjob.getPath()) 
				solverJob.links.add(linkMap.get(link.name));
			jobList.add(solverJob);
		}
		
		// Transform links to solver array
		ArrayList<SolverInterface.LinkSolverRequest> linkList = new ArrayList<SolverInterface.LinkSolverRequest>(linksToReschedule.size());
		for (Link link: linksToReschedule) {
			SolverInterface.LinkSolverRequest solverLink = new SolverInterface.LinkSolverRequest();
			// get the capacity
			Calendar cal = timetable.getCalendar(link.name);
			solverLink.available = cal.getAvailableCapacity();
			// the jobs to reschedule give back what they hold on the link
			for (TransferJob tjob: tjobsToReschedule)
				if (tjob.getSchedule() != null && tjob.getPath().contains(link))
					solverLink.available.add(tjob.getSchedule());
			// The total capacity goes with the free capacity, so the solver sees both.
			solverLink.capacity = cal.getCapacity();
			linkList.add(solverLink);
		}
		
		System.out.println("[II] Will try to allocate "+jobList.size()+" tasks. newjob="+newjob.getToken());
		long timeSolverSet = System.currentTimeMillis();
		// Schedule
		Profile[] solverResult = solver.schedule(jobList, linkList);
		long timeSolverReturn = System.currentTimeMillis();
		debug(solverResult);
		
		// Reschedule
		if (solverResult != null) {
			System.out.println("[II] Allocation succeed. newjob="+newjob.getToken());
			// accept moves newjob to SUBMITTED, which setSchedule requires before it sets
			// SCHEDULED.
			newjob.accept();
			int i=0;
			for (TransferJob tjob: tjobsToReschedule) 
				tjob.setSchedule(solverResult[i++]);
		} else {
			System.out.println("[II] !!!!!! Allocation failed !!!!!!! newjob="+newjob.getToken());
			newjob.refuse();
		}
		debug("NT scheduled profile:  "+newjob.getSchedule());
		debug("TasktoReschedule "+tjobsToReschedule);
		
		for (TransferJob tjob: tjobsToReschedule) {
			// A refused newjob has no schedule left, so only the other jobs are written back, with
			// their profiles unchanged.
			if (tjob.equals(newjob) && solverResult == null) 
				continue;
			for (Link link: tjob.getPath()) {
				debug("Updating schedule for task"+tjob.getToken()+"link"+link);
				Calendar cal = timetable.getCalendar(link.name);
				// The job is added to the calendar of every link on its path, and each calendar is
				// stored back.
				cal.add(tjob);
				timetable.putCalendar(cal);
			}
		}
		
		long timeRescheduled = System.currentTimeMillis();
		
		if (solverResult != null) {
			System.out.println(newjob.getSchedule());
			journal.put(newjob);
			// put may call grant at once; grant re-enters this synchronized scheduler on the same
			// thread.
			taskManager.put(newjob);
		}
		
		long timeEnd = System.currentTimeMillis();
		
		// Log
		System.err.println("[II] time to find path:  "+Unit.format(timeFoundPath-timeStart, "ms"));
		System.err.println("[II] time to find jobs:  "+Unit.format(timeFoundJobs-timeFoundPath, "ms"));
		System.err.println("[II] time to set solver: "+Unit.format(timeSolverSet-timeFoundJobs, "ms"));
		System.err.println("[II] time to solve:      "+Unit.format(timeSolverReturn-timeSolverSet, "ms"));
		System.err.println("[II] time to reschedule: "+Unit.format(timeRescheduled-timeSolverReturn, "ms"));
		System.err.println("[II] time to journal:    "+Unit.format(timeEnd-timeRescheduled, "ms"));

		
		// Assemble results
		return newjob.getToken();
	}


	/* (non-Javadoc)
	 * @see tjm.SchedulerInterface#getProfile(java.lang.String)
	 */
	public Profile getProfile(String stoken) {

		// Get token
		Token tok;
		// A malformed token string gives null here rather than an exception.
		try {
			tok = Token.getInstance(stoken);
		} catch (Exception e) {
			System.out.println("[EE] getProfile: invalid token");
			return null;
		}
		
		System.err.println("[II] getProfile got called: "+tok);
		
		// Get job
		TransferJob t = journal.get(tok.getStringValue());
		
		// Return schedule
		if (t == null) return null;
		if (t.getSchedule() == null) return null;
		// Only a granted job's profile is returned; a job that is only scheduled gives null.
		if (t.getGranted() != null) return t.getGranted();
		
		return null;

	}
	
	/**
	 * Handles a failed link by cancelling every job that its calendar lists as scheduled or
	 * granted, rather than solving again. Each job is removed from the calendars of all links on
	 * its path and dropped from the TaskManager. It is then set to CANCELLED and journaled.
	 */
	public synchronized void reschedule (DynamicLink dl) {
		Calendar ldl = timetable.getCalendar(dl.name);
		Collection<Token> dlScheduled,dlGranted;
		dlScheduled = ldl.getScheduledTokens();
		dlGranted = ldl.getGrantedTokens();
		Collection<TransferJob> tasksToReschedule = new HashSet<TransferJob>();
		
		for (Token t : dlScheduled)
			tasksToReschedule.add(journal.get(t.getStringValue()));
		for (Token t : dlGranted)
			tasksToReschedule.add(journal.get(t.getStringValue()));
		
		for (TransferJob t:tasksToReschedule) {
			for (Link l:t.getPath()) {
				Calendar sch = timetable.getCalendar(l.name);
				sch.remove(t.getToken());
				timetable.putCalendar(sch);
			}
			taskManager.remove(t);
			t.cancel();
			journal.put(t);
		}
		
		System.out.println("[II] "+tasksToReschedule.size()+" tasks cancelled!!");
		
	}
	
	/* (non-Javadoc)
	 * @see tjm.SchedulerInterface#cancel(java.lang.String)
	 */
	public synchronized void cancel(String stoken) {
		
		System.err.println("[II] cancel got called: "+stoken);
		
		// Get op
		Token tok = Token.getInstance(stoken);

		// Get job
		TransferJob t = journal.get(tok.getStringValue());
		
		if (t == null)
			throw new IllegalArgumentException("No TransferJob for token "+stoken);
		
		// Removes from calendar
		for (Link link: t.getPath()) {
			// Removes from calendar
			Calendar cal = timetable.getCalendar(link.name);
			cal.remove(t.getToken());
			timetable.putCalendar(cal);
		}
		
		// Cancels and journals
		taskManager.remove(t);
		t.cancel();
		journal.put(t);
				
	}

	/* (non-Javadoc)
	 * @see tjm.SchedulerInterface#grant(java.lang.String)
	 */
	public synchronized void grant(String stoken) {
		
		System.err.println("[II] grant got called: "+stoken);
		
		// Get op
		Token tok = Token.getInstance(stoken);

		// Get job
		TransferJob t = journal.get(tok.getStringValue());
		
		if (t == null)
			throw new IllegalArgumentException("No TransferJob for token "+stoken);
		
		// Grant to Calendar
		for (Link link: t.getPath()) {
			// Grant on calendar
			Calendar cal = timetable.getCalendar(link.name);
			// The token is marked granted on each link's calendar before the job's own status
			// changes.
			cal.grant(t.getToken());
			timetable.putCalendar(cal);
		}
		
		// Grant and journal
		t.grant();
		journal.put(t);
		
		// Register profile to FlowControl
		FlowControlProxy.registerProfile(t.getSource(), t.getToken(), t.getGranted());
				
	}


}
