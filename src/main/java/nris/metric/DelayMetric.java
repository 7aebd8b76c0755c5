/*
 * Computes a path cost as the sum of link delays, with a flag for a total that is unreachable or
 * has overflowed. Each step builds a new instance from the previous cost and one link through
 * getMetric, starting from getOrigin. compareTo ranks a lower total as greater, so the cheapest
 * path compares highest.
 */
package nris.metric;

import nris.Link;

public class DelayMetric extends Metric {
	private static final long serialVersionUID = -1135339153326409313L;
	long    value;
    boolean infinity;
    
    public double getValue() {
    	if (infinity)
    		return Double.POSITIVE_INFINITY;
    	else
    		return value;
    }
    
    /**
     * An infinite cost ranks below every finite one. Among finite costs the larger delay returns
     * -1, so 5 against 3 gives -1.
     */
    public int compareTo(DelayMetric other) {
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

    private DelayMetric(DelayMetric dis, Link l) {
        if (dis.infinity) {
            value = 0;
            infinity = true;
        } else {
            value = dis.value + l.delay;
            infinity = false;
            // A total below the previous one is treated as infinite. This happens when long
            // addition overflows past Long.MAX_VALUE.
            if (value<dis.value) {
                value = 0;
                infinity = true;
            }
        }
    }
    
    private DelayMetric() {
        value = 0;
        infinity = false;
    }
    
    public static DelayMetric getInstance() {
        return new DelayMetric();
    }
    
    public DelayMetric getOrigin() {
        DelayMetric d = new DelayMetric();
        d.value = 0;
        d.infinity = false;
        return d;
    }
    
    public DelayMetric getMetric(Metric dis, Link l) {
        if (dis instanceof DelayMetric) {
            return new DelayMetric((DelayMetric)dis, l);
        } else {
            return null;
        }
    }
    
    public DelayMetric getInfinite() {
        DelayMetric d = new DelayMetric();
        d.value = 0;
        d.infinity = true;
        return d;
    }

    /**
     * Throws ClassCastException when other is not a DelayMetric.
     */
    public int compareTo(Metric other) {
        return this.compareTo((DelayMetric)other);
    }

    public boolean isInfinite() {
        return infinity;
    }
}
