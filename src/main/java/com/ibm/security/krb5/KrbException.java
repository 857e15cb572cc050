/*
 * Carries a Kerberos error code next to the message; returnCode gives it back unchanged.
 */
package com.ibm.security.krb5;

/** A Kerberos failure, with the Kerberos error code (RFC 4120, section 7.5.9) that tells it. */
public class KrbException extends Exception {
    private static final long serialVersionUID = 1L;

    private final int returnCode;

    public KrbException(int returnCode, String message) {
        super(message);
        this.returnCode = returnCode;
    }

    /** Wraps a failure of Apache Kerby, keeping its error code. */
    KrbException(org.apache.kerby.kerberos.kerb.KrbException cause) {
        // Kerby's code may be null, which becomes 0; initCause is needed because this(...) cannot
        // pass the cause on.
        this(cause.getKrbErrorCode() == null ? 0 : cause.getKrbErrorCode().getValue(), cause.getMessage());
        initCause(cause);
    }

    public int returnCode() {
        return returnCode;
    }
}
