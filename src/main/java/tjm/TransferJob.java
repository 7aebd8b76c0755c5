package tjm;

import command.ShellClientArguments;

import java.io.Serializable;
import java.security.InvalidParameterException;

import nris.Path;

/**
 * The TransferJob contains all informations about a transfer request. 
 * It is used to submit the request to the Scheduler and to obtain information 
 * about the transfer request during the whole process, until completion.
 * 
 */
public class TransferJob implements Serializable, Comparable<TransferJob> {

	private static final long serialVersionUID = -7134153206097505712L;

	/**
	 * The states the TransferJob may assume during its life.
	 *
	 */
	public static enum Status {
		CREATED,
		SUBMITTED,
		SCHEDULED,
		GRANTED,
		FINISHED,
		CANCELLED,
		REFUSED
	}
	
	/* Attributes */
	private final String source;
	private final String target;
	private final Profile request;
	private Path path; 
	private Profile schedule;
	private Token token;
	private Status status;
	
	/* Constructors */
	@SuppressWarnings("unused")
	/**
	 * Default constructor should never be used.
	 * @throws Exception Tried to use the default constructor.
	 */
	private TransferJob () throws Exception {
		throw new Exception("Invalid default constructor");
	}

	/**
	 * Constructs a TransferJob object. It also checks the parameters validity. Parameters must not
	 * be null, except for volume.
	 * 
	 * @param src Transfer source
	 * @param trg Transfer target
	 * @param vol Transfer volume
	 * @param start Transfer start
	 * @param end Transfer end
	 * @throws Exception Missing mandatory argument.
	 */
	public TransferJob (String src, String trg, 
				long vol,
				long start, 
				long end) throws Exception {

		// Check parameters
		if (src == null)
			throw new InvalidParameterException("Missing tjob source");
		if (trg == null)
			throw new InvalidParameterException("Missing tjob target");
		if (start > end)
			throw new Exception("End must be greater than start");

		// Set attributes
		source = src;
		target = trg;
		request = new Profile(start,end,vol);
		path = null;
		schedule = null;
		token = null;
		status = Status.CREATED;
		
	}

	/**
	 * @return Source endpoint.
	 */
	public String getSource () {
		return source;
	}
	
	/**
	 * @return Target endpoint.
	 */
	public String getTarget () {
		return target;
	}
	
	/**
	 * @return Requested start time.
	 */
	public long getRequestStart () {
		if (request == null)
			return Profile.MIN_TIME;
		return request.getStart();
	}

	/**
	 * @return Requested end time.
	 */
	public long getRequestEnd () {
		if (request == null)
			return Profile.MAX_TIME;
		return request.getEnd();
	}

	/**
	 * @return Requested volume of bytes.
	 */
	public long getRequestVolume () {
		if (request == null)
			return 0;
		return request.getVolume();
	}

	/**
	 * @return Request profile of the transfer request.
	 */
	public Profile getRequestProfile () {
		return request;
	}
	
	/**
	 * @return Path if computed, null if not.
	 */
	public Path getPath () {
		return path;
	}

	/**
	 * @return Scheduled profile.
	 */
	public Profile getSchedule () {
		if (status == Status.SCHEDULED || status == Status.GRANTED) 
			return schedule;
		else
			return null;
	}

	/**
	 * @return Granted profile if granted.
	 */
	public Profile getGranted () {
		if (status == Status.GRANTED) 
			return schedule;
		else
			return null;
	}

	/**
	 * @return Token of this job.
	 */
	public Token getToken () {
		return token;
	}
	
	/**
	 * @return Status of the operation.
	 */
	public Status getStatus () {
		return status;
	}
	
	/**
	 * Change status to SUBMITTED. 
	 */
	public void accept () {
		status = Status.SUBMITTED;
	}

	/**
	 * Change status to REFUSED.
	 */
	public void refuse () {
		status = Status.REFUSED;
		token = null;
		schedule = null;
	}

	/**
	 * Change status to GRANTED.
	 */
	public void grant () {
		status = Status.GRANTED;
	}

	/**
	 * Change status to CANCELLED.
	 */
	public void cancel () {
		status = Status.CANCELLED;
	}
	
	/**
	 * 	Set the schedule to the TransferJob, change the status to SCHEDULED
	 * 
	 */
	public void setSchedule (Profile sch) {
		if (status != Status.SUBMITTED && status != Status.SCHEDULED)
			throw new IllegalStateException(
				"TJob schedule can change only if state is submitted or scheduled");
		schedule = sch;
		status = Status.SCHEDULED;
	}
	
	/**
	 * Set the token, allowed only while the status is CREATED
	 * 
	 * @param t Token to be set.
	 */
	public void setToken (Token t) {
		if (status != Status.CREATED)
			throw new IllegalStateException(
			"TJob token can change only if state is created");
		token = t;
	}

	/**
	 * Set the path.
	 * 
	 * @param p {@link Path} to be set.
	 */
	public void setPath (Path p) {
		if (status != Status.CREATED)
			throw new IllegalStateException(
			"TJob path can change only if state is created");
		path = p;
	}

	public String toXML (int indent) {

		// Buffer
		StringBuffer buffer = new StringBuffer(1000);
		
		// Tab
		StringBuffer tab = Token.indentString(indent);

		// Append tab
		buffer.append(tab);
		int indent1 = indent + 1;

		// Open tag
		buffer.append("<tjob source=\"");
		buffer.append(source);
		buffer.append("\" target=\"");
		buffer.append(target);
		buffer.append("\" status=\"");
		buffer.append(status);
		buffer.append("\">\n");
		
		// Append request
		if (request.getType() != Profile.Type.VARIABLE)
			buffer.append(request.toXML(indent1, "request", null));
		else {
			buffer.append(tab);
			buffer.append("\t");
			buffer.append("<transfer start=\"");
			buffer.append(Unit.format(request.getStart(), "ms"));
			buffer.append("\" end=\"");
			buffer.append(Unit.format(request.getEnd(), "ms"));
			buffer.append("\" volume=\"");
			buffer.append(Unit.format(request.getVolume(), "byte"));
			buffer.append("\" />\n");
		}
		
		// Append schedule
		if (schedule != null)
			buffer.append(schedule.toXML(indent1, String.valueOf(status), null));

		// Append path
		if (path != null)
			buffer.append(path.toXML(indent1));
		
		// Append token
		if (token != null)
			buffer.append(token.toXML(indent1));
		
		// Close tag
		buffer.append("</tjob>");
		if (indent > 0)
			buffer.append('\n');

		return new String(buffer);
	}
	
	public String toString () {
		return toXML(0);
	}
	
	@ShellClientArguments("source target start end volume")
	public static TransferJob scan (String source, String target, String sstart, String send, String svol) {
		try {
		    Unit tmp = new Unit(svol);
			long vol = tmp.getLongValue();
            tmp.setValue(sstart);
			long start = (long)(tmp.getDoubleValue()*1000);
			tmp.setValue(send);
			long end = (long)(tmp.getDoubleValue()*1000);
			return new TransferJob(source, target, vol, start, end);
		} catch (Exception e) {
			return null;
		}
	}

	public int compareTo(TransferJob o) {
		// jobs without a token (not yet submitted, or refused) come first
		if (token == null || o.token == null)
			return (token == null ? 0 : 1) - (o.token == null ? 0 : 1);
		return token.compareTo(o.token);
	}

}
