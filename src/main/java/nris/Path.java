/*
 * Ordered list of links forming a route, built from source to target by GraphDijkstra and rendered
 * as a path element.
 */
package nris;

import java.util.LinkedList;

public class Path extends LinkedList<Link> {

    private static final long serialVersionUID = -4712515186818038896L;

    public String toString() {
        return toXML(0);
    }

    public String toXML(int indent) {
        StringBuffer buffer = new StringBuffer(100);
        StringBuffer tab = Node.indentString(indent);

        buffer.append(tab);
        buffer.append("<path>\n");
        // Links are written one level deeper, and that positive indent makes each of them end with
        // a newline.
        for (Link l : this) {
            buffer.append(l.toXML(indent + 1));
        }
        buffer.append(tab);
        buffer.append("</path>");
        if (indent > 0) {
            buffer.append('\n');
        }
        return buffer.toString();
    }
}
