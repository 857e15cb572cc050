/*
 * Starts one Kerby KDC for the whole class, creates a service with a keytab and a client with a
 * password, and has the client build one initial context token that the tests read. The tests then
 * parse the token's header, decrypt the ticket with the keytab key and the authenticator with the
 * ticket's session key, fetch service keys through a Subject, and check the time and trimming
 * rules on plain numbers.
 */
package com.ibm.security.krb5;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.security.jgss.TokenHeader;
import com.ibm.security.krb5.internal.APOptions;
import com.ibm.security.krb5.internal.APReq;
import com.ibm.security.krb5.internal.Authenticator;
import com.ibm.security.krb5.internal.EncTicketPart;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.Ticket;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.util.Arrays;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KeyTab;

import org.apache.kerby.kerberos.kerb.client.JaasKrbUtil;
import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.apache.kerby.util.NetworkUtil;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.Oid;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Walks a real GSS-wrapped AP-REQ, made by the JDK's initiator against an in-process KDC on
 * loopback, through the parts in the order that KerberosTokenConsumer.invoke uses them.
 */
class KerberosTokenPartsTest {
    private static final String REALM = "EXAMPLE.COM";
    private static final String SERVICE = "HTTP/localhost@" + REALM;

    @TempDir
    static File dir;
    private static SimpleKdcServer kdc;
    private static File keytab;
    private static byte[] token;

    @BeforeAll
    static void makeToken() throws Exception {
        kdc = new SimpleKdcServer();
        kdc.setWorkDir(dir);
        kdc.setKdcHost("localhost");
        kdc.setKdcRealm(REALM);
        // TCP only, on a free port, so the tests avoid UDP and port clashes.
        kdc.setAllowUdp(false);
        kdc.setKdcTcpPort(NetworkUtil.getServerPort());
        kdc.init();
        kdc.start();
        // Points the JDK's Kerberos at the krb5.conf in the work dir; it must be set before the
        // client logs in, so that the initiator finds this KDC.
        System.setProperty("java.security.krb5.conf", new File(dir, "krb5.conf").getPath());
        kdc.createPrincipal(SERVICE);
        keytab = new File(dir, "service.keytab");
        // The service has no password here; its keys reach the tests only through this keytab.
        kdc.exportPrincipal(SERVICE, keytab);
        kdc.createPrincipal("client@" + REALM, "secret");
        Subject client = JaasKrbUtil.loginUsingPassword("client@" + REALM, "secret");
        // Runs as the logged-in client, so the JDK's initiator finds its credentials in the
        // Subject.
        token = Subject.doAs(client, (PrivilegedExceptionAction<byte[]>) () -> {
            GSSManager manager = GSSManager.getInstance();
            GSSContext context = manager.createContext(manager.createName(SERVICE, null),
                    new Oid("1.2.840.113554.1.2.2"), null, GSSContext.DEFAULT_LIFETIME);
            // An empty input makes initSecContext return the first token, the GSS-wrapped AP-REQ
            // that all tests share.
            return context.initSecContext(new byte[0], 0, 0);
        });
    }

    @AfterAll
    static void stopKdc() throws Exception {
        kdc.stop();
    }

    @Test
    void tokenHeaderGivesTheKerberosMechanismAndRefusesACutHeader() throws Exception {
        ByteArrayInputStream in = new ByteArrayInputStream(token);
        TokenHeader header = new TokenHeader(in);
        assertEquals(new Oid("1.2.840.113554.1.2.2"), header.getMechanism());
        // After the header, the stream holds exactly the mechanism token, so the remaining bytes
        // match its length.
        assertEquals(in.available(), header.getMechTokenLen());

        // Three bytes end inside the header, and 0x6e is not the 0x60 tag; both give a
        // GSSException.
        assertThrows(GSSException.class, () -> new TokenHeader(new ByteArrayInputStream(Arrays.copyOf(token, 3))));
        assertThrows(GSSException.class, () -> new TokenHeader(new ByteArrayInputStream(new byte[] {0x6e, 0})));
    }

    @Test
    void ticketAndAuthenticatorDecryptWithTheKeytabKey() throws Exception {
        ByteArrayInputStream in = new ByteArrayInputStream(token);
        int length = new TokenHeader(in).getMechTokenLen();
        byte[] inner = in.readAllBytes();
        // The inner token starts with a two-byte token ID, so the AP-REQ runs from byte 2 up to
        // the mechanism token length.
        APReq apReq = new APReq(Arrays.copyOfRange(inner, 2, length));
        APOptions options = apReq.getOptions();
        assertFalse(options.get(1));
        assertTrue(options.get(2)); // the JDK asks for mutual authentication by default

        Ticket ticket = apReq.getTicket();
        assertEquals(REALM, ticket.getRealm());
        assertEquals("HTTP/localhost", ticket.getServer().getNameString());
        EncryptedData encPart = ticket.getEncryptedPart();
        // The keytab key is picked by the ticket's etype; without such a key, getServiceKey would
        // return null.
        EncryptionKey serviceKey = Credentials.getServiceCreds(SERVICE, keytab).getServiceKey(encPart.getEType());
        assertEquals(encPart.getEType(), serviceKey.getEType());
        // Decrypts with the service key under the ticket's usage number, then trims the padding
        // before DER decoding.
        EncTicketPart encTicket = new EncTicketPart(encPart.reset(encPart.decrypt(serviceKey, 2), true));
        PrincipalName ticketClient = encTicket.getClient();
        // The client name has no realm until it is set from the ticket's client realm.
        ticketClient.setRealm(encTicket.getClientRealm());
        assertEquals("client@" + REALM, ticketClient.toString());
        // Bit 7, the invalid flag, must be clear.
        assertFalse(encTicket.getTicketFlags().get(7));
        EncryptionKey sessionKey = encTicket.getEncryptionKey();

        EncryptedData encAuthenticator = apReq.getEncryptedAuthenticator();
        Authenticator authenticator = new Authenticator(
                encAuthenticator.reset(encAuthenticator.decrypt(sessionKey, 11), true));
        PrincipalName authenticatorClient = authenticator.getClient();
        authenticatorClient.setRealm(authenticator.getRealm());
        assertEquals(ticketClient, authenticatorClient);
        KerberosTime time = authenticator.getTime();
        // Adds the microseconds before the skew check.
        time.setMicroSeconds(authenticator.getMicroSeconds());
        assertTrue(time.inClockSkew());
        assertNotNull(authenticator.getSubKey());
        // The checksum's type is read raw by Authenticator; its value is checked for size and for
        // its leading little-endian int.
        assertEquals(KerberosTokenConsumer.CKSUMTYPE_KRB, authenticator.getChecksum().getType());
        assertEquals(24, authenticator.getChecksum().getBytes().length);
        assertEquals(16, KerberosTokenConsumer.readIntLE4(authenticator.getChecksum().getBytes()));

        // The wrong key, or the right key with the wrong usage, fails Kerby's integrity check and
        // comes back as KrbException.
        assertThrows(KrbException.class, () -> encAuthenticator.decrypt(serviceKey, 11));
        assertThrows(KrbException.class, () -> encPart.decrypt(serviceKey, 11));
    }

    @Test
    void serviceKeysComeFromAKeyTabInTheCallersSubject() throws Exception {
        Subject service = new Subject();
        service.getPrivateCredentials().add(KeyTab.getInstance(keytab));
        KerberosTokenConsumer consumer = new KerberosTokenConsumer();
        // Without this, subjectOf returns null and the action finds no keys.
        consumer.setUseSubjectCreds(true);
        KerberosKey[] keys = Subject.doAs(service, (PrivilegedExceptionAction<KerberosKey[]>) () ->
                AccessController.doPrivileged(new ServiceKeysAction(consumer, SERVICE)));
        assertEquals(SERVICE, keys[0].getPrincipal().getName());
        assertSame(service, KerberosTokenConsumer.subjectOf(consumer));
        // Built outside doAs, this action still uses the stored Subject, which holds a KeyTab but
        // no ticket, so it finds nothing.
        assertNull(AccessController.doPrivileged(new ServiceTicketAction(consumer, SERVICE)));
    }

    @Test
    void kerberosTimeKeepsTheFiveMinuteSkew() {
        long now = System.currentTimeMillis();
        // Four minutes back is within the five-minute skew; six minutes either way is outside it.
        assertTrue(new KerberosTime(now - 4 * 60_000).inClockSkew());
        assertFalse(new KerberosTime(now + 6 * 60_000).inClockSkew());
        assertFalse(new KerberosTime(now - 6 * 60_000).inClockSkew());
        KerberosTime later = new KerberosTime(now + 6 * 60_000);
        // The comparison is one-sided: six minutes ahead counts, four minutes ahead does not, and
        // an earlier time never does.
        assertTrue(later.greaterThanWRTClockSkew(new KerberosTime(now)));
        assertFalse(new KerberosTime(now + 4 * 60_000).greaterThanWRTClockSkew(new KerberosTime(now)));
        assertFalse(new KerberosTime(now).greaterThanWRTClockSkew(later));
    }

    @Test
    void resetCutsThePaddingAfterTheDerValue() {
        // reset does not touch the wrapped data, so null is enough here.
        EncryptedData data = new EncryptedData(null);
        byte[] shortForm = {0x30, 2, 1, 2, 0, 0, 0};
        // Tag 0x30 with short length 2: a header of 2 plus 2 value bytes keeps 4 of the 7.
        assertArrayEquals(Arrays.copyOf(shortForm, 4), data.reset(shortForm, true));
        byte[] longForm = new byte[3 + 200 + 5];
        longForm[0] = 0x63;
        longForm[1] = (byte) 0x81;
        longForm[2] = (byte) 200;
        // Long form 0x81 200: a header of 3 plus 200 keeps 203 and drops the 5 trailing bytes.
        assertEquals(203, data.reset(longForm, true).length);
    }
}
