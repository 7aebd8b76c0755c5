/*
 * Grants scheduled jobs shortly before they start. Jobs wait in a priority queue ordered by
 * scheduled start. One GranterTask on a daemon Timer is armed for the head's start minus
 * grantOffset. When it fires, it grants the head through the scheduler and arms a task for the
 * next head. put and remove rearm the timer when the head changes.
 */
package tjm;

import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.PriorityQueue;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class TaskManager {

	private final SchedulerInterface scheduler;
	private Timer timer;
	private PriorityQueue<TransferJob> taskQueue;
	private GranterTask gt;
	
	/**
	 * Compares starts truncated to whole seconds, so jobs starting in the same second tie; if
	 * either job lacks a schedule, the result is 0.
	 */
	private class TaskComparator implements Comparator<TransferJob> {

		public int compare(TransferJob o1, TransferJob o2) {
			
			if ((o1.getSchedule() != null)&&(o2.getSchedule() != null)){
				Long o1s = o1.getSchedule().getStart()/1000;
				Long o2s = o2.getSchedule().getStart()/1000;
			
			return o1s.compareTo(o2s);
			}
			else
				if (o1.equals(o2))
					return 0;
				else
					return 0;
		}

	}
	
	private final long grantOffset = 5; //seconds
	
	private final boolean debug=false;

	private void debug (Object o) {if (debug) System.out.println("[DD] "+o);};
	
	private class GranterTask extends TimerTask{

		private final SchedulerInterface scheduler;
		
		public GranterTask (SchedulerInterface sch){
			scheduler=sch;
		}
		@Override
		public void run() {
			TransferJob t;
			// Only queue access holds this lock. grant runs outside it, because submit holds the
			// scheduler lock while calling put, and taking both locks in the opposite order could
			// deadlock.
			synchronized (TaskManager.this) {
				t = taskQueue.poll();
			}
			if (t != null)
			scheduler.grant(t.getToken().getStringValue());
			
			synchronized (TaskManager.this) {
				TransferJob n = taskQueue.peek();
				if (n != null){
					// a put while this one granted may have set a timer already
					if (gt != this) gt.cancel();
					gt = new GranterTask(scheduler);
					Long schedstart = (n.getSchedule().getStart()/1000)-grantOffset;
					Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
					c.setTimeInMillis(schedstart*1000);
					Date time = c.getTime();
					timer.schedule(gt, time);
				}
			}
			
		}
		
	}
	
	public TaskManager (SchedulerInterface scheduler){
		taskQueue = new PriorityQueue<TransferJob>(10, new TaskComparator());
		this.scheduler=scheduler;
		timer = new Timer(true);
		gt = null;
	}
	
	/**
	 * Add a transfer job to the task queue
	 * 
	 * @param t {@link TransferJob}
	 */
	public synchronized void put(TransferJob t){
		if (t.getSchedule() == null)
			throw new IllegalStateException("This task has no scheduled profile.");
			
		Long schedstart = (t.getSchedule().getStart()/1000) - grantOffset;
		
		// Example: a start of 100000 ms gives 100 − 5 = 95 s. If the clock already reads 96 s, the
		// job is granted now and never queued.
		if (schedstart < Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis()/1000){
			debug("Scheduled start in the past!!");
			scheduler.grant(t.getToken().getStringValue());
			return;
		}
		
		long prevhead = 0;
		if (taskQueue.peek() != null)
			prevhead = taskQueue.peek().getSchedule().getStart()/1000 - grantOffset;
			
		taskQueue.add(t);

		// prevhead 0 means the queue was empty. The timer is rearmed only then or when the new job
		// fires before the old head.
		if ((prevhead == 0)|| (prevhead > schedstart)) {
			if (gt != null) gt.cancel(); 
			
			gt = new GranterTask(scheduler);
			Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			c.setTimeInMillis(schedstart*1000);
			Date time = c.getTime();
			timer.schedule(gt, time);
		}	
	}
	
	/**
	 * Remove a transfer job from the task queue, so that it is not granted
	 * 
	 * @param t {@link TransferJob}
	 */
	public synchronized void remove(TransferJob t){
		boolean head = (t == taskQueue.peek());
		taskQueue.remove(t);
		// the timer waits for the removed job: set it for the new head
		TransferJob n = taskQueue.peek();
		if (head && n != null) {
			// The new head is taken out and put back so that put rearms the timer for it.
			taskQueue.poll();
			put(n);
		}
	}
	
}
