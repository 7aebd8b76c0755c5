/*
 * Immutable network node identified by its lowercased name, holding port addresses, a control
 * address, a port number and a type. scan turns shell arguments into a Node, resolving names
 * through DNS and filling gaps from whichever inputs are present. toXML renders the node using
 * indentString, a helper that Link and Path share.
 */
package nris;

import command.ShellClientArguments;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class Node implements Serializable {

    private static final long serialVersionUID = 221330874729132640L;

    public final String name;
    public final InetAddress[] ports;
    public final InetAddress control;
    public final int flocPort;
    public static final int DEFAULT_FLOC = 4242;
    public final Type type;

    public enum Type {
        UNKNOWN,
        SOURCE,
        ROUTER,
        SWITCH,
    }

    /**
     * Falls back to the control address's toString when name is null, then lowercases it, so
     * equals and hashCode treat names case-insensitively.
     */
    public Node(String name, Type type, InetAddress[] ports, InetAddress control, int flocPort) {
        if (name == null && control == null) {
            throw new IllegalArgumentException("No name nor control address specified");
        }
        name = (name == null ? control.toString() : name);
        this.name = name.toLowerCase();
        this.control = control;
        this.ports = ports;
        this.flocPort = flocPort;
        this.type = type;
    }

    /**
     * Returns indent tabs. Indent must not be negative, since the StringBuffer capacity
     * constructor rejects it.
     */
    public static StringBuffer indentString(int indent) {
        StringBuffer sb = new StringBuffer(indent);
        for (int i = 0; i < indent; i++) {
            sb.append('\t');
        }
        return sb;
    }

    /**
     * A null ports array is treated as empty. With no ports the element closes itself; otherwise
     * port children follow. Null entries are skipped but keep their index, so each index reflects
     * the entry's position in ports.
     */
    public String toXML(int indent) {
        InetAddress[] ports = (this.ports == null ? new InetAddress[0] : this.ports);
        StringBuffer buffer = new StringBuffer(100);
        StringBuffer tab = indentString(indent);

        buffer.append(tab);
        buffer.append("<node name=\"");
        buffer.append(name);
        buffer.append("\"");
        buffer.append(" type=\"");
        buffer.append(type.toString().toLowerCase());
        buffer.append("\"");
        if (control != null) {
            buffer.append(" control=\"");
            buffer.append(control.getHostAddress());
            buffer.append("\"");
        }
        buffer.append(" floc=\"");
        buffer.append(flocPort);
        buffer.append("\"");

        if (ports.length > 0) {
            buffer.append(">\n");
        }
        for (int i = 0; i < ports.length; i++) {
            if (ports[i] == null) {
                continue;
            }
            buffer.append(tab);
            buffer.append("\t<port index=\"");
            buffer.append(i);
            buffer.append("\" address=\"");
            buffer.append(ports[i].getHostAddress());
            buffer.append("\" />\n");
        }
        if (ports.length > 0) {
            buffer.append("</node>");
        } else {
            buffer.append(" />");
        }

        if (indent > 0) {
            buffer.append('\n');
        }
        return buffer.toString();
    }

    public String toString() {
        return toXML(0);
    }

    public int hashCode() {
        return name.hashCode();
    }

    public boolean equals(Object o) {
        if (!(o instanceof Node)) return false;
        return name.equals(((Node) o).name);
    }

    /**
     * Builds a Node from text arguments. The name comes from sname, else scontrol, else the host
     * name of the first port, and stype and sport must not be null.
     */
    @ShellClientArguments("nodename nodetype controladdress portaddresses FLOCport")
    public static Node scan(String sname, String stype, String scontrol, String sports, String sport) {
        String name;
        if (sname != null) {
            name = sname;
        } else if (scontrol != null) {
            name = scontrol;
        } else {
            name = null;
        }


        InetAddress[] ports;
        if (sports != null) {
            String[] split = sports.split(":");
            ports = new InetAddress[split.length];
            for (int i = 0; i < split.length; i++) {
                try {
                    if (split[i] == null || split[i].length() <= 0) {
                        ports[i] = null;
                    } else {
                        ports[i] = InetAddress.getByName(split[i]);
                    }
                } catch (UnknownHostException e) {
                    throw new IllegalArgumentException("Invalid port address \"" + split[i] + "\"");
                }
            }
        } else {
            try {
                // Without explicit ports, every address of the name is looked up, and a failed
                // lookup leaves no ports instead of failing.
                ports = (name == null ? new InetAddress[0] : InetAddress.getAllByName(name));
            } catch (UnknownHostException e) {
                ports = new InetAddress[0];
            }
        }

        if (name == null) {
            if (ports.length > 0) {
                name = ports[0].getHostName();
            } else {
                throw new IllegalArgumentException("Must supply either node name, control or port address");
            }
        }

        // The control address is scontrol if it resolves, else the name if it resolves, else the
        // first port. Failed lookups are ignored, so control may end up null.
        InetAddress control = null;
        if (scontrol != null) {
            try {
                control = InetAddress.getByName(scontrol);
            } catch (UnknownHostException e) {
            }
        }
        if (control == null) {
            try {
                control = InetAddress.getByName(name);
            } catch (UnknownHostException e) {
            }
        }
        if (control == null && ports.length > 0) {
            control = ports[0];
        }

        // "DEFAULT" in any case means 4242, and any other text must parse as an integer. stype is
        // uppercased to match a Type constant, and unknown types throw.
        int cport = sport.equalsIgnoreCase("DEFAULT") ? DEFAULT_FLOC : Integer.parseInt(sport);

        return new Node(name, Type.valueOf(Type.class, stype.toUpperCase()), ports, control, cport);
    }
}
