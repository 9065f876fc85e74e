package com.fenrerix.dozetunes;

import com.fenrerix.tunes.Item;
import com.fenrerix.win.itunes.IITObject;
import com.fenrerix.win.itunes.IiTunes;

import java.math.BigInteger;

public class ItemImpl implements Item {

    private static final BigInteger LONG_MIN_VALUE = new BigInteger("-9223372036854775808");
    private static final BigInteger LOW_32_BITS = new BigInteger("FFFFFFFF", 16);

    private Long id;
    private final IITObject iitObject;

    /**
     * Cached hashCode.
     */
    private int hashCode = Integer.MAX_VALUE;
    /**
     * Integer.MAX_VALUE marks a value not yet fetched. An id that really is Integer.MAX_VALUE is
     * fetched again on each call.
     */
    private int trackID = Integer.MAX_VALUE;
    private int sourceID = Integer.MAX_VALUE;
    private int trackDatabaseID = Integer.MAX_VALUE;
    private int playlistID = Integer.MAX_VALUE;

    /**
     * Creates an ItemImpl.
     *
     * @param iitObject iitObject
     */
    public ItemImpl(final IITObject iitObject) {
        this(iitObject, null);
    }

    /**
     * Creates an ItemImpl.
     *
     * @param iitObject iitObject
     * @param id   persistent id
     */
    public ItemImpl(final IITObject iitObject, final Long id) {
        if (iitObject == null) throw new NullPointerException("Attempt to create " + getClass().getSimpleName() + " object for null.");
        this.iitObject = iitObject;
        this.id = id;
    }

    public IITObject getIitObject() {
        return iitObject;
    }

    public <T> T cast(final Class<T> klass) {
        try {
            final T instance = Factory.createInstance(klass, iitObject);
            if (instance instanceof ItemImpl) {
                // Passes the known persistent id on, so the new wrapper need not ask iTunes again.
                if (id != null) ((ItemImpl)instance).setId(id);
            }
            return instance;
        } catch (final Exception e) {
            final ClassCastException cce = new ClassCastException("Cannot cast " + getClass().getName() + " to " + klass.getName());
            cce.initCause(e);
            throw cce;
        }
    }

    public String getName() {
        return iitObject.name();
    }

    public void setName(final String name) {
        iitObject.name(name);
    }

    /**
     * Never throws. Values that cannot be read show as null or -1.
     */
    public String toString() {
        String name = null;
        try {
            name = getName();
        } catch (Exception e) {
            // ignore for toString()
        }
        long id = -1;
        try {
            id = getId();
        } catch (Exception e) {
            // ignore for toString()
        }
        int sourceID = -1;
        try {
            sourceID = sourceID();
        } catch (Exception e) {
            // ignore for toString()
        }
        int playlistID = -1;
        try {
            playlistID = playlistID();
        } catch (Exception e) {
            // ignore for toString()
        }
        int trackID = -1;
        try {
            trackID = trackID();
        } catch (Exception e) {
            // ignore for toString()
        }
        int trackDatabaseID = -1;
        try {
            trackDatabaseID = trackDatabaseID();
        } catch (Exception e) {
            // ignore for toString()
        }
        return getClass().getName()+'@'+id+'['+name+",source="+sourceID+",playlist="+playlistID+",track="+trackID+",trackDatabase="+trackDatabaseID+']';
    }

    public synchronized int trackID() {
        if (trackID == Integer.MAX_VALUE) trackID = iitObject.trackID();
        return trackID;
    }

    public synchronized int sourceID() {
        if (sourceID == Integer.MAX_VALUE) sourceID = iitObject.sourceID();
        return sourceID;
    }

    public synchronized int playlistID() {
        if (playlistID == Integer.MAX_VALUE) playlistID = iitObject.playlistID();
        return playlistID;
    }

    public synchronized int trackDatabaseID() {
        if (trackDatabaseID == Integer.MAX_VALUE) trackDatabaseID = iitObject.trackDatabaseID();
        return trackDatabaseID;
    }

    public synchronized int hashCode() {
        // The XOR of the same four ids that equals compares keeps the hash consistent with equals.
        if (hashCode == Integer.MAX_VALUE) hashCode = sourceID() ^ playlistID() ^ trackID() ^ trackDatabaseID();
        return hashCode;
    }

    public synchronized Long getId() {
        if (id == null) {
            final IiTunes iiTunes = ITunesImpl.getITunes();
            // The persistent id comes from iTunes as two 32-bit halves and is fetched only once.
            final int high = iiTunes.itObjectPersistentIDHigh(iitObject);
            final int low = iiTunes.itObjectPersistentIDLow(iitObject);
            id = highLowToLong(high, low);
        }
        return id;
    }

    public synchronized void setId(final long id) {
        this.id = id;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof ItemImpl)) return false;
        if (obj == this) return true;
        final ItemImpl other = (ItemImpl)obj;
        // The same wrapped object is equal at once. Otherwise the four ids decide, and the
        // persistent id is ignored.
        if (iitObject == other.iitObject) return true;
        return trackID() == other.trackID() && sourceID() == other.sourceID() && playlistID() == other.playlistID() && trackDatabaseID() == other.trackDatabaseID();
    }

    /**
     * Returns the low part of a ITObjectPersistentIDsource.
     * @param id a {@link Long}
     * @return an <tt>int</tt>
     */
    public static int getLow(final long id) {
        final BigInteger low = toBigInteger(id).and(LOW_32_BITS);
        return low.intValue();
    }

    /**
     * Returns the high part of a ITObjectPersistentIDsource.
     * @param id a {@link Long}
     * @return an <tt>int</tt>
     */
    public static int getHigh(final long id) {
        // The shift leaves the upper 32 bits, and intValue reads them as a signed int, e.g. id 0
        // gives 0x80000000.
        final BigInteger high = toBigInteger(id).shiftRight(32);
        return high.intValue();
    }

    /**
     * Returns the low part of a ITObjectPersistentIDsource.
     * @param id the id as hex string
     * @return an <tt>int</tt>
     */
    public static int getLow(final String id) {
        // Unlike the long variants, the hex string is taken as the unsigned 64-bit value with no
        // Long.MIN_VALUE offset. intValue keeps the low 32 bits.
        final BigInteger low = new BigInteger(id, 16).and(LOW_32_BITS);
        return low.intValue();
    }

    /**
     * Returns the high part of a ITObjectPersistentIDsource.
     * @param id the id as hex string
     * @return an <tt>int</tt>
     */
    public static int getHigh(final String id) {
        final BigInteger high = new BigInteger(id, 16).shiftRight(32);
        return high.intValue();
    }

    /**
     * Translates the signed id into the unsigned range by subtracting {@link Long#MIN_VALUE}.
     * @param id a {@link Long}
     * @return the id as {@link BigInteger}
     */
    private static BigInteger toBigInteger(final long id) {
        // Maps the signed range onto 0 to 2^64-1, e.g. Long.MIN_VALUE gives 0, -1 gives 2^63-1 and
        // 0 gives 2^63.
        return new BigInteger(id+"").subtract(LONG_MIN_VALUE);
    }

    /**
     * Returns the per session persistent id, including hi and lo, as Long.
     *
     * @return per session persistent id
     */
    public static long highLowToLong(final int high, final int low) {
        // toHexString yields the unsigned two's-complement form, so negative halves count as their
        // 32-bit unsigned value. Adding Long.MIN_VALUE undoes toBigInteger, e.g. high 0x80000000
        // and low 0 give 0. This is the inverse of getHigh and getLow for long ids.
        final BigInteger hiBigInteger = new BigInteger(Integer.toHexString(high), 16).shiftLeft(32);
        final BigInteger loBigInteger = new BigInteger(Integer.toHexString(low), 16);
        return hiBigInteger.or(loBigInteger).add(LONG_MIN_VALUE).longValue();
    }
}
