package tjm;

import command.ShellClientArguments;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.util.Collection;
import java.util.LinkedList;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Class Profile can be used to compose a profile of rates changes during
 * a given time interval. 
 */
public class Profile implements Serializable {

    /** Definition for field <code>serialVersionUID</code> of interface
     * Serializable. */
    private static final long serialVersionUID = 5400523148126453895L;
    /** Algorithmic parameter. */
    private static final int MAX_SIZE_TO_DUPLICATE = 32;

    /** Storage for the rate change instants. */
    private long[]    instant;
    /** Storage for the rate values. */
    private double[]  rate;
    /** The initial instant of the profile. */
    private long      start;
    /** The final instant of the profile. */
    private long      end;
    /** The number of samples in the profile. */
    private int       size;

    /**
     * Enumeration type Type defines the different classes of generic profiles.
     */
    public enum Type {
        /** The profile type is not known. */
        UNKNOWN,
        /** The rate is fixed. */
        FIXED,
        /** The rate is variable. */
        VARIABLE,
        /** The rate is not represented exactly as it may be minimum. */
        MINIMUM,
        /** The rate is not represented exactly as it may be maximum. */
        MAXIMUM;
    }
    
    /** Minimum possible allowed instant in a profile. */
    public static long MIN_TIME = Long.MIN_VALUE;
    /** Maximum possible allowed instant in a profile. */
    public static long MAX_TIME = Long.MAX_VALUE;
    
    private Type type;

    /**
     * Factory constructor that builds a profile for a constant rate.
     * @param rate is the transfer rate in bps.
     * @return the new profile.
     */
    public static Profile constantRate(double rate) {
        // Creates a new profile to write it.
        Profile prof = new Profile(2);
        prof.appendRate(MIN_TIME, rate);
        prof.appendRate(MAX_TIME, 0);
        prof.type = Type.MAXIMUM;
        return prof;
    }

    /**
     * Constructor for class Profile - prepares the profile according to the
     * numbered size provided.
     * @param size is the number of pair instant/rate to be stored.
     */
    public Profile(int size) {
        if (size <= 0) {
            size = 4;
        }
        instant = new long[size];
        rate    = new double[size];
        this.size = 0;
        start = MAX_TIME;
        end   = MIN_TIME;
        type = Type.VARIABLE;
    }

    /**
     * Constructor for class Profile - creates an empty profile with the
     * default capacity.
     */
    public Profile() {
        this(0);
    }

    /**
     * Constructor builds a rectangular profile given the data volume to be sent
     * within the specified interval.
     * @param start is the initial profile instant.
     * @param end is the final instant.
     * @param volume is the volume of data sent within the period.
     * @see Unit for appropriate units.
     */
    public Profile(long start, long end, long volume) {
        this(2);
        double rate = Unit.rate(volume, end - start);
        this.appendRate(start, rate);
        this.appendRate(end, 0);
    }

    /**
     * Constructor builds a rectangular profile given rate and time interval.
     * @param start is the initial profile instant.
     * @param rate is the profile rate in bps.
     * @param end is the final profile instant.
     * @see Unit for appropriate units.
     */
    public Profile(long start, double rate, long end) {
        this(2);
        this.appendRate(start, rate);
        this.appendRate(end, 0);
    }

    /**
     * Changes the cardinality of this profile to accommodate the
     * given size.
     * @param nsize is the new desired size.
     */
    private void resize(int nsize) {
        // Capture the current size.
        int novo = rate.length;
        if (nsize <= novo) {
            return;
        }
        // Increases the size as long as necessary.
        while (novo < nsize) {
            if (novo < MAX_SIZE_TO_DUPLICATE) {
                novo *= 2;
            } else {
                novo += MAX_SIZE_TO_DUPLICATE;
            }
        }
        // Creates the new storage.
        long[]   ins = new long[novo];
        double[] rat = new double[novo];
        // Copies the previous information to the new storage.
        copyShift(ins, rat, 0, instant, rate, 0, size);
        // Nominates the allocated pointer as a definitive one.
        rate    = rat;
        instant = ins;
    }
    
    /**
     * Appends the rate to the current profile
     * @param instant With the instant to be set.
     * @param rate with the rate value.
     */
    private void appendRate(long instant, double rate) {
        // Ensures the arrays will be large enough.
        resize(size + 1);
        // Appends the given rate to the given instant.
        this.instant[size] = instant;
        this.rate[size]    = rate;
        // There is one more sample stored.
        size++;
        // Verifies whether it updated the border instants.
        if (start > instant) {
            start = instant;
        }
        if (end < instant) {
            end = instant;
        }
    }

    /**
     * Inquires the profile start instant.
     * @return the instant in which the profile starts.
     */
    public long getStart() {
        return size > 0? start: 0;
    }

    /**
     * Inquires the profile end instant.
     * @return the instant in which the profile ends.
     */
    public long getEnd() {
        return size > 0? end: 0;
    }

    /**
     * Inquires the profile number of samples.
     * @return the size of this instance.
     */
    public int getSize() {
        return size;
    }

    /**
     * Gets the profile instants array.
     * @return the array with the change instant.
     */
    public long[] getInstants() {
        return instant;
    }

    /**
     * Gets the profile rates array.
     * @return the array with the rates.
     */
    public double[] getRates() {
        return rate;
    }

    /**
     * Inquires the profile type.
     * @return the profile type.
     */
    public Type getType() {
        return type;
    }

    /**
     * Sets the profile type.
     * @param type is the new type to be assigned.
     */
    public void setType(Type type) {
        this.type = type;
    }

    /**
     * Inquires the total number of data bits within the profile.
     * If the profile has less than two samples the volume is zero.
     * @return the total transfer volume.
     */
    public long getVolume() {
        if (size < 2) {
            return 0;
        }
        return getVolume(instant[0], instant[size - 1]);
    }

    /**
     * Gets the accumulated volume within the specified interval.
     * @param from is the initial instant of the interval.
     * @param to is the final instant of the interval.
     * @return the accumulated volume.
     * @see Unit for details.
     */
    public long getVolume(long from, long to) {
        // Verifies whether the specified interval intersects the profile.
        if ((this.size < 2) || (to < from) || (from > end) || (to < start)) {
            return 0;
        }
        // Clips the interval to the profile limits.
        if (from < getStart()) { from = getStart(); }
        if (to   > getEnd()  ) { to   = getEnd()  ; }
        // Find the relevant indices in the profiles.
        int starti = getIndex(from);
        int endi   = getIndex(to);
        // Accumulates the volume of each segment within the interval.
        long total = 0;
        for (int i = starti; i <= endi; i++) {
            if (to == this.instant[i]) {
                break;
            }
            if (Double.isInfinite(this.rate[i])) {
                throw new ArithmeticException("Transfer size evaluation overflow");
            }
            long inst1 = (from > this.instant[i])? from: this.instant[i];
            long inst2 = (to < this.instant[i + 1])? to: this.instant[i + 1];
            long size = Unit.volume(this.rate[i], inst2 - inst1);
            total += size;
        }
        return total;
    }

    /**
     * Gets the profile average rate.
     * @return the average value.
     * @see Unit for details.
     */
    public double getAverageRate() {
        return Unit.rate(getVolume(), end - start);
    }

    /**
     * Gets the profile largest rate.
     * @return the value.
     * @see Unit for details.
     */
    public double getMaximumRate() {
        if (size < 1) {
            return 0;
        }
        double max = rate[0];
        for (int i = 1; i < size; i++) {
            if (rate[i] > max) {
                max = rate[i];
            }
        }
        return max;
    }

    /**
     * Sets the profile parameters as a clone of this one.
     * @return the clone profile.
     */
    public Profile clone() {
        Profile clone = new Profile(this.size);
        copyShift(clone.instant, clone.rate, 0, this.instant, this.rate, 0, size);
        clone.start = this.start;
        clone.end   = this.end;
        clone.size  = this.size;
        clone.type  = this.type;
        return clone;
    }

    /**
     * Copies <code>size</code> samples from the source arrays starting at
     * <code>si</code> to the destination arrays starting at <code>di</code>.
     * The copy runs from the last sample to the first one, so shifting
     * within the same arrays towards higher indices is safe.
     */
    private void copyShift(
            long[]   din, double[]   dra, int di, 
            long[]   sin, double[]   sra, int si, int size) {
        int src = size + si;
        int dst = size + di;
        while (src > si) {
            din[--dst] = sin[--src];
            dra[dst] = sra[src];            
        }
    }

    /** AUX variable to speed-up the search of current index. */
    private long getRateLastInstant = MAX_TIME;
    /** AUX variable to speed-up the search of current index. */
    private int  getRateLastIndex   = 0;

    /**
     * Gets the last index used to access the rate. This index may be used to
     * speed-up the rate access to the profile.
     * @param instant is the instant to obtain its index.
     * @return the index or -1 if there is no index.
     */
    private int getIndex(long instant) {
        if ((this.size == 0) || (instant < this.instant[0])) {
            return -1;
        }
        int i = 0;
        if ((instant >= getRateLastInstant) && (getRateLastIndex < size)
                && (this.instant[getRateLastIndex] == getRateLastInstant)) {
            i = getRateLastIndex;
        }
        while (i < size) {
            if (this.instant[i] == instant) {
                break;
            }
            if (this.instant[i] > instant) {
                i--;
                break;
            }
            i++;
        }
        if (i < size) {
            getRateLastInstant = this.instant[i];
            getRateLastIndex   = i;
        }
        return i;
    }

    /**
     * Writes the given rate to the specified instant, inserting the instant
     * if it is not present yet. A rate equal to zero is required to stop the
     * rate in the given instant.
     * @param instant in which the rate will be changed.
     * @param rate is the new rate value.
     * @see Unit for details.
     */
    public void setRate(long instant, double rate) {
        // Verifies whether there is such instant in the profile.
        int insertPoint = getIndex(instant);
        if ((insertPoint == -1) || ((insertPoint < size) && (this.instant[insertPoint] < instant))) {
            insertPoint++;
        }
        if ((insertPoint == size) || (this.instant[insertPoint] != instant)) {
            if (size == this.rate.length) {
                resize(size + 1);
            }
            copyShift(this.instant, this.rate, insertPoint + 1,
                      this.instant, this.rate, insertPoint, size - insertPoint);
            this.instant[insertPoint] = instant;
            size++;
        }
        // Updates the rate.
        this.rate[insertPoint] = rate;
        // Recalculates the initial and final instants if necessary.
        if (start > instant) {
            start = instant;
        }
        if (end < instant) {
            end = instant;
        }
    }
    
    /**
     * Gets the rate specified at the given instant.
     * @param instant is the specified rate instant.
     * @return the rate value.
     */
    public double getRate(long instant) {
        int i = getIndex(instant);
        if ((i < 0) || (i == size)) {
            return 0;
        }
        return rate[i];
    }

    /**
     * Writes the given rate within the provided period. The rate in effect
     * at the end instant before the change is restored at the end instant.
     * @param start is the initial rate instant.
     * @param rate is to the new rate value.
     * @param end is the final rate change instant.
     * @see Unit for details.
     */
    public void setRate(long start, double rate, long end) {
        double old = getRate(end);
        setRate(start, rate);
        setRate(end, old);
    }

    /**
     * Gets the set of instants stored within the given period in the current
     * profile. The original profile is not to be changed.
     * @param start is the initial rate instant.
     * @param end is the final rate change instant.
     * @return the sorted set of instants within the period.
     */
    public SortedSet<Long> getInstants(long start, long end) {
        TreeSet<Long> set = new TreeSet<Long>();
        for (int i = 0; i < size; i++) {
            if ((instant[i] >= start) && (instant[i] <= end)) {
                set.add(instant[i]);
            }
        }
        return set;
    }
    
    public static SortedSet<Long> mergeInstants(
            Profile[] profs, long start, long end) {
        TreeSet<Long> set = new TreeSet<Long>();
        for (Profile p: profs) {
            for (int i = 0; i < p.size; i++) {
                set.addAll(p.getInstants(start, end));
            }
        }
        return set;
    }
    
    public static SortedSet<Long> mergeInstants(
            Collection<Profile> profs, long start, long end) {
        return mergeInstants(profs.toArray(new Profile[0]), start, end);
    }

    /**
     * Embedded class Record simplifies the log of profile progress within the
     * addition and subtraction operation.
     *
     */
    private class Record {
        /** The profile being logged. */
        public Profile profile;
        /** The signed rate of this profile at its previous instant. */
        public double previousRate;
        /** The index of one element being analised. */
        public int index;
        /** The signal of this profile in the equation, to be used to
         * facilitate implementation of the equation. */
        public int signal;

        /**
         * Constructor for Record - fill all fields with the given values.
         * @param p is the profile to be logged.
         * @param pr is the initial rate in the analysis.
         * @param i is the index of the first element being analysed.
         * @param s is 1 in the add equations and is -1 in the subtract ones.
         */
        public Record(Profile p, double pr, int i, int s) {
            profile      = p;
            previousRate = pr;
            index        = i;
            signal       = s;
        }
    }

    /**
     * Adds the given profile to the current one. The solution is found by
     * a variation of the merge sort method. The <code>table</code> object is
     * the data matrix that given profiles to be analyzed. The size is useful
     * to optimize the merging process.
     * An empty table leaves the profile empty.
     * @param table is the table with the profile list and access hints.
     * @param togo is the total number of samples to be analyzed.
     */
    private void addTable(Collection<Record> table, int togo) {
        // Creates the local storage, the real one is to be adjusted later.
        long[]   newInstant = new long[Math.max(togo, 1)];
        double[] newRate    = new double[Math.max(togo, 1)];
        int newIndex = 0;
        // Starts the accumulated rates.
        double currentRate = 0;
        double currentFiniteRate = 0;
        long currentInstant = 0;
        // Continue until all samples have been merged.
        while (togo > 0) {
            // Finds the smallest pending instant among all profiles.
            currentInstant = MAX_TIME;
            for (Record r: table) {
                if ((r.index < r.profile.size) &&
                    (r.profile.instant[r.index] < currentInstant)) {
                    currentInstant = r.profile.instant[r.index];
                }
            }
            // Tries to update the initial and final instant of the new profile.
            if (this.start > currentInstant) {
                this.start = currentInstant;
            }
            for (Record r: table) {
                if ((r.index < r.profile.size) &&
                    (r.profile.instant[r.index] == currentInstant)) {
                    if (Double.isInfinite(r.signal * r.profile.rate[r.index])) {
                        currentRate += r.signal * r.profile.rate[r.index];
                        if (!Double.isInfinite(r.previousRate)) {
                            currentFiniteRate -= r.previousRate;
                        }
                        r.previousRate = r.signal * r.profile.rate[r.index];
                    } else if (Double.isInfinite(currentRate)) {
                        if (Double.isInfinite(r.previousRate)) {
                            currentRate = currentFiniteRate;
                            currentRate += r.signal * r.profile.rate[r.index];
                            currentFiniteRate = currentRate;
                            r.previousRate = r.signal * r.profile.rate[r.index];
                        } else {
                            currentFiniteRate += r.signal * r.profile.rate[r.index] - r.previousRate;
                            r.previousRate = r.signal * r.profile.rate[r.index];
                        }
                    } else {
                        currentRate += r.signal * r.profile.rate[r.index] - r.previousRate;
                        currentFiniteRate = currentRate;
                        r.previousRate = r.signal * r.profile.rate[r.index];
                    }
                    // Increments the current index of series.
                    r.index++;
                    // Verifies whether the current series is ended.
                    if (r.index == r.profile.size) {
                        togo -= r.index;
                    }
                }
            }
            if ((newIndex <= 0) || (newRate[newIndex - 1] != currentRate)) {
                // Appends this value to the profile.
                newInstant[newIndex] = currentInstant;
                newRate[newIndex] = currentRate;
                newIndex++;
            }
            // Updates the profile border instants.
            if (end < currentInstant) {
                end = currentInstant;
            }
        }
        // makes the result the array of this instance.
        this.instant = newInstant;
        this.rate    = newRate;
        this.size    = newIndex;
    }

    /**
     * It checks whether the profile has at least one element and inserts in
     * the table. It counts the number of rows inserted in the table.
     * @param p is the profile to be checked.
     * @param table is the list of rows in which the profile may be included.
     * @param size is the current number of analyzed samples.
     * @return the new number of rows in matrix.
     */
    private int checkAdd(Profile p, LinkedList<Record> table, int size) {
        if (p.size > 0) {
            table.add(new Record(p, 0.0, 0, 1));
            size += p.size;
        }
        return size;
    }

    /**
     * Adds the given profile to the current one. The solution is found by
     * a variation of the merge sort method.
     * @param addend is the profile to be added.
     */
    public void add(Profile addend) {
        // Initializes the merge matrix.
        int size = 0;
        LinkedList<Record> table = new LinkedList<Record>();
        size = checkAdd(this, table, size);
        size = checkAdd(addend, table, size);
        // Implements the method until the merge is successful.
        addTable(table, size);
    }

    /**
     * Adds all profile as a global operation. The solution is found by
     * a variation of the merge sort method.
     * @param addend is the collection of profiles to be added to this profile.
     */
    public void add(Collection<Profile> addend) {
        // Initializes the merge matrix.
        int size = 0;
        LinkedList<Record> table = new LinkedList<Record>();
        size = checkAdd(this, table, size);
        for (Profile p: addend) {
            size = checkAdd(p, table, size);
        }
        // Implements the method until the merge is successful.
        addTable(table, size);
    }

    /**
     * It checks whether the profile has at least one element and inserts in
     * the table. It also counts the number of rows inserted in the table.
     * @param p is the profile to be checked.
     * @param table is the list of rows in which the profile may be included.
     * @param size is the current number of analyzed samples.
     * @return the new number of rows in matrix.
     */
    private int checkSub(Profile p, LinkedList<Record> table, int size) {
        if (p.size > 0) {
            table.add(new Record(p, 0.0, 0, -1));
            size += p.size;
        }
        return size;
    }

    /**
     * Subtracts the given profile from the current one. The solution is found
     * by a variation of the merge sort method.
     * @param prof is the profile to be subtracted.
     */
    public void subtract(Profile prof) throws IllegalArgumentException {
        // Initializes the merge matrix.
        int size = 0;
        LinkedList<Record> table = new LinkedList<Record>();
        size = checkAdd(this, table, size);
        size = checkSub(prof, table, size);
        // Implements the method until the merge is successful.
        addTable(table, size);
    }

    /**
     * Subtract all profile as a global operation. The solution is found by
     * a variation of the merge sort method.
     * @param addend is the collection of profiles to be subtracted from this
     * profile.
     */
    public void subtract(Collection<Profile> addend) {
        // Initializes the merge matrix.
        int size = 0;
        LinkedList<Record> table = new LinkedList<Record>();
        size = checkAdd(this, table, size);
        for (Profile p: addend) {
            size = checkSub(p, table, size);
        }
        // Implements the method until the merge is successful.
        addTable(table, size);
    }

    /**
     * Verifies whether the given profile does not have a rate change that it
     * is not previously included in this profile.
     * @param profile is the profile to be checked.
     * @return true if this profile contains all entries of the given one.
     */
    public boolean contains(Profile profile) {
        for (int i = 0; i < profile.size; i++) {
            if (profile.rate[i] > getRate(profile.instant[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Verifies whether the profile has at least one positive segment.
     * @return the check result.
     */
    public boolean hasPositive() {
        for (int i = 0; i < size; i++) {
            if (rate[i] > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Verifies whether the profile has at least one negative segment.
     * @return the check result.
     */
    public boolean hasNegative() {
        for (int i = 0; i < size; i++) {
            if (rate[i] < 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Verifies whether b is between the interval comprehended by d1 and d2.
     * @param d1 is the beginning of the interval.
     * @param b is the number we want to check if is in the interval
     * @param d2 is the end of the interval.
     * @return true in the case the value is between limits and false otherwise.
     */
    private boolean isBetween(long d1, long b, long d2) {
        if ((d1 <= b) && (b <= d2)) {
            return true;
        } else {
            return false;            
        }
    }
    
    /**
     * Tests whether this profile overlaps in any way another profile. It
     * checks whether in any way instants in this profile are between
     * initial and final instant of the other profile.
     * @param profile is the other profile to be compared.
     * @throws IllegalArgumentException is thrown when the profile is null.
     */
    public boolean overlaps(Profile profile) {
        if (profile == null) {
            throw new IllegalArgumentException("Null profile");
        }
        if (isBetween(this.start  , profile.start, this.end) ||
            isBetween(this.start  , profile.end  , this.end) ||
            isBetween(profile.start, this.start  , profile.end) ||
            isBetween(profile.start, this.end    , profile.end)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Shifts the profile back to the given instant.
     * @param instant is the reference instant.
     */
    public void advance(long instant) {
        // Verifies whether the rate instant exists within the profile.
        int index = getIndex(instant);
        if (index <= 0) {
            return;
        }
        if (index == size) {
            index--;
        }
        // Rewrites the profile information to update its instant.
        int novo = size - index;
        for (int i = 0; i < novo; i++) {
            rate[i] = rate[i + index];
            this.instant[i] = this.instant[i + index];
        }
        size = novo;
        start = this.instant[0];
    }

    /**
     * Transforms the instance into a string without indentation neither with
     * names.
     * @see java.lang.Object#toString()
     */
    public String toString() {
        return toXML(0, null, null);
    }

    /**
     * Transforms the instance into a string with the given indentation.
     * @param indent is the indentation depth of the profile XML string.
     * @param name is the tag defaulf value to include the profile in a context.
     * @param token is the token defaulf value in the context.
     * @return the resultant string.
     */
    public String toXML(int indent, String name, String token) {
        StringBuffer buffer = new StringBuffer(1000);
        StringBuffer tab    = Token.indentString(indent);
        buffer.append(tab);
        buffer.append("<profile");
        if (name != null) {
            buffer.append(" name=\"" );
            buffer.append(name       );
            buffer.append('"'        );
        }
        if (token != null) {
            buffer.append(" token=\"" );
            buffer.append(token        );
            buffer.append('"'        );
        }
        buffer.append(" start=\""  );
        buffer.append(  Unit.format(getStart(), "ms")        );
        buffer.append("\" end=\""  );
        buffer.append(  Unit.format(getEnd(), "ms")          );
        buffer.append("\">\n"  );
        for (int i = 0; i < getSize(); i++) {
            buffer.append(tab         );
            buffer.append("\t<step instant=\"");
            buffer.append(  Unit.format(instant[i], "ms"  )  );
            buffer.append("\" rate=\""      );
            buffer.append(  Unit.format(rate[i], "bps")          );
            buffer.append("\" />\n"     );
        }
        buffer.append(tab             );
        buffer.append("</profile>"    );
        if (indent > 0) {
            buffer.append('\n'     ); 
        }
        return new String(buffer);
    }

    /** Converts the instant to argument time unit to be included in script. */
    private String scriptInstant(int i) {
        return String.valueOf(instant[i] / 1000);
    }
    
    /**
     * Converts the rate to argument rate unit to be included in script.
     * The format is to include the representation in mbps.
     */
    private String scriptRate(int i) {
        StringBuffer buffer = new StringBuffer(20);
        DecimalFormat fmt = 
            (DecimalFormat)DecimalFormat.getNumberInstance();
        fmt.setMaximumFractionDigits(6);
        fmt.setGroupingSize(100);
        fmt.format(rate[i] / 1.0e6, buffer, new FieldPosition(0));
        return buffer.toString();        
    }
    
    /**
     * Creates the script representation of this profile.
     * @param token is the token identifying the profile.
     * @return the resultant script.
     */
    public String toScript(Token token) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("C1 := connect localhost\n");
        for (int i = 0; i < getSize(); i++) {
            buffer.append('[');
            buffer.append(scriptInstant(i));
            buffer.append("] ");
            if (i == 0) {
                buffer.append("L0 := {C1} limit ");
                buffer.append(scriptRate(i));
                buffer.append(" token 0x");
                buffer.append(token.getHexString());
            } else if (i == getSize() - 1) {
                buffer.append("del limit L0");
            } else {
                buffer.append("modify limit L0 ");
                buffer.append(scriptRate(i));
            }
            buffer.append('\n');  
        }
        return new String(buffer);
    }

    /**
     * Creates a profile from the given vectorized data.
     * @param data is the vectorized data. The data array size must be three
     * at the minimum and odd, and its format must be:<br><br>
     * instant rate instant rate ... instant<br><br>
     * The instants must not decrease and are given in seconds.
     * The rate must be in bps.
     * @return the resultant profile.
     */
    @ShellClientArguments("{ instant rate instant rate ... instant 0 }")
    public static Profile scan(Number[] data) {
        if ((data.length % 2 != 1) || (data.length < 3)) {
            throw new IllegalArgumentException("Argument number must be odd and greater than 3");
        }
        // Creates the profile sized for the number of instants.
        Profile pro = new Profile((data.length + 1) / 2);
        int i = 0;
        long prev = MIN_TIME;
        while (i < data.length) {
            long inst = (long)(data[i++].doubleValue() * 1000.0);
            if (inst < prev) {
                throw new IllegalArgumentException("Instants must be in ascending order");
            }
            prev = inst;
            double rate = (i < data.length)? data[i++].doubleValue(): 0;
            pro.setRate(inst, rate);
        }
        return pro;
    }
}
