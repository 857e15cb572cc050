/*
 * As in APOptions, bit 0 is the top bit, so get(7) tests 0x01000000 of Kerby's flag word.
 */
package com.ibm.security.krb5.internal;

/** The flags of a ticket, by RFC 4120 bit number (1: forwardable, 7: invalid, ...). */
public class TicketFlags {
    private final org.apache.kerby.kerberos.kerb.type.ticket.TicketFlags flags;

    TicketFlags(org.apache.kerby.kerberos.kerb.type.ticket.TicketFlags flags) {
        this.flags = flags;
    }

    public boolean get(int bit) {
        return flags.isFlagSet(0x80000000 >>> bit);
    }
}
