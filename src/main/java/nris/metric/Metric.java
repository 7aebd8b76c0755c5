/*
 * Defines the common contract for path costs, which are folded link by link and compared so that
 * better costs rank higher.
 */
package nris.metric;

import command.ShellClientArguments;

import java.io.Serializable;

import nris.Link;
import nris.Path;

public abstract class Metric implements Comparable<Metric>, Serializable {
    public abstract int compareTo(Metric other);
    public abstract Metric getOrigin();
    public abstract Metric getInfinite();
    public abstract double getValue();
    public abstract Metric getMetric(Metric dis, Link l);
    public abstract boolean isInfinite();

    /**
     * Starts from m itself rather than its origin, so m's own value is included in the result. A
     * null path returns m's value unchanged.
     */
    public static double getValue(Metric m, Path path) {
        if (path == null) {
            return m.getValue();
        }
        Metric t = m;
        for (Link l:path) {
            t = m.getMetric(t, l);
        }
        return t.getValue();
    }

    /**
     * Matching ignores case, and any other name returns null.
     */
    @ShellClientArguments("DELAY or HOPCOUNT")
    public static Metric scan(String type) {
        if (type.equalsIgnoreCase("DELAY"))
            return DelayMetric.getInstance();
        if (type.equalsIgnoreCase("HOPCOUNT"))
            return HopCountMetric.getInstance();
        return null;
    }

}
