/*
 * Immutable directed link between two endpoints, carrying a delay, a throughput and an optional
 * manager. Identity rests on a name built from the source and the source port, which equals and
 * hashCode share. toXML renders the link for Path and toString.
 */
package nris;

import java.io.Serializable;
import java.net.InetAddress;

import tjm.Profile;
import tjm.Unit;

public class Link implements Serializable {

    private static final long serialVersionUID = 8613101081777392301L;

    public final String name;
    public final String manager;
    public final String source;
    public final int sourcePort;
    public final InetAddress sourceIP;
    public final String target;
    public final int targetPort;
    public final InetAddress targetIP;
    public final long delay;
    public final double throughput;

    /**
     * Each endpoint needs a name or an address; a missing name is replaced by the address's
     * toString.
     */
    public Link(String source, int sport, InetAddress saddr,
                String target, int tport, InetAddress taddr,
                long del, double thr, String manager) {
        if (source == null && saddr == null) {
            throw new IllegalArgumentException("No source nor source address specified.");
        }
        this.source = (source == null ? saddr.toString() : source);
        this.sourceIP = saddr;
        this.sourcePort = sport;
        if (target == null && taddr == null) {
            throw new IllegalArgumentException("No target nor target address specified.");
        }
        this.target = (target == null ? taddr.toString() : target);
        this.targetIP = taddr;
        this.targetPort = tport;
        this.delay = del;
        this.throughput = thr;
        this.manager = manager;
        // Built only from source and source port, then lowercased: source "R1" with port 3 gives
        // "r1:3". Two links leaving the same source port are therefore equal even if their targets
        // differ.
        name = (this.source + ":" + this.sourcePort).toLowerCase();
    }


    public Profile getCapacityProfile() {
        return Profile.constantRate(throughput);
    }

    public String toString() {
        return toXML(0);
    }

    /**
     * The mgr and IP attributes are written only when set, and delay and throughput go through
     * Unit.format with ms and bps. A trailing newline is added only when indent is positive, so
     * nested output keeps one element per line while toString ends without one.
     */
    public String toXML(int indent) {
        StringBuffer buffer = new StringBuffer(40);
        StringBuffer tab = Node.indentString(indent);

        buffer.append(tab);
        buffer.append("<link name=\"");
        buffer.append(name);

        if (manager != null) {
            buffer.append("\" mgr=\"");
            buffer.append(manager);
        }

        buffer.append("\">\n");

        buffer.append(tab);
        buffer.append("\t<source name=\"");
        buffer.append(source);
        if (sourceIP != null) {
            buffer.append("\" IP=\"");
            buffer.append(sourceIP.getHostAddress());
        }
        buffer.append("\" port=\"");
        buffer.append(sourcePort);
        buffer.append("\" />\n");

        buffer.append(tab);
        buffer.append("\t<target name=\"");
        buffer.append(target);
        if (targetIP != null) {
            buffer.append("\" IP=\"");
            buffer.append(targetIP.getHostAddress());
        }
        buffer.append("\" port=\"");
        buffer.append(targetPort);
        buffer.append("\" />\n");

        buffer.append(tab);
        buffer.append("\t<capacity delay=\"");
        buffer.append(Unit.format(delay, "ms"));
        buffer.append("\" throughput=\"");
        buffer.append(Unit.format(throughput, "bps"));
        buffer.append("\" />\n");

        buffer.append(tab);
        buffer.append("</link>");
        if (indent > 0) {
            buffer.append('\n');
        }
        return buffer.toString();
    }

    public int hashCode() {
        return name.hashCode();
    }

    public boolean equals(Object o) {
        if (!(o instanceof Link)) return false;
        return name.equals(((Link) o).name);
    }
}
