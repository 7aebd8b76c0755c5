/*
 * Holds one Calendar per link name, creating it on first request from the link data in the
 * topology taken from the config. getOverlap and cleanup delegate to the stored calendars. Debug
 * output never prints, since the flag is a false constant.
 */
package nris;

import config.TimetableConfig;

import java.util.Collection;
import java.util.HashMap;

import tjm.Profile;
import tjm.Token;

public class Timetable implements TimetableInterface {
    private static final long serialVersionUID = -2680985243436463915L;

    private HashMap<String, Calendar> calendarFile;
    private TopologyInterface topology;

    public Timetable(TimetableConfig cfg) {
        this.calendarFile = new HashMap<String, Calendar>();
        topology = cfg.getTopology();
    }

    private final boolean debug = false;

    private void debug(Object o) {
        if (debug) System.err.println(o);
    }

    /**
     * Unknown link names throw. A calendar created here is stored, so later calls return the same
     * instance.
     */
    public Calendar getCalendar(String link) {
        debug("---------");

        debug(calendarFile);
        debug("---------");

        Calendar ret = calendarFile.get(link);
        if (ret != null) {
            return ret;
        }

        debug(" No schedule found for link " + link);

        Link data = topology.getLink(link);
        if (data == null) {
            throw new IllegalArgumentException("Link " + link + " does not exist");
        }

        ret = new Calendar(data);
        calendarFile.put(link, ret);
        return ret;
    }

    public void putCalendar(Calendar cal) {
        debug("putSchedule->Link name: " + cal.getLink().name);
        // Keyed by the calendar's own link name, replacing any earlier calendar for that link.
        calendarFile.put(cal.getLink().name, cal);
    }

    public Collection<Token> getOverlap(String link, Profile profile) {
        debug("Link name: " + link + " profile:\n" + profile);
        // Unlike getCalendar, a link without a calendar yields null instead of a new calendar.
        Calendar sch = calendarFile.get(link);
        if (sch == null) {
            debug("cal == null");
            return null;
        }
        return sch.getOverlap(profile);
    }

    public void cleanup(long instant) {
        for (Calendar s : this.calendarFile.values()) {
            s.cleanup(instant);
        }
    }
}
