/*
 * The contract between the Scheduler and its solver. Jobs give a time window, a volume and link
 * indexes into linkList; links give total and available capacity profiles.
 */
package tjm;

import java.util.List;

import rrmi.Interface;

/**
 * The interface protocol between the scheduler and its solver.
 * 
 */
@Interface
public interface SolverInterface {

	Profile [] schedule (List<TransferJobSolverRequest> jobList, List<LinkSolverRequest> linkList);
	
	class TransferJobSolverRequest {
        long start;
        long end;
        double volume;
        List<Integer> links;
        long pathDelay;
	}
	
	class LinkSolverRequest {
	    Profile capacity;
	    Profile available;
	}
	
}
