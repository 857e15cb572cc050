/*
 * Checks, without a KDC, how the consumer refuses bad input and how its login callback handler
 * answers: init needs a map holding a token, invoke needs a non-null argument, and the handler
 * answers only name and password callbacks.
 */
package com.ibm.security.krb5;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.HashMap;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextOutputCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.junit.jupiter.api.Test;

class KerberosTokenConsumerTest {

    @Test
    void initRefusesAMapWithoutATokenAndInvokeRefusesNull() {
        KerberosTokenConsumer consumer = new KerberosTokenConsumer();
        // Only some RuntimeException is expected here, not a particular type.
        assertThrows(RuntimeException.class, () -> consumer.init(new HashMap<String, Object>()));
        assertThrows(RuntimeException.class, () -> consumer.invoke(null));
    }

    @Test
    void loginCallbacksGetTheNameAndPasswordAndNothingElse() throws Exception {
        LoginCallbackHandler handler = new LoginCallbackHandler(new KerberosTokenConsumer(), "svc@EXAMPLE.COM", "pw".toCharArray());
        NameCallback name = new NameCallback("name");
        PasswordCallback password = new PasswordCallback("password", false);
        handler.handle(new Callback[] {name, password});
        assertEquals("svc@EXAMPLE.COM", name.getName());
        assertArrayEquals("pw".toCharArray(), password.getPassword());
        // A TextOutputCallback is neither a name nor a password callback, so the handler refuses
        // it with UnsupportedCallbackException.
        assertThrows(UnsupportedCallbackException.class,
                () -> handler.handle(new Callback[] {new TextOutputCallback(TextOutputCallback.INFORMATION, "hi")}));
    }
}
