/*
 * Calendar operations per link name that Timetable implements: fetch or create, store, overlap
 * query and cleanup at an instant.
 */
package nris;

import java.util.Collection;

import rrmi.Interface;

import tjm.Profile;
import tjm.Token;

@Interface
public interface TimetableInterface {
    public Calendar getCalendar(String link);

    public void putCalendar(Calendar cal);

    public Collection<Token> getOverlap(String link, Profile profile);

    public void cleanup(long instant);
}
