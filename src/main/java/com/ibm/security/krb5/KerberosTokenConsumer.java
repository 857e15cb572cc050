/*
 * Accepts a Kerberos AP-REQ, either bare or wrapped in a GSS-API initial-context token, and hands
 * the caller the session key, the optional subkey, the service key and any extra checksum data.
 * The caller runs init first, which copies the token, the keytab path, the subject and the login
 * settings out of a configuration map. invoke then may log in through JAAS, decodes the token, and
 * finds service credentials from the subject, then the keytab, then the default source. It
 * decrypts the ticket and the authenticator, checks the authenticator against the ticket, the
 * clock skew and a process-wide replay cache, and parses the checksum. The results go back into
 * the map given to invoke, most of them paired with an entry naming the value's class.
 */
package com.ibm.security.krb5;

import com.ibm.misc.BASE64Decoder;
import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.TokenHeader;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.internal.APOptions;
import com.ibm.security.krb5.internal.APReq;
import com.ibm.security.krb5.internal.Authenticator;
import com.ibm.security.krb5.internal.EncTicketPart;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.TicketFlags;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KerberosTicket;
import javax.security.auth.login.LoginContext;

import org.apache.kerby.kerberos.kerb.KrbErrorCode;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * Fields written by invoke are read back by populateContext and buildKerberosKey, so an instance
 * carries the state of the last token it processed; only the static replayCache and table are
 * shared between instances.
 */
public class KerberosTokenConsumer {

    private static final String sentinelString = fromScrambledChars(toScrambledChars(fromXorChars(toXorChars(""))));

    /**
     * invoke rejects an authenticator checksum whose leading four-byte length is anything other
     * than this value.
     */
    public static final int CB_SIZE = 16; // length of the channel binding field in the checksum
    /**
     * Compared with the first two bytes of the mechanism token inside a GSS wrapper; a mismatch
     * aborts invoke before any AP-REQ parsing.
     */
    private static final byte[] krbTokenId = { 0x01, 0x00 }; // TOK-ID for Kerberos token
    /**
     * Key usage passed to decrypt for the ticket's encrypted part on every path, and tried first
     * on the non-DES, non-AES path.
     */
    private static final int keyUsageTicket = 2;

    /**
     * Only an authenticator checksum of this type is parsed for channel-binding length, flags and
     * extra data; other types are left unread.
     */
    public static final int CKSUMTYPE_KRB = 0x8003;
    /**
     * A checksum of exactly this length carries no extra data; any other length must then be at
     * least 28 bytes.
     */
    public static final int CKSUM_SIZE_MIN = 24; // Min cksum size: 4 (lth) + lth (cksum) + 4 (flags)
    /**
     * Key usage for authenticator decryption; unlike the ticket there is no fallback usage if it
     * fails.
     */
    private static final int keyUsageAuthenticator = 11;
    /**
     * Tried only for ticket encryption types other than DES, AES128 and AES256, and only after the
     * first decrypt throws KrbException.
     */
    private static final int keyUsageFallback = 8;
    /**
     * Assigned once in the static block; it stays null if building the Oid fails there.
     */
    public static Oid MECH_TYPE_KRB5; // OID for the KRB5 mechanism
    /**
     * Set when the token arrived in a GSS wrapper; populateContext reports it as 1, otherwise 0.
     */
    private boolean usedGssToken = false;
    /**
     * Read only when no credentials came from the subject.
     */
    private String keyTabPath;
    private String serverName; // service to access
    private String realm; // service realm to access
    private String charsetName; // for the incoming token
    private Subject subject; // Kerberos subject to use
    /**
     * Set true when a subject is supplied or a JAAS login succeeds, false when the login fails;
     * while false, invoke skips the subject lookup.
     */
    private boolean useSubjectCreds; // flag indicating whether or not to use subject credentials
    /**
     * Raw bytes of subKey, or null when the authenticator carried no subkey.
     */
    private byte[] subKeyBytes;
    private byte[] sessionKeyBytes;
    /**
     * Filled only when the checksum is longer than CKSUM_SIZE_MIN and its declared extra length
     * matches.
     */
    private byte[] checksumExtra; // extra checksum data, if any
    private EncryptionKey sessionKey; // null if not used
    private EncryptionKey subKey; // null if not used
    /**
     * Chosen from the credentials by the ticket's encryption type; buildKerberosKey wraps it for
     * the caller.
     */
    private EncryptionKey serviceKey; // null if not used
    private Authenticator authenticator = null;
    /**
     * Service credentials used to pick the service key and, when AP option 1 is set, the session
     * key.
     */
    private Credentials credentials = null;
    /**
     * Shared with the helper classes through debugOf.
     */
    private Debug debug = new Debug();
    private String base64Token;
    private String principalName;
    private String password;
    private String principalRealm;
    private String loginContextName;
    /**
     * Base64 text held as bytes; it is decoded with charsetName, or the default charset entry from
     * the table when that is null.
     */
    private byte[] rawToken;
    /**
     * Binary token used as-is; it is read only when rawToken is absent.
     */
    private byte[] tokenBytes;
    /**
     * Message texts and map keys, indexed throughout the class and filled once in the static
     * block.
     */
    private static String[] strings;
    /**
     * Keyed by client, server name, realm, authenticator time and microseconds; the stored time
     * lets old entries be dropped once they leave the clock skew. Access is guarded by
     * synchronizing on the map itself.
     */
    private static final Map<List<Object>, KerberosTime> replayCache = new HashMap<List<Object>, KerberosTime>(); // authenticators accepted within the clock skew

    static {
        // Every table entry is produced by the same pair of character-mixing helpers defined at
        // the end of the class.
        strings = new String[68];
        strings[0] = fromScrambledChars(toScrambledChars(fromXorChars(toXorChars(""))));
        strings[1] = fromScrambledChars(toScrambledChars(fromXorChars(toXorChars(""))));
        strings[2] = fromScrambledChars(toScrambledChars(fromXorChars(toXorChars(""))));
        strings[3] = fromScrambledChars(toScrambledChars(fromXorChars(toXorChars(""))));
        strings[4] = fromScrambledChars(toScrambledChars(fromXorChars(toXorChars(""))));
        strings[5] = fromScrambledChars(toScrambledChars(fromXorChars(toXorChars(""))));
        strings[6] = fromScrambledChars(toScrambledChars(fromXorChars(toXorChars(""))));
        strings[7] = fromScrambledChars(toScrambledChars(fromXorChars(toXorChars(""))));
        strings[8] = fromScrambledChars(toScrambledChars(fromXorChars(toXorChars(""))));
        strings[9] = fromScrambledChars(toScrambledChars(fromXorChars(toXorChars(""))));
        strings[10] = fromScrambledChars(toScrambledChars(fromXorChars(toXorChars(""))));
        strings[11] = fromScrambledChars(toScrambledChars(fromXorChars(toXorChars(""))));
        strings[12] = fromScrambledChars(toScrambledChars(fromXorChars(toXorChars(""))));
        strings[13] = fromScrambledChars(toScrambledChars(fromXorChars(toXorChars(""))));
        strings[14] = fromScrambledChars(toScrambledChars(fromXorChars(toXorChars(""))));
        strings[15] = fromScrambledChars(toScrambledChars(fromXorChars(toXorChars(""))));
        strings[16] = fromScrambledChars(toScrambledChars(fromXorChars(toXorChars(""))));
        strings[17] = fromScrambledChars(toScrambledChars(fromXorChars(toXorChars(""))));
        strings[18] = fromScrambledChars(toScrambledChars(fromXorChars(toXorChars(""))));
        strings[19] = fromScrambledChars(toScrambledChars(fromXorChars(toXorChars(""))));
        strings[20] = fromScrambledChars(toScrambledChars(fromXorChars(toXorChars(""))));
        strings[21] = fromScrambledChars(toScrambledChars(fromXorChars(toXorChars(""))));
        strings[22] = fromScrambledChars(toScrambledChars(fromXorChars(toXorChars(""))));
        strings[23] = fromScrambledChars(toScrambledChars(fromXorChars(toXorChars(""))));
        strings[24] = fromScrambledChars(toScrambledChars(fromXorChars(toXorChars(""))));
        strings[25] = fromScrambledChars(toScrambledChars(fromXorChars(toXorChars(""))));
        strings[26] = fromScrambledChars(toScrambledChars(fromXorChars(toXorChars(""))));
        strings[27] = fromScrambledChars(toScrambledChars(fromXorChars(toXorChars(""))));
        strings[28] = fromScrambledChars(toScrambledChars(fromXorChars(toXorChars(""))));
        strings[29] = fromScrambledChars(toScrambledChars(fromXorChars(toXorChars(""))));
        strings[30] = fromScrambledChars(toScrambledChars(fromXorChars(toXorChars(""))));
        strings[31] = fromScrambledChars(toScrambledChars(fromXorChars(toXorChars(""))));
        strings[32] = fromScrambledChars(toScrambledChars(fromXorChars(toXorChars(""))));
        strings[33] = fromScrambledChars(toScrambledChars(fromXorChars(toXorChars(""))));
        strings[34] = fromScrambledChars(toScrambledChars(fromXorChars(toXorChars(""))));
        strings[35] = fromScrambledChars(toScrambledChars(fromXorChars(toXorChars(""))));
        strings[36] = fromScrambledChars(toScrambledChars(fromXorChars(toXorChars(""))));
        strings[37] = fromScrambledChars(toScrambledChars(fromXorChars(toXorChars(""))));
        strings[38] = fromScrambledChars(toScrambledChars(fromXorChars(toXorChars(""))));
        strings[39] = fromScrambledChars(toScrambledChars(fromXorChars(toXorChars(""))));
        strings[40] = fromScrambledChars(toScrambledChars(fromXorChars(toXorChars(""))));
        strings[41] = fromScrambledChars(toScrambledChars(fromXorChars(toXorChars(""))));
        strings[42] = fromScrambledChars(toScrambledChars(fromXorChars(toXorChars(""))));
        strings[43] = fromScrambledChars(toScrambledChars(fromXorChars(toXorChars(""))));
        strings[44] = fromScrambledChars(toScrambledChars(fromXorChars(toXorChars(""))));
        strings[45] = fromScrambledChars(toScrambledChars(fromXorChars(toXorChars(""))));
        strings[46] = fromScrambledChars(toScrambledChars(fromXorChars(toXorChars(""))));
        strings[47] = fromScrambledChars(toScrambledChars(fromXorChars(toXorChars(""))));
        strings[48] = fromScrambledChars(toScrambledChars(fromXorChars(toXorChars(""))));
        strings[49] = fromScrambledChars(toScrambledChars(fromXorChars(toXorChars(""))));
        strings[50] = fromScrambledChars(toScrambledChars(fromXorChars(toXorChars(""))));
        strings[51] = fromScrambledChars(toScrambledChars(fromXorChars(toXorChars(""))));
        strings[52] = fromScrambledChars(toScrambledChars(fromXorChars(toXorChars(""))));
        strings[53] = fromScrambledChars(toScrambledChars(fromXorChars(toXorChars(""))));
        strings[54] = fromScrambledChars(toScrambledChars(fromXorChars(toXorChars(""))));
        strings[55] = fromScrambledChars(toScrambledChars(fromXorChars(toXorChars(""))));
        strings[56] = fromScrambledChars(toScrambledChars(fromXorChars(toXorChars(""))));
        strings[57] = fromScrambledChars(toScrambledChars(fromXorChars(toXorChars(""))));
        strings[58] = fromScrambledChars(toScrambledChars(fromXorChars(toXorChars(""))));
        strings[59] = fromScrambledChars(toScrambledChars(fromXorChars(toXorChars(""))));
        strings[60] = fromScrambledChars(toScrambledChars(fromXorChars(toXorChars(""))));
        strings[61] = fromScrambledChars(toScrambledChars(fromXorChars(toXorChars(""))));
        strings[62] = fromScrambledChars(toScrambledChars(fromXorChars(toXorChars(""))));
        strings[63] = fromScrambledChars(toScrambledChars(fromXorChars(toXorChars(""))));
        strings[64] = fromScrambledChars(toScrambledChars(fromXorChars(toXorChars(""))));
        strings[65] = fromScrambledChars(toScrambledChars(fromXorChars(toXorChars(""))));
        strings[66] = fromScrambledChars(toScrambledChars(fromXorChars(toXorChars(""))));
        strings[67] = fromScrambledChars(toScrambledChars(fromXorChars(toXorChars(""))));
        try {
            // Entry 67 holds the mechanism OID text compared against each GSS token's mechanism.
            MECH_TYPE_KRB5 = new Oid(strings[67]);
        } catch (Exception e) {
            // A failure is only logged, so class loading still succeeds with MECH_TYPE_KRB5 left
            // null.
            new Debug().out(Debug.OPTS_CAT_CREDENTIAL, fromScrambledChars(toScrambledChars(fromXorChars(toXorChars("")))) + e);
        }
    }

    /**
     * Copies configuration out of an untyped map, casting each entry, so a value of the wrong type
     * throws ClassCastException. The token fields are read in precedence order, and invoke uses
     * the first non-null one: raw Base64 bytes, then binary bytes, then a Base64 string.
     */
    @SuppressWarnings("rawtypes")
    public void init(Map map) throws Exception {
        this.keyTabPath = (String) map.get(strings[66]);
        this.subject = (Subject) map.get(strings[65]);
        this.charsetName = (String) map.get(strings[64]);
        this.rawToken = (byte[]) map.get(strings[63]);
        this.tokenBytes = null;
        // tokenBytes is looked up only when no raw token is given, so a raw token shadows it.
        if (this.rawToken == null) {
            this.tokenBytes = (byte[]) map.get(strings[62]);
        }
        this.base64Token = null;
        // The Base64 string is looked up only when tokenBytes ended up null.
        if (this.tokenBytes == null) {
            this.base64Token = (String) map.get(strings[61]);
        }
        // At least one token form is required; init fails here rather than letting invoke hit a
        // null token.
        if (this.rawToken == null && this.tokenBytes == null && this.base64Token == null) {
            throw new RuntimeException(strings[60]);
        }
        // These login settings are optional and are used by invoke only when no subject was
        // supplied.
        this.principalName = (String) map.get(strings[59]);
        this.password = (String) map.get(strings[58]);
        this.principalRealm = (String) map.get(strings[57]);
        this.loginContextName = (String) map.get(strings[56]);
    }

    /**
     * Requires init to have run. On success it fills the given map through populateContext; any
     * failure after credential selection is wrapped in a RuntimeException, and the map is then
     * left untouched.
     */
    public void invoke(Map<String, Object> map) throws Exception {
        // The output map is checked before any work, so a null map fails without attempting login.
        if (map == null) {
            throw new RuntimeException(strings[29]);
        }
        String kerberosPrincipal = null;
        // A principal string exists only when both name and realm are set; without it no login is
        // attempted.
        if (this.principalName != null && this.principalRealm != null) {
            kerberosPrincipal = this.principalName + "" + this.principalRealm;
        }
        // A JAAS login runs only if there is no subject yet and the context name, principal and
        // password are all present. A failed login is not fatal: subject credentials are turned
        // off and the keytab or default source is used instead.
        if (this.subject == null && this.loginContextName != null && kerberosPrincipal != null && this.password != null) {
            this.debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[34] + kerberosPrincipal);
            try {
                LoginContext loginCtx = new LoginContext(this.loginContextName, new LoginCallbackHandler(this, kerberosPrincipal, this.password.toCharArray()));
                loginCtx.login();
                this.subject = loginCtx.getSubject();
                this.setUseSubjectCreds(true);
            } catch (Exception exc) {
                this.debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[37] + kerberosPrincipal);
                this.setUseSubjectCreds(false);
            }
        } else if (this.subject != null) {
            this.debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[40]);
            this.setUseSubjectCreds(true);
        }
        try {
            byte[] token = null;
            // The token source follows the same precedence as init: raw bytes, then binary bytes,
            // then the Base64 string.
            if (this.rawToken != null) {
                this.debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[43]);
                String sToken = null;
                if (this.charsetName != null) {
                    sToken = new String(this.rawToken, this.charsetName);
                } else {
                    sToken = new String(this.rawToken, strings[19]);
                }
                BASE64Decoder decoder = new BASE64Decoder();
                token = decoder.decodeBuffer(sToken);
            } else if (this.tokenBytes != null) {
                this.debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[22]);
                token = this.tokenBytes;
            } else if (this.base64Token != null) {
                this.debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[25]);
                BASE64Decoder decoder = new BASE64Decoder();
                token = decoder.decodeBuffer(this.base64Token);
            }
            HexDumpEncoder hexDump = new HexDumpEncoder();
            this.debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[28] + hexDump.encodeBuffer(token));
            APReq apReq = null;
            // The first byte decides the parse path: a bare AP-REQ is parsed directly, anything
            // else must be a GSS wrapper.
            if (token[0] == 110) { // AP-REQ application tag
                this.debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[31]);
                apReq = new APReq(token);
            } else {
                if (token[0] != 96) { // APPLICATION-0
                    throw new RuntimeException(strings[18]);
                }
                this.debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[33]);
                // Recorded before the header is validated, so the flag is set even if the wrapper
                // is then rejected.
                this.usedGssToken = true;
                ByteArrayInputStream inStream = new ByteArrayInputStream(token);
                // TokenHeader consumes the outer header from the stream, leaving it positioned at
                // the mechanism token whose length it reports.
                TokenHeader tokenHeader = new TokenHeader(inStream);
                Oid mechOid = tokenHeader.getMechanism();
                this.debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[36] + mechOid.toString());
                // Only the Kerberos mechanism is accepted; any other OID raises BAD_MECH with both
                // OIDs in the message.
                if (!mechOid.equals(MECH_TYPE_KRB5)) {
                    I18NException.throwGSSException(GSSException.BAD_MECH, 0, strings[39], new String[]{mechOid.toString(), MECH_TYPE_KRB5.toString()});
                }
                int msgSize = tokenHeader.getMechTokenLen();
                // readFully checks the declared length against the bytes left in the stream before
                // reading.
                byte[] msgToken = this.readFully(inStream, msgSize);
                // The mechanism token is split into a two-byte TOK-ID and the AP-REQ; a token
                // shorter than two bytes makes the copy throw, which the outer catch wraps.
                byte[] idBytes = new byte[2];
                System.arraycopy(msgToken, 0, idBytes, 0, 2);
                byte[] krbToken = new byte[msgToken.length - 2];
                System.arraycopy(msgToken, 2, krbToken, 0, krbToken.length);
                if (!Arrays.equals(idBytes, krbTokenId)) {
                    throw new RuntimeException(strings[42]);
                }
                apReq = new APReq(krbToken);
            }
            // The ticket's realm and server name determine which service credentials are looked up
            // below.
            Ticket serviceTicket = apReq.getTicket();
            APOptions options = apReq.getOptions();
            EncryptedData encPart = serviceTicket.getEncryptedPart();
            this.realm = serviceTicket.getRealm().toString();
            this.debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[21] + this.realm);
            this.serverName = serviceTicket.getServer().getNameString();
            this.debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[24] + this.serverName);
            String serviceName = this.serverName + "" + this.realm;
            // Errors while reading subject credentials are printed and swallowed so that the
            // keytab or default lookup can still run.
            try {
                if (this.isUseSubjectCreds()) {
                    this.credentials = this.loadServiceCredentials(serviceName);
                    if (this.credentials != null) {
                        this.debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[27] + serviceName);
                    }
                }
            } catch (Exception exc) {
                exc.printStackTrace();
                this.debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[30]);
                this.credentials = null;
            }
            // Fallback order: the configured keytab if any, otherwise getServiceCreds with a null
            // file.
            if (this.credentials == null && this.keyTabPath != null) {
                this.debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[32]);
                this.credentials = Credentials.getServiceCreds(serviceName, new File(this.keyTabPath));
            } else if (this.credentials == null) {
                this.debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[35]);
                this.credentials = Credentials.getServiceCreds(serviceName, null);
            }
            // The service key must match the ticket's encryption type, since the ticket's
            // encrypted part is decrypted with it.
            this.serviceKey = this.credentials.getServiceKey(encPart.getEType());
            byte[] ticketBytes = null;
            // For DES, AES128 and AES256 the decrypted bytes go through reset(..., true) before
            // parsing. Every other type uses the raw decrypt output and retries with
            // keyUsageFallback when the first attempt throws KrbException.
            if (encPart.isDesEncType()) {
                ticketBytes = encPart.reset(encPart.decrypt(this.serviceKey, keyUsageTicket), true);
            } else if (encPart.isAES128EncType()) {
                ticketBytes = encPart.reset(encPart.decrypt(this.serviceKey, keyUsageTicket), true);
            } else if (encPart.isAES256EncType()) {
                ticketBytes = encPart.reset(encPart.decrypt(this.serviceKey, keyUsageTicket), true);
            } else {
                try {
                    ticketBytes = encPart.decrypt(this.serviceKey, keyUsageTicket);
                } catch (KrbException ke) {
                    ticketBytes = encPart.decrypt(this.serviceKey, keyUsageFallback);
                }
            }
            // The session key normally comes from the decrypted ticket.
            EncTicketPart encTicket = new EncTicketPart(ticketBytes);
            this.sessionKey = encTicket.getEncryptionKey();
            // When AP option bit 1 is set, the session key is taken from the loaded credentials
            // instead of the ticket.
            if (options.get(1)) {
                this.sessionKey = this.credentials.getSessionKey();
            }
            this.debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[38] + this.sessionKey.getEType());
            EncryptedData encAuthenticator = apReq.getEncryptedAuthenticator();
            this.subKey = null;
            byte[] authBytes = null;
            // The authenticator's handling is chosen by the session key's encryption type, with
            // the same reset rule as the ticket but no fallback key usage.
            if (EncryptedData.isDesEncType(this.sessionKey.getEType())) {
                authBytes = encAuthenticator.reset(encAuthenticator.decrypt(this.sessionKey, keyUsageAuthenticator), true);
            } else if (EncryptedData.isAES128EncType(this.sessionKey.getEType())) {
                authBytes = encAuthenticator.reset(encAuthenticator.decrypt(this.sessionKey, keyUsageAuthenticator), true);
            } else if (EncryptedData.isAES256EncType(this.sessionKey.getEType())) {
                authBytes = encAuthenticator.reset(encAuthenticator.decrypt(this.sessionKey, keyUsageAuthenticator), true);
            } else {
                authBytes = encAuthenticator.decrypt(this.sessionKey, keyUsageAuthenticator);
            }
            // The subkey is captured before validation, but validateAuthenticator throws on any
            // failed check, so a rejected authenticator never reaches the output map.
            this.authenticator = new Authenticator(authBytes);
            this.subKey = this.authenticator.getSubKey();
            this.validateAuthenticator(this.authenticator, encTicket);
            // Checksum layout read here: 4-byte little-endian length (must be 16), 16 bytes copied
            // into flags, 4 bytes into genBytes. For a 24-byte checksum parsing ends there. For 40
            // bytes, two bytes are skipped, bytes 26-27 (say 0C 00) give extraLth 12, 40 - 24 - 4
            // = 12 matches, and bytes 28-39 become checksumExtra.
            if (this.authenticator.getChecksum() != null && this.authenticator.getChecksum().getType() == CKSUMTYPE_KRB) {
                try {
                    int lth;
                    byte[] genBytes;
                    int i = 0;
                    byte[] flags = null;
                    byte[] cksum = this.authenticator.getChecksum().getBytes();
                    // Bytes 0-3 are read little-endian, so 10 00 00 00 yields 16 and passes; any
                    // other value aborts with both numbers in the message.
                    if ((lth = KerberosTokenConsumer.readIntLE4(cksum)) != CB_SIZE) {
                        throw new RuntimeException(strings[41] + lth + strings[17] + CB_SIZE);
                    }
                    i+=4;
                    flags = new byte[lth];
                    System.arraycopy(cksum, i, flags, 0, flags.length);
                    i+=lth;
                    genBytes = new byte[4];
                    System.arraycopy(cksum, i, genBytes, 0, genBytes.length);
                    i+=4;
                    // Anything beyond the 24 fixed bytes must hold at least two skipped bytes and
                    // a two-byte length.
                    if (cksum.length != CKSUM_SIZE_MIN) { // Easy bail when there is no extra data.

                        if (cksum.length < 28) { // Sanity check
                            throw new RuntimeException(strings[20]);
                        }
                        i+=2;
                        byte[] cbytes = new byte[2];
                        System.arraycopy(cksum, i, cbytes, 0, cbytes.length);
                        int extraLth = readIntLE(cbytes, cbytes.length);
                        i+=2;
                        // The declared length must account for every remaining byte exactly; a
                        // mismatch in either direction is rejected.
                        if (extraLth != cksum.length - CKSUM_SIZE_MIN - 4) {
                            throw new RuntimeException(strings[23]);
                        }
                        this.checksumExtra = new byte[extraLth];
                        System.arraycopy(cksum, i, this.checksumExtra, 0, this.checksumExtra.length);
                    }
                } catch (Exception exc) {
                    throw exc;
                }
            }
            // The key bytes are captured last, after all validation has passed.
            this.sessionKeyBytes = this.sessionKey.getBytes();
            this.subKeyBytes = null;
            if (this.subKey != null) {
                this.subKeyBytes = this.subKey.getBytes();
                this.debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[26] + this.subKey.getEType());
            }
        } catch (Exception exc) {
            exc.printStackTrace();
            throw new RuntimeException(exc);
        }
        // Runs only after the whole try block succeeds.
        this.populateContext(map);
    }

    /**
     * Writes the results into the caller's map under keys from the table, pairing most values with
     * an entry that holds the value's class name. Entries are added only for values that exist,
     * apart from the GSS indicator, which is always written.
     */
    private void populateContext(Map<String, Object> map) {
        Integer valueObject;
        // The indicator is written as Integer 1 for a GSS-wrapped token and 0 for a bare AP-REQ.
        if (this.isGssToken()) {
            valueObject = new Integer(1);
            map.put(strings[6], valueObject);
            map.put(strings[5], new String(valueObject.getClass().getName()));
        } else {
            valueObject = new Integer(0);
            map.put(strings[6], valueObject);
            map.put(strings[5], new String(valueObject.getClass().getName()));
        }
        if (this.sessionKeyBytes != null) {
            map.put(strings[4], this.sessionKeyBytes);
            map.put(strings[3], new String(this.sessionKeyBytes.getClass().getName()));
        }
        if (this.subKeyBytes != null) {
            map.put(strings[2], this.subKeyBytes);
            map.put(strings[16], new String(this.subKeyBytes.getClass().getName()));
        }
        // The extra checksum data gets no class-name entry, unlike the other values.
        if (this.checksumExtra != null) {
            map.put(strings[15], this.checksumExtra);
        }
        // The service key is published only if buildKerberosKey succeeds; otherwise both of its
        // entries are omitted.
        KerberosKey kerberosKey = this.buildKerberosKey();
        if (kerberosKey != null) {
            map.put(strings[14], kerberosKey);
            map.put(strings[13], new String(kerberosKey.getClass().getName()));
        }
        // The encryption type is published as an Integer, alongside the key bytes written above.
        if (this.sessionKey != null) {
            Integer keyType = new Integer(this.getSessionKeyType());
            map.put(strings[12], keyType);
            map.put(strings[11], new String(keyType.getClass().getName()));
        }
        if (this.subKey != null) {
            Integer subKeyType = new Integer(this.getSubKeyType());
            map.put(strings[10], subKeyType);
            map.put(strings[9], new String(subKeyType.getClass().getName()));
        }
        // The subject is published whether it was supplied by init or obtained by the login in
        // invoke.
        if (this.subject != null) {
            map.put(strings[8], this.subject);
            map.put(strings[7], new String(this.subject.getClass().getName()));
        }
    }

    /**
     * A value set before invoke is kept only when invoke neither logs in nor finds a subject; both
     * of those branches overwrite it.
     */
    public void setUseSubjectCreds(boolean useSubjectCreds) {
        this.useSubjectCreds = useSubjectCreds;
    }

    private boolean isUseSubjectCreds() {
        return this.useSubjectCreds;
    }

    private boolean isGssToken() {
        return this.usedGssToken;
    }

    /**
     * Reads the first four bytes as an unsigned little-endian int by walking from index 3 down to
     * 0, so {0x10, 0, 0, 0} gives 16. The array must have at least four bytes.
     */
    static int readIntLE4(byte[] buf) {
        int i = 4;
        int out = 0;
        while (--i >= 0) {
            out = out << 8 | buf[i] & 255;
        }
        return out;
    }

    /**
     * Little-endian read of up to four bytes: longer lengths are clamped to 4 and negative lengths
     * return 0, so {0x0C, 0x00} with length 2 gives 12 and length 0 gives 0.
     */
    static int readIntLE(byte[] buf, int dataLth) {
        int i = dataLth;
        if (i > 4) {
            i = 4;
        } else if (i < 0) {
            return 0;
        }
        int out = 0;
        while (--i >= 0) {
            out = out << 8 | buf[i] & 255;
        }
        return out;
    }

    /**
     * Wraps the service key for the caller with the principal built from serverName and realm. It
     * returns null when there is no service key or construction throws, and a missing key version
     * becomes 0.
     */
    private KerberosKey buildKerberosKey() {
        KerberosKey key = null;
        try {
            if (this.serviceKey != null) {
                Integer kvno = this.serviceKey.getKeyVersionNumber();
                key = new KerberosKey(new KerberosPrincipal(this.serverName + "" + this.realm), this.serviceKey.getBytes(), this.serviceKey.getEType(), kvno == null ? 0 : kvno.intValue());
            }
        } catch (Exception exc) {
            exc.printStackTrace();
            return null;
        }
        return key;
    }

    /**
     * Reports 0 when no session key was set.
     */
    private int getSessionKeyType() {
        return this.sessionKey != null ? this.sessionKey.getEType() : 0;
    }

    /**
     * Reports 0 when the authenticator had no subkey.
     */
    private int getSubKeyType() {
        return this.subKey != null ? this.subKey.getEType() : 0;
    }

    /**
     * Checks, in order: the client names match, the authenticator time is within clock skew, the
     * ticket has started and has not expired, ticket flag bit 7 is clear, and the authenticator
     * was not seen before. Each failure raises a GSSException with its Kerberos error code.
     */
    private void validateAuthenticator(Authenticator authenticator, EncTicketPart encTicket) throws GSSException {
        KerberosTime authTime;
        KerberosTime now;
        KerberosTime authenticatorTime = authenticator.getTime();
        PrincipalName authenticatorClient = authenticator.getClient();
        PrincipalName ticketClient = encTicket.getClient();
        try {
            // Microseconds are merged into the time before the skew and replay checks, so both
            // compare at full precision.
            authenticatorTime.setMicroSeconds(authenticator.getMicroSeconds());
            // Missing realms are filled in from the authenticator and the ticket so that the
            // principal comparison below covers name and realm.
            if (authenticatorClient.getRealm() == null) {
                authenticatorClient.setRealm(authenticator.getRealm());
            }
            if (ticketClient.getRealm() == null) {
                ticketClient.setRealm(encTicket.getClientRealm());
            }
        } catch (KrbException ke) {
            I18NException.throwGSSException(GSSException.FAILURE, ke.returnCode(), strings[48], new String[]{ke.toString()});
        } catch (Exception exc) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, strings[54], new String[]{exc.toString()});
        }
        // A client mismatch raises BAD_MATCH, naming both clients when the ticket client has a
        // printable form.
        if (!authenticatorClient.equals(ticketClient)) {
            String stringClient = null;
            if (ticketClient != null) {
                stringClient = ticketClient.toString();
            }
            if (stringClient != null) {
                I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, KrbErrorCode.KRB_AP_ERR_BADMATCH.getValue(), strings[52], new String[]{authenticatorClient.toString(), stringClient});
            } else {
                I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, KrbErrorCode.KRB_AP_ERR_BADMATCH.getValue(), strings[50], new String[]{authenticatorClient.toString()});
            }
        }
        if (!authenticatorTime.inClockSkew()) {
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, KrbErrorCode.KRB_AP_ERR_SKEW.getValue(), strings[49], new Date[]{authenticatorTime.toDate()});
        }
        // The ticket's start time is checked when present; otherwise its auth time is used.
        authTime = encTicket.getStartTime();
        if (authTime == null) {
            authTime = encTicket.getAuthTime();
        }
        // The current time is taken once, so the not-yet-valid and expiry checks use the same
        // instant.
        now = new KerberosTime(true);
        // A start time ahead of now by more than the skew means the ticket is not yet valid.
        if (authTime.greaterThanWRTClockSkew(now)) {
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, KrbErrorCode.KRB_AP_ERR_TKT_NYV.getValue(), strings[55], new Date[]{authTime.toDate(), now.toDate()});
        }
        // Now past the end time by more than the skew means the ticket has expired.
        if (now.greaterThanWRTClockSkew(encTicket.getEndTime())) {
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, KrbErrorCode.KRB_AP_ERR_TKT_EXPIRED.getValue(), strings[53], new Date[]{now.toDate(), encTicket.getEndTime().toDate()});
        }
        TicketFlags flags = encTicket.getTicketFlags();
        // A ticket with flag bit 7 set is rejected with the not-yet-valid error code.
        if (flags != null && flags.get(7)) {
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, KrbErrorCode.KRB_AP_ERR_TKT_NYV.getValue(), strings[51]);
        }
        // The whole prune-and-insert step runs under the map's lock so that two threads cannot
        // both accept the same authenticator.
        synchronized (replayCache) {
            // Entries whose time has left the clock skew are dropped first; an authenticator that
            // old would already fail the skew check above.
            replayCache.values().removeIf(seen -> !seen.inClockSkew());
            // putIfAbsent returns the earlier time when the same client, service, realm, time and
            // microseconds were already accepted, which raises DUPLICATE_TOKEN.
            if (replayCache.putIfAbsent(Arrays.asList(authenticatorClient.toString(), this.serverName, this.realm, authenticatorTime.toDate(), authenticator.getMicroSeconds()), authenticatorTime) != null) {
                I18NException.throwGSSException(GSSException.DUPLICATE_TOKEN, KrbErrorCode.KRB_AP_ERR_REPEAT.getValue(), "authenticator.replay", new Object[]{authenticatorClient.toString(), authenticatorTime.toDate()});
            }
        }
    }

    /**
     * Reads exactly msgSize bytes or raises DEFECTIVE_TOKEN; a negative size, or one larger than
     * available(), is rejected before any allocation.
     */
    private byte[] readFully(InputStream inStream, int msgSize) throws GSSException {
        int available = 0;
        try {
            available = inStream.available();
        } catch (Exception exc) {
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, strings[0], new String[]{exc.toString()});
        }
        if (msgSize < 0 || msgSize > available) {
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, strings[1], new Integer[]{new Integer(msgSize), new Integer(available)});
        }
        byte[] msgToken = new byte[msgSize];
        int msgLth = 0;
        try {
            // A single read call is made, and a short read is treated as a defective token rather
            // than retried.
            msgLth = inStream.read(msgToken, 0, msgSize);
        } catch (Exception exc) {
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, strings[0], new String[]{exc.toString()});
        }
        if (msgLth != msgSize) {
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, strings[1], new Integer[]{new Integer(msgSize), new Integer(msgLth)});
        }
        return msgToken;
    }

    /**
     * Builds service credentials from the subject through two privileged helper actions, one
     * returning the service keys and one the service ticket. With a ticket it builds full
     * credentials and attaches any keys; with keys alone it uses the first key's principal. With
     * neither it raises NO_CRED for the service name.
     */
    private Credentials loadServiceCredentials(String serviceName) throws GSSException {
        Credentials creds = null;
        KerberosKey[] keys = null;
        EncryptionKey[] ekeys = null;
        try {
            // A GSSException raised inside the action arrives wrapped in PrivilegedActionException
            // and is unwrapped and rethrown here.
            keys = AccessController.doPrivileged(new ServiceKeysAction(this, serviceName));
        } catch (PrivilegedActionException pae) {
            throw (GSSException)pae.getException();
        }
        KerberosTicket serviceCreds = null;
        try {
            serviceCreds = AccessController.doPrivileged(new ServiceTicketAction(this, serviceName));
        } catch (PrivilegedActionException pae) {
            throw (GSSException)pae.getException();
        }
        if (serviceCreds != null) {
            if (keys != null) {
                // Each KerberosKey is copied into an EncryptionKey carrying its key type and
                // version number.
                ekeys = new EncryptionKey[keys.length];
                for (int ix = 0; ix < keys.length; ++ix) {
                    ekeys[ix] = new EncryptionKey(keys[ix].getEncoded(), keys[ix].getKeyType(), new Integer(keys[ix].getVersionNumber()));
                }
            }
            try {
                creds = new Credentials(serviceCreds.getEncoded(), serviceCreds.getClient().getName(), serviceCreds.getServer().getName(), serviceCreds.getSessionKey().getEncoded(), serviceCreds.getSessionKeyType(), serviceCreds.getFlags(), serviceCreds.getAuthTime(), serviceCreds.getStartTime(), serviceCreds.getEndTime(), serviceCreds.getRenewTill(), serviceCreds.getClientAddresses());
            } catch (KrbException krbE) {
                I18NException.throwGSSException(GSSException.NO_CRED, 0, strings[47], new String[]{krbE.toString()});
            } catch (Exception exc) {
                I18NException.throwGSSException(GSSException.NO_CRED, 0, strings[46], new String[]{exc.toString()});
            }
            // Keys are attached only when the credentials were built and keys exist.
            if (creds != null && ekeys != null) {
                try {
                    creds.setServiceKeys(ekeys);
                } catch (Exception exc) {
                    I18NException.throwGSSException(GSSException.FAILURE, 0, strings[45], new String[]{exc.toString()});
                }
            }
        } else if (keys != null) {
            ekeys = new EncryptionKey[keys.length];
            for (int ix = 0; ix < keys.length; ++ix) {
                ekeys[ix] = new EncryptionKey(keys[ix].getEncoded(), keys[ix].getKeyType(), new Integer(keys[ix].getVersionNumber()));
            }
            try {
                creds = new Credentials(keys[0].getPrincipal().getName(), ekeys);
            } catch (KrbException krbE) {
                I18NException.throwGSSException(GSSException.NO_CRED, 0, strings[47], new String[]{krbE.toString()});
            }
        }
        // Reached with null creds when neither a ticket nor keys were found.
        if (creds == null) {
            I18NException.throwGSSException(GSSException.NO_CRED, 0, strings[44], new String[]{serviceName});
        }
        return creds;
    }

    // Accessors used by the helper classes of this package.
    static Subject subjectOf(KerberosTokenConsumer consumer) {
        // Gives the helper classes read access to the current subject.
        return consumer.subject;
    }

    static boolean useSubjectCredsOf(KerberosTokenConsumer consumer) {
        return consumer.useSubjectCreds;
    }

    static Subject setSubjectOf(KerberosTokenConsumer consumer, Subject subject) {
        // Returns the subject it stores so a caller can assign and use it in one expression.
        consumer.subject = subject;
        return subject;
    }

    static Debug debugOf(KerberosTokenConsumer consumer) {
        // Lets the helper classes log through this instance's Debug.
        return consumer.debug;
    }

    /**
     * Strings whose length is not exactly one are returned unchanged; a single character is XORed
     * with one fixed value.
     */
    private static char[] toScrambledChars(String s) {
        char[] cs = s.toCharArray();
        if (cs.length != 1) return cs;
        int n = 0;
        cs[n] = (char)(cs[n] ^ 52);
        return cs;
    }

    /**
     * XORs each character in place with one of five values chosen by its position modulo 5, then
     * interns the result.
     */
    private static String fromScrambledChars(char[] cs) {
        int n = 0;
        while (n < cs.length) {
            cs[n] = (char)(cs[n] ^ (n % 5 != 0 ? (n % 5 != 1 ? (n % 5 != 2 ? (n % 5 != 3 ? 52 : 40) : 124) : 1) : 107));
            ++n;
        }
        return new String(cs).intern();
    }

    /**
     * Same single-character rule as toScrambledChars, with a different XOR value.
     */
    private static char[] toXorChars(String s) {
        char[] cs = s.toCharArray();
        if (cs.length != 1) return cs;
        int n = 0;
        cs[n] = (char)(cs[n] ^ 2);
        return cs;
    }

    /**
     * Applies a five-value positional XOR like fromScrambledChars, with its own values; its output
     * feeds toScrambledChars when the table is built.
     */
    private static String fromXorChars(char[] cs) {
        int n = 0;
        while (n < cs.length) {
            cs[n] = (char)(cs[n] ^ (n % 5 != 0 ? (n % 5 != 1 ? (n % 5 != 2 ? (n % 5 != 3 ? 2 : 118) : 65) : 15) : 116));
            ++n;
        }
        return new String(cs).intern();
    }
}
