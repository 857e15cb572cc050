/*
 * Keeps one mutable millisecond count; setMicroSeconds refines a time decoded to the second, and
 * the two checks compare it with the clock or with another time under a five-minute margin.
 */
package com.ibm.security.krb5.internal;

import java.util.Date;

/** A Kerberos time, in milliseconds, with the rules of the usual five-minute clock skew. */
public class KerberosTime {
    public static final long CLOCK_SKEW_MILLIS = 5 * 60 * 1000L;

    private long millis;

    /** Now, or the epoch. */
    public KerberosTime(boolean initToNow) {
        this(initToNow ? System.currentTimeMillis() : 0L);
    }

    public KerberosTime(long millis) {
        this.millis = millis;
    }

    /** A time that Apache Kerby decoded, or null where it is absent. */
    static KerberosTime of(org.apache.kerby.kerberos.kerb.type.KerberosTime time) {
        return time == null ? null : new KerberosTime(time.getTime());
    }

    /** Sets the microseconds within the current second, to the millisecond. */
    public void setMicroSeconds(int usec) {
        // floorMod drops the millisecond part even for negative counts; millis 5123 with usec
        // 456789 gives 5000 + 456 = 5456.
        millis = millis - Math.floorMod(millis, 1000L) + usec / 1000;
    }

    /** Whether this time is within the clock skew of now. */
    public boolean inClockSkew() {
        // Both directions count, and a gap of exactly five minutes still passes.
        return Math.abs(millis - System.currentTimeMillis()) <= CLOCK_SKEW_MILLIS;
    }

    /** Whether this time is later than the other by more than the clock skew. */
    public boolean greaterThanWRTClockSkew(KerberosTime other) {
        return millis - other.millis > CLOCK_SKEW_MILLIS;
    }

    public Date toDate() {
        return new Date(millis);
    }
}
