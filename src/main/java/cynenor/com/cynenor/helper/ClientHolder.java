/*
 * Holds one shared ClientCall in a static field; getClient returns null until setClient has been
 * called.
 */
package cynenor.com.cynenor.helper;

import us.talnevel.sdk.ClientCall;

public class ClientHolder {
    private static ClientCall client;

    public static void setClient(ClientCall client) {
        ClientHolder.client = client;
    }

    public static ClientCall getClient() {
        return client;
    }
}
