/*
 * Tests each job of Client (announce, revoke, query, query with callback) against an in-memory
 * Server, along with configuration defaults and address-record parsing. startServer starts one
 * Server on a free port and writes a config file naming ::1 and that port into the shared temp
 * directory. Each test builds its own Client from that file. The tests share the server's stored
 * records, so each uses its own service name. The flood test uses a raw socket of its own instead
 * of the Server.
 */
package ahoy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs each job of Client against the stand-in server of stubs/. */
public class ClientTest
{
    /**
     * The tests announce "::1" but expect the queried host in this fully written-out form.
     */
    private static final String LOCALHOST = "0:0:0:0:0:0:0:1";

    /**
     * Static so that one directory serves every test, and the config written in startServer lasts
     * for all of them.
     */
    @TempDir
    static File dir;

    /** configuration file pointing at the stand-in server */
    private static String config;

    @BeforeAll
    static void startServer() throws Exception
    {
        // Port 0 makes the system pick a free port, which getPort then reports.
        Server server = new Server(0);
        server.start();
        config = configFor(server.getPort());
    }

    /** Write a configuration file pointing at the given local port */
    private static String configFor(int port) throws IOException
    {
        // The file is named after its port, so the flood test's config never overwrites the shared
        // one.
        File file = new File(dir, port + ".conf");
        FileWriter out = new FileWriter(file);
        out.write("host=::1\nport=" + port + "\n");
        out.close();
        return file.getPath();
    }

    @Test
    void announcedServicesAreQueried() throws Exception
    {
        Client c = new Client(config);
        c.announce("web", "::1", 8000);
        c.announce("web", "::1", 40000);

        Address found[] = c.query("web", 1);
        // The two records differ only in port, so the server keeps both. Ports are gathered in a
        // set because the order of replies is not checked.
        assertEquals(2, found.length);
        Set<Integer> ports = new HashSet<Integer>();
        for (Address a : found) {
            assertEquals(LOCALHOST, ((IPv6Address) a).host);
            ports.add(((IPv6Address) a).port);
        }
        assertEquals(Set.of(8000, 40000), ports);
    }

    @Test
    void queryReturnsOnceRepliesStopBeingAdded() throws Exception
    {
        /* a server that keeps replying until the client hangs up */
        final ServerSocket flood = new ServerSocket(0);
        // The thread writes the same record every millisecond until a write fails after the client
        // closes. The empty catch then ends the thread.
        new Thread() {
            public void run() {
                try {
                    Socket conn = flood.accept();
                    byte record[] = new IPv6Address("::1", 80).toBytes();
                    while (true) {
                        conn.getOutputStream().write(record);
                        Thread.sleep(1);
                    }
                } catch (Exception e) {} // The client hung up.
            }
        }.start();

        Address found[] = new Client(configFor(flood.getLocalPort()))
            .query("flood", 1);
        // The ten spare slots cover threads started between activeCount and enumerate, since
        // enumerate drops any that do not fit.
        Thread running[] = new Thread[Thread.activeCount() + 10];
        int n = Thread.enumerate(running);
        flood.close();
        assertTrue(found.length > 0);
        while (--n >= 0) {
            // No live thread may be an anonymous class declared inside a method named queryLogic.
            assertTrue(running[n].getClass().getEnclosingMethod() == null
                       || !running[n].getClass().getEnclosingMethod().getName()
                           .equals("queryLogic"), "receiver still running");
        }
    }

    @Test
    void revokedServiceIsNoLongerQueried() throws Exception
    {
        Client c = new Client(config);
        c.announce("db", "::1", 5432);
        c.announce("db", "::1", 5433);
        // The server removes a record by byte equality, so the revoke must match the announced
        // host and port exactly.
        c.revoke("db", "::1", 5432);

        Address found[] = c.query("db", 1);
        assertEquals(1, found.length);
        assertEquals(5433, ((IPv6Address) found[0]).port);
    }

    @Test
    void queryWithCallbackHandsOnAddress() throws Exception
    {
        Client c = new Client(config);
        c.announce("mail", "::1", 2525);
        // The anonymous callback can only write through a captured final reference, so the result
        // goes in a one-element array.
        final IPv6Address got[] = new IPv6Address[1];
        final CountDownLatch done = new CountDownLatch(1);

        c.queryWithCallback("mail", 1, new QueryCallback() {
                public void call(Address addr) {
                    got[0] = (IPv6Address) addr;
                    done.countDown();
                }
            });
        // The callback may run on another thread. Waiting at most five seconds makes the test fail
        // rather than hang.
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(LOCALHOST, got[0].host);
        assertEquals(2525, got[0].port);
    }

    @Test
    void missingConfigurationKeepsDefaults()
    {
        Client c = new Client(new File(dir, "missing.conf").getPath());
        assertEquals("::1", c.host);
        assertEquals(5001, c.port);
    }

    @Test
    void addressRecordsOfOtherTypeOrLengthAreRejected() throws Exception
    {
        final byte wrongType[] = new IPv6Address("::1", 80).toBytes();
        // Byte 1 of a record is its type and byte 0 its length, so changing either must make
        // fromBytes throw.
        wrongType[1] = 2;
        assertThrows(IllegalArgumentException.class,
                     () -> Address.fromBytes(wrongType));
        final byte wrongLength[] = new IPv6Address("::1", 80).toBytes();
        wrongLength[0] = 19;
        assertThrows(IllegalArgumentException.class,
                     () -> Address.fromBytes(wrongLength));
    }
}
