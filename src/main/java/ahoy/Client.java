package ahoy;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.LinkedList;
import java.util.Properties;

/** Class which implements the basic Ahoycast client functionality. */
public class Client
{
    /** hostname of the Ahoycast server */
    protected String host;
    /** port of the Ahoycast server's query service */
    protected int port;

    /** Uses ahoy.conf for configuration information */
    public Client()
    {
        initialize("ahoy.conf");
    }

    /** Allows use of an alternate configuration file */
    public Client(String configFile)
    {
        initialize(configFile);
    }

    /** Announce a service to Ahoycast */
    public void announce(String name, String addr, int port) throws IOException
    {

        /* open a connection to the Ahoycast server and send an announcement */
        Socket conn = new Socket(host, this.port);
        try {
            conn.getOutputStream()
                .write(ClientAnnouncement.asBytes(name, addr, port));
        } finally { conn.close(); }
    }

    /** Revoke a service from Ahoycast */
    public void revoke(String name, String addr, int port) throws IOException
    {

        /* open a connection to the Ahoycast server and send a revocation */
        Socket conn = new Socket(host, this.port);
        try {
            conn.getOutputStream()
                .write(ClientRevocation.asBytes(name, addr, port));
        } finally { conn.close(); }
    }

    /** Search Ahoycast for all known servers of the named service */
    public Address[] query(String name) throws IOException
    {
        // Defaults to waiting 10 seconds for replies.
        return query(name, 10);
    }

    /** Search Ahoycast for all known servers of the named service */
    public Address[] query(String name, int maxTime) throws IOException
    {

        /* use a call-back to collect all the replies */
        final LinkedList replies = new LinkedList();

        queryLogic(name, maxTime, new QueryCallback() {
                public void call(Address addr) { replies.add(addr); }
            });

        /* turn the collected responses into an array */
        int len = replies.size();
        Address addrs[] = new Address[len];

        // Fills the array from the end while taking from the front, so the last reply received
        // lands at index 0.
        while (--len >= 0) {
            addrs[len] = (Address) replies.removeFirst();
        }

        return addrs;
    }

    /** Search Ahoycast for all known servers of the named service */
    public void queryWithCallback(String name, QueryCallback cb)
        throws IOException
    {
        queryWithCallback(name, 10, cb);
    }

    /** Search Ahoycast for all known servers of the named service */
    public void queryWithCallback(final String name, final int maxTime,
                                  final QueryCallback cb)
        throws IOException
    {

        // Returns at once; IOExceptions from the query are silently discarded on the background
        // thread.
        new Thread() {
            public void run() {
                try {
                    queryLogic(name, maxTime, cb);
                } catch (IOException e) {} // Just drop it.
            }
        }.start();
    }

    /** Implements query session logic. */
    public void queryLogic(String name, int maxTime, final QueryCallback cb)
        throws IOException
    {
        /* Send out the query to Ahoycast */
        byte nameBytes[] = name.getBytes();
        // Frame layout: type byte 3, name length as two big-endian bytes, then the name; names
        // longer than 65535 bytes get a truncated length.
        byte queryBytes[] = new byte[3 + nameBytes.length];
        queryBytes[0] = 3;
        queryBytes[1] = (byte) ((nameBytes.length >> 8) & 0xFF);
        queryBytes[2] = (byte) (nameBytes.length & 0xFF);
        System.arraycopy(nameBytes, 0, queryBytes, 3, nameBytes.length);
        Socket query = new Socket(host, port);
        try { query.getOutputStream().write(queryBytes); }
        catch (IOException e) { query.close(); throw e; }

        /* Set up to receive the lookup replies */
        final long deadline = System.currentTimeMillis() + maxTime * 1000;
        // Half-closing tells the server the query is complete while keeping the input side open
        // for replies.
        try { query.shutdownOutput(); }
        catch (IOException e) { query.close(); throw e; }
        final InputStream in =  query.getInputStream();
        Thread receiver = new Thread() {
                public void run() {
                    int total, c, len, pending = 0;
                    byte buf[] = new byte[1 << 12];

                    receive:
                    while (true) {
                        try {
                            total = in.read(buf, pending, buf.length - pending);
                        } catch (IOException e) {
                            break;
                        }

                        if (total <= 0) { break; }
                        total += pending;
                        c = 0;

                        while (c < total) {

                            /* get the length of the current reply */
                            len = buf[c] & 0xFF;
                            // A length byte below 2 cannot hold both the length and type bytes, so
                            // the receiver treats it as the end of the stream and stops.
                            if (len < 2) { break receive; }

                            /* wait for the rest of a partial reply */
                            if (c + len > total) { break; }

                            byte currentBuf[] = new byte[len];

                            /* get the current reply */
                            System.arraycopy(buf, c, currentBuf, 0, len);
                            // The callback runs on the receiver thread, not the caller's, and an
                            // exception from fromBytes ends that thread.
                            cb.call(Address.fromBytes(currentBuf));
                            c += len;
                        }

                        /* keep any partial reply for the next read */
                        pending = total - c;
                        // Moves the unfinished reply to the start of buf so the next read appends
                        // after it; a reply longer than the free space is never completed.
                        System.arraycopy(buf, c, buf, 0, pending);
                    }

                    System.err.println("Shutting down receiver");
                }
            };
        receiver.start();

        long remaining;
        while ((remaining = deadline - System.currentTimeMillis()) > 0) {
            // Sleeps the remaining milliseconds divided by 1000, rounded up, so each pass sleeps a
            // few milliseconds and polls the deadline until it passes.
            try { Thread.sleep((remaining + 999) / 1000); }
            catch (InterruptedException e) {}
        }

        // Interrupting does not unblock the pending read; the receiver ends when close() below
        // makes read fail or return -1, and is waited for so no reply is added after this returns.
        receiver.interrupt(); //Tell the receiver to shutdown.

        query.close();
        try { receiver.join(); } catch (InterruptedException e) {}
    }

    /** Initialize connection information from the configuration file
        (keys host and port; ::1 and 5001 where missing) */
    protected void initialize(String configPath) {

        /* read the configuration file, keeping the defaults if it can't be */
        Properties config = new Properties();
        try {
            InputStream in = new FileInputStream(configPath);
            try { config.load(in); } finally { in.close(); }
        } catch (IOException e) {} // Keep the defaults.
        host = config.getProperty("host", "::1");
        port = Integer.parseInt(config.getProperty("port", "5001"));
    }
}
