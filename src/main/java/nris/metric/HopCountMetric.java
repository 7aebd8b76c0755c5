/*
 * Computes a path cost as the number of links crossed, with a flag for a count that is unreachable
 * or has overflowed. getMetric builds each step's cost as the previous cost plus one and ignores
 * the link's own fields. compareTo ranks fewer hops higher and any infinite count lowest.
 */
package nris.metric;

import nris.Link;

public class HopCountMetric extends Metric {
	private static final long serialVersionUID = 7789471941681267703L;
	long    value;
    boolean infinity;
    
    public double getValue() {
    	if (infinity)
    		return Double.POSITIVE_INFINITY;
    	else
    		return value;
    }
    
    /**
     * Returns -1 when this cost is infinite or has more hops, so a 2-hop path against a 4-hop path
     * gives 1.
     */
    public int compareTo(HopCountMetric other) {
        if (infinity && other.infinity) {
            return 0;
        }
        if (infinity) {
            return -1;
        }
        if (other.infinity) {
            return 1;
        }
        
        if (value - other.value > 0) {
            return -1;
        }
        
        if (value - other.value == 0) {
            return 0;
        }
        
        return 1;
    }

    private HopCountMetric(HopCountMetric dis, Link l) {
        if (dis.infinity) {
            value = 0;
            infinity = true;
        } else {
            value = dis.value + 1;
            infinity = false;
            // This is true only when adding one wraps past Long.MAX_VALUE, and the count then
            // becomes infinite instead of negative.
            if (value<dis.value) {
                value = 0;
                infinity = true;
            }
        }
    }
    
    private HopCountMetric() {
        value = 0;
        infinity = false;
    }
    
    public static HopCountMetric getInstance() {
        return new HopCountMetric();
    }
    
    public HopCountMetric getOrigin() {
        HopCountMetric d = new HopCountMetric();
        d.value = 0;
        d.infinity = false;
        return d;
    }
    
    /**
     * Returns null when dis comes from a different Metric subclass, so callers must start from a
     * HopCountMetric.
     */
    public HopCountMetric getMetric(Metric dis, Link l) {
        if (dis instanceof HopCountMetric) {
            return new HopCountMetric((HopCountMetric)dis, l);
        } else {
            return null;
        }
    }
    
    public HopCountMetric getInfinite() {
        HopCountMetric d = new HopCountMetric();
        d.value = 0;
        d.infinity = true;
        return d;
    }

    public int compareTo(Metric other) {
        return this.compareTo((HopCountMetric)other);
    }
    
    public boolean isInfinite() {
        return infinity;
    }

}
