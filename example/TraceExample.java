/*
 * Works as a command-line host for both tracers: each argument names a public static int constant,
 * read by reflection, which is switched on in one tracer and then used to trace a text line and
 * the same ASCII bytes.
 */
import com.ibm.security.jgss.Debug;
import com.ibm.security.krb5.Krb5Debug;

/**
 * Does a host's part for the tracers: sets each category named on the command line by its
 * constant name (Debug's OPTS_..., else Krb5Debug's), and traces a line and a byte array
 * through that tracer in it.
 */
public class TraceExample {
    public static void main(String[] args) throws Exception {
        Debug debug = new Debug();
        Krb5Debug krb5Debug = new Krb5Debug();
        byte[] bytes = "Kerberos trace example bytes".getBytes("US-ASCII");
        for (String name : args) {
            if (name.startsWith("OPTS_")) {
                // An unknown name throws NoSuchFieldException, which ends main with the remaining
                // arguments unhandled.
                int category = Debug.class.getField(name).getInt(null);
                debug.set(category);
                debug.out(category, "jgss " + name + ": a line");
                debug.out(category, bytes);
            } else {
                int category = Krb5Debug.class.getField(name).getInt(null);
                krb5Debug.set(category);
                krb5Debug.out(category, "krb5 " + name + ": a line");
                krb5Debug.out(category, bytes);
            }
        }
    }
}
