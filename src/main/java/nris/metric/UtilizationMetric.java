/*
 * Computes a path cost as the highest fractional utilization of any link crossed during the window
 * [start, end], read from a timetable of per-link capacity profiles. getInstance fixes the
 * timetable and the window. Every cost derived through getOrigin, getInfinite or getMetric copies
 * them, so all steps of one path use the same window. compareTo ranks lower utilization higher and
 * an infinite cost lowest.
 */
package nris.metric;

import nris.Calendar;
import nris.Link;
import nris.TimetableInterface;

import tjm.Profile;

/**
 * This is the metric that takes the bottleneck link as the metric for the
 * path.  It reports the utilization of the most utilized link over the
 * interval [start, end].<p>
 * 
 * When the metric is asked to compute its metric-based value it reports the
 * value as follows:
 * $Metric = \max_{links i} \frac {X_i - A_i}{X_i}$<p>
 * <p>
 * where<p>
 * X = Capacity of the link<br>
 * A = Available Capacity<br>
 */
public class UtilizationMetric extends Metric {
	private static final long serialVersionUID = -6547409270851156002L;
	/**
	 * This timetable is shared with every derived metric, and getInstance returns null instead of
	 * accepting a null one.
	 */
	TimetableInterface timetable;
    long               start;
    long               end;
    double             value;
    boolean            infinity;
    
    public double getValue() {
    	if (infinity)
    		return Double.POSITIVE_INFINITY;
    	else
    		return value;
    }
    
    /**
     * Returns -1 when this cost is infinite or more utilized, so 0.8 against 0.3 gives -1.
     */
    public int compareTo(UtilizationMetric other) {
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

    /**
     * A link with no calendar, or whose volume computation throws ArithmeticException, leaves the
     * previous value unchanged.
     */
    private UtilizationMetric(UtilizationMetric dis, Link l) {
        timetable = dis.timetable;
        start     = dis.start;
        end       = dis.end;
        
        if (dis.infinity) {
            value = 0.0;
            infinity = true;
        } else {
            Calendar cal = timetable.getCalendar(l.name);
            if (cal == null) {
                value    = dis.value;
                infinity = false;
                return;
            }

            // Available capacity of the link
            Profile avail = cal.getAvailableCapacity();

            // Full link capacity
            Profile cap   = cal.getCapacity();
            
            // V = \int_{t_start}^{t_end}b(t)dt
            try {
                long capSize   = cap.getVolume(start, end);
                long availSize = avail.getVolume(start, end);

                // A link with no capacity over the window makes the whole path infinite.
                if (capSize==0) {
                    value    = 0.0;
                    infinity = true;
                } else {
                    // Computes the used fraction of the window's volume, so capacity 100 with 25
                    // available gives 0.75. Keeping the larger of this and the previous value
                    // turns 0.5 followed by 0.75 into 0.75.
                    double value = (capSize-availSize)/((double)capSize);
                    this.value = (dis.value>value)?dis.value:value;
                    infinity = false;
                }
            } catch (ArithmeticException e) {
                value = dis.value;
                infinity = false;
            }
        }
    }
    
    private UtilizationMetric(TimetableInterface calDB, long start, long end) {
        this.value     = 0.0;
        this.infinity  = false;
        this.timetable = calDB;
        this.start     = start;
        this.end       = end;
    }
    
    public static UtilizationMetric getInstance(TimetableInterface calDB, long start, long end) {
        if (calDB == null) return null;
        return new UtilizationMetric(calDB, start, end);
    }
    
    public UtilizationMetric getOrigin() {
        UtilizationMetric d = new UtilizationMetric(timetable, start, end);
        d.value = 0.0;
        d.infinity = false;
        return d;
    }
    
    public UtilizationMetric getMetric(Metric dis, Link l) {
        if (dis instanceof UtilizationMetric) {
            return new UtilizationMetric((UtilizationMetric)dis, l);
        } else {
            return null;
        }
    }
    
    /**
     * Keeps the timetable and window, so later getMetric calls on the result still pass them on.
     */
    public UtilizationMetric getInfinite() {
        UtilizationMetric d = new UtilizationMetric(timetable, start, end);
        d.value = 0;
        d.infinity = true;
        return d;
    }

    /**
     * Throws ClassCastException when other is not a UtilizationMetric.
     */
    public int compareTo(Metric other) {
        return this.compareTo((UtilizationMetric) other);
    }

    public boolean isInfinite() {
        return infinity;
    }
}
