package nrm;

import java.net.InetAddress;

import nris.Link;

import tjm.Profile;

public class DynamicLink extends Link {
	private static final long serialVersionUID = 5741330877402524279L;
	public final long startDate;
    public final long endDate;

    public DynamicLink(String source, int sport, InetAddress saddr, 
			String target, int tport, InetAddress taddr,
			long del, double cap, String manager, 
			long startDate, long endDate) throws Exception {
    	super(source, sport, saddr, target, tport, taddr, del, cap, manager);
		if (super.throughput != Double.POSITIVE_INFINITY)
		    throw new Exception("Capacity must be +oo");
    	
    	this.startDate = startDate;
    	this.endDate   = endDate;
    }

    public Profile getCapacityProfile() {
        return new Profile(startDate, super.throughput, endDate);
    }

    /**
     * Convert this dynamic link to XML, inserting its start and end dates
     * before the name attribute of the link's XML.
     *
     * @param indent Indent Spaces
     * @return String containing item in XML format
     */
    public String toXML(int indent) {
        StringBuffer buffer = new StringBuffer(40);
        String linkXML = super.toXML(indent);
        int namePos = linkXML.indexOf("name=");
        buffer.append(linkXML.substring(0, namePos));
        buffer.append("start=\"");
        buffer.append(startDate);
        buffer.append("\" end=\"");
        buffer.append(endDate);
        buffer.append("\" ");
        buffer.append(linkXML.substring(namePos));
        return buffer.toString();
    }
    
}
