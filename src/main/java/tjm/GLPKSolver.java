package tjm;

import config.SolverConfig;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import xml.GLPKParser;

/**
 * Network scheduling problem solved with glpsol.
 * 
 * Network bottleneck is characterized by the capacity of a single link
 * time-dependent function.
 */
public class GLPKSolver implements SolverInterface {
	private SolverConfig config;
	
	private final static String glpkExtension = ".glpkdata";
	
	private final boolean debug = false;
	private void debug(Object o) {
		if(debug)
			System.out.println("[DD] " + o.toString());
	}
	public GLPKSolver(SolverConfig cfg) {
		config = cfg;
	}
	private String glpkRate(double rate) {
		return String.valueOf(rate);
	}
	private String glpkVolume(double volume) {
		return String.valueOf(volume * 8);
	}
	private String glpkDuration(long dur) {
		return String.valueOf(((double)dur)/1000);
	}

	/**
	 * Schedule transfer requests given the network links inputs.
	 */
	public Profile[] schedule(List<TransferJobSolverRequest> tjobs, List<LinkSolverRequest> links) {
		// Determine what are requests start & end times
		Map<Integer, Long> startMap = new HashMap<Integer, Long>();
		Map<Integer, Long> endMap = new HashMap<Integer, Long>();
		int i = 0;
		for(TransferJobSolverRequest tjob : tjobs) {
			startMap.put(i, tjob.start);
			endMap.put(i, tjob.end);
			i++;
		}
		// Fill intervalLength
		Map<Integer, Long> intervalLength = new HashMap<Integer, Long>();
		Map<Integer, Map<Integer, Double> > linkCapacity = new HashMap<Integer, Map<Integer, Double> >();
		Map<Integer, Integer> pathIntervalStart = new HashMap<Integer, Integer>();
		Map<Integer, Integer> pathIntervalEnd = new HashMap<Integer, Integer>();
		Map<Long, Integer> revIntMap = new HashMap<Long, Integer>();

		// Get all breaks within all requests start and end times (not only
		// the first one)
		SortedSet<Long> intervalBreaks =
				collectBreaks(links, startMap.values(), endMap.values());
		Long first = intervalBreaks.first();
		Long prev = first;
		int counter = 1;
		// Get interval' lengths
		for(Long b : intervalBreaks) {
			if(b - prev != 0)
				intervalLength.put(counter++, Long.signum(b - prev) * (b - prev));
			prev = b;
		}
		prev = first;
		counter = 1;
		for(Long b : intervalBreaks) {
			revIntMap.put(b, counter++);
		}
		debug(intervalLength);
		debug(revIntMap);
		// Translate LinkSolverRequests into per-interval link capacities
		for(int li = 0; li < links.size(); li++) {
			LinkSolverRequest link = links.get(li);
			Map<Integer, Double> l = new HashMap<Integer, Double>();
			debug("== Link " + li);
			for(Long time : intervalBreaks) {
				if(time == intervalBreaks.last()) continue;
				Integer ii = revIntMap.get(time);
				Long d = intervalLength.get(ii);
				l.put(ii, link.available.getRate(time + d/2));
				debug(
					"ii " + ii + " " +
					"instant " + time + " " +
					"rate " + link.available.getRate(time + d/2)
				);
			}
			linkCapacity.put(li, l);
		}
		for(Integer taski : startMap.keySet()) {
			Integer sint = revIntMap.get(startMap.get(taski));
			Integer eint = revIntMap.get(endMap.get(taski));
			pathIntervalStart.put(taski, sint);
			pathIntervalEnd.put(taski, eint);
		}

		// The glpk data file starts here
		StringBuffer s = new StringBuffer();
		s.append("data;\n");
		s.append("param IntervalNumber := "+ intervalLength.size() + ";\n");
		s.append("param RequestNumber := " + startMap.size() + ";\n");
		s.append("param PathNumber := " + startMap.size() + ";\n");
		s.append("param LinkNumber := " + links.size() + ";\n");
		s.append("\n");
		
		for(int taski = 0; taski < tjobs.size(); taski++)
			s.append("set RequestPaths[" + (taski+1) + "] := " + (taski+1) + ";\n");
		
		s.append("param RequestedVolume :=\n");
		for(int taski = 0; taski < tjobs.size(); taski++) {
			TransferJobSolverRequest tjob = tjobs.get(taski);
			// Get the number of breaks
			int breakNumber = pathIntervalEnd.get(taski) - pathIntervalStart.get(taski);
			// Get the maximum rate of the first link
			int linkn0 = tjob.links.get(0);
			LinkSolverRequest link0 = links.get(linkn0);
			Profile cap0 = link0.capacity;
			// Make the request based on transfer parameters and readjusted
			// with non-throughput-related times
			double neededThroughputVol = PerformanceModel.getScheduledVolume(
				tjob.volume,
				(tjob.end - tjob.start),
				// maximum rate of the first link
				cap0.getMaximumRate(),
				tjob.pathDelay,
				breakNumber
			);
			
			s.append((taski+1) + " " + glpkVolume(neededThroughputVol) + "\n");
		}
		s.append(";\n");
		
		for(int ji = 0; ji < tjobs.size(); ji++) { // taskji
			s.append("set PathLinks[" + (ji+1) + "] :=");
			for(int linksi : tjobs.get(ji).links)
				s.append(" " + (linksi+1));
			s.append(";\n");
		}
		for(int ji = 0; ji < tjobs.size(); ji++) { // taskji
			s.append("set PathInterval[" + (ji+1) + "] :=");
			Integer sint = pathIntervalStart.get(ji);
			Integer eint = pathIntervalEnd.get(ji);
			for(i = sint; i < eint; i++) {
				s.append(" " + i);
			}
			s.append(";\n");
		}
		s.append("param: IntervalLength :=\n");
		for(Integer ii : intervalLength.keySet()) {
			s.append(" " + ii + " " + glpkDuration(intervalLength.get(ii)) + "\n");
		}
		s.append(";\n");
		s.append("param LinkCapacity\n");
		s.append(" : ");
		for(Integer ii : intervalLength.keySet())
			s.append(ii + " ");
		s.append(":=\n");
		for(Integer pi : linkCapacity.keySet()) {
			s.append(pi+1);
			Map<Integer, Double> cap = linkCapacity.get(pi); // link pi
			for(Integer ii : cap.keySet()) {
				Double c = cap.get(ii);
				if(Double.isInfinite(c)) {
					s.append(" 0.0");
					continue;
				}
				s.append(" " + glpkRate(cap.get(ii)));
			}
			s.append("\n");
		}
		s.append(";\n");
		s.append("param LinkConstrainedQ\n");
		s.append(" : ");
		for(Integer ii : intervalLength.keySet())
			s.append(ii + " ");
		s.append(":=\n");
		for(Integer pi : linkCapacity.keySet()) {
			s.append(pi+1);
			Map<Integer, Double> cap = linkCapacity.get(pi); // link pi
			for(Integer ii : cap.keySet()) {
				Double c = cap.get(ii);
				if(Double.isInfinite(c)) {
					s.append(" 0");
					continue;
				}
				s.append(" 1");
			}
			s.append("\n");
		}
		s.append(";\n");
		s.append("end;\n");

		// Glpk runner, store scheduling input data into a temporary file
		File temporary = null;
		try {
			temporary =	File.createTempFile("jbdts-", glpkExtension, new File(config.getTmp()));
			temporary.deleteOnExit();
			try (FileWriter fw = new FileWriter(temporary)) {
				fw.write(s.toString());
			}
		} catch(Exception e) {
			System.err.println("[EE] Temporary glpsol data file access error.");
			e.printStackTrace();
			return null;
		}
		
		StringBuffer sb = runner(temporary.getAbsolutePath());

		// For the volume requests that were completely met -> create corresponding
		// profiles
		
		ByteArrayInputStream sbis = null;
		try {
			sbis = new ByteArrayInputStream(sb.toString().getBytes("utf-8"));
		} catch(UnsupportedEncodingException uee) {
			uee.printStackTrace();
		}
		try {
			GLPKParser parser = new GLPKParser(sbis, "glpk", intervalBreaks.first(), tjobs.size());
			parser.parse();
			if(parser.satisfied != tjobs.size()) {
				System.out.println("[WW] Unable to schedule all the requests");
				return null;
			}
			return parser.profiles;
		} catch (Exception e) {
			System.err.println("[EE] Glpsol result parsing error.");
			e.printStackTrace();
		}

		return null;
	}
	/** Concurrent STDOUT/STDERR readers of the glpsol process. */
	private class OutputPacker extends Thread {
		InputStream stream;
		StringBuffer buffer;
		OutputPacker(InputStream input, StringBuffer buf) {
			stream = input;
			buffer = (buf == null) ? new StringBuffer() : buf;
		}
	    @Override
	    public void run() {
	        String str;
	        BufferedReader br = null;
	        try {
		        br = new BufferedReader(new InputStreamReader(stream));
	        	while((str = br.readLine()) != null)
	        		buffer.append(str + "\n");
	        } catch(IOException e) {
	            e.printStackTrace();
	        } finally { 
	            if(br != null) {
	            	try { br.close(); } catch(IOException e) { e.printStackTrace(); }
	            }
	        }
	    }
	}
	/**
	 * Runs glpsol with the given data file and the hard coded path to the
	 * model, and wraps its output into XML for parsing
	 * @param pfile GLPK data file
	 * @return StringBuffer with the XML document
	 */
	private StringBuffer runner(final String pfile) {
		StringBuffer stdoutBuffer = new StringBuffer();
		StringBuffer stderrBuffer = new StringBuffer();
		try {
		    Runtime r = Runtime.getRuntime();
		    Process p = r.exec("glpsol --exact --math config/BDTS.mod --data " + pfile);
		    p.getOutputStream().close(); // close glpsol's standard input

		    OutputPacker stdout = new OutputPacker(p.getInputStream(), stdoutBuffer); 
		    OutputPacker stderr = new OutputPacker(p.getErrorStream(), stderrBuffer);

		    stdout.start();
		    stderr.start();

			p.waitFor();
			stdout.join();
			stderr.join();
		} catch(IOException e) {
			System.out.println("[EE] glpsol not found");
		} catch(InterruptedException e) {
			e.printStackTrace();
		}
		// Wrap the glpsol output into an XML document
		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version='1.0' encoding='utf-8'?>\n");
		sb.append("<!DOCTYPE glpk SYSTEM \"glpk.dtd\">\n\n");
		sb.append("<!--\n");
		sb.append(stdoutBuffer);
		sb.append("-->\n");
		sb.append("</glpk>");
		System.err.print(stderrBuffer);
		return sb;
	}
	/**
	 * Collect interval breaks given the link load and the volume-request time.
	 * 
	 * @param links Links used by the (scheduled) request(s)
	 * @param starts Collection of started requests
	 * @param ends Collection of ends requests
	 * @return Sorted set of all the link breaks while taking in account
	 *         requests' start and end times.
	 */
	private SortedSet<Long> collectBreaks(final List<LinkSolverRequest> links,
				final Collection<Long> starts, final Collection<Long> ends) {
		// Find the lower and upper bounds
		Long minValue = Profile.MAX_TIME;
		Long maxValue = Profile.MIN_TIME;
		for(Long start : starts) 
			if(minValue > start)
				minValue = start;
		for(Long end : ends) 
			if(maxValue < end)
				maxValue = end;
		SortedSet<Long> b = new TreeSet<Long>();
		for(LinkSolverRequest link : links) {
			b.addAll(
				link.capacity.getInstants(minValue, maxValue)
			);
			b.addAll(
				link.available.getInstants(minValue, maxValue)
			);
		}
		b.addAll(starts);
		b.addAll(ends);
		debug("interval's breaks : " + b);
		return b;
	}
}
