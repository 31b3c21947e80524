/*
 * Announces a service named test at ::1 port 8000, runs a five-second query for it on a background
 * thread that prints each reply's host and port, then revokes the service; an IOException from any
 * step prints a message and exits with status 1.
 */
package ahoy;

import java.io.IOException;

public class Test
{
    public static void main(String args[]) {
        Client c = new Client();
        try {
            c.announce("test", "::1", 8000);
        } catch (IOException e) {
            System.err.println("Unable to announce service: " + e.getMessage());
            System.exit(1);
        }

        try {
            c.queryWithCallback("test", 5, new QueryCallback() {
                public void call(Address addr) {
                    // The cast holds because Address.fromBytes only builds IPv6Address values.
                    IPv6Address a = (IPv6Address) addr;
                    System.out.println("host: " + a.host + ", port: " + a.port);
                }
            }); 
        } catch (IOException e) {
            System.err.println("Unable to send query: " + e.getMessage());
            System.exit(1);
        }

        // Wait out the 5-second query before revoking the service.
        try { Thread.sleep(5 * 1000); }
        catch (InterruptedException e) {}

        try {
            c.revoke("test", "::1", 8000);
        } catch (IOException e) {
            System.err.println("Unable to revoke service: " + e.getMessage());
            System.exit(1);
        }
    }
}
