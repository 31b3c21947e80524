/*
 * Stand-in for the real service-announcement server, which is no part of this
 * project: it keeps announced address records in memory and answers queries,
 * one connection at a time. Run it with: java stubs/ahoy/Server.java [port]
 */
package ahoy;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** Stand-in server that answers the messages sent by Client. */
public class Server implements Runnable
{
    /** listening socket, on all local addresses */
    private final ServerSocket listener;
    /** address records known under each name */
    private final Map<String, Set<ByteBuffer>> records =
        new HashMap<String, Set<ByteBuffer>>();

    /** Listen on the given port (0 for a free one) */
    public Server(int port) throws IOException
    {
        listener = new ServerSocket(port);
    }

    /** The port this server listens on */
    public int getPort()
    {
        return listener.getLocalPort();
    }

    /** Run this server on a daemon thread */
    public void start()
    {
        Thread t = new Thread(this);
        t.setDaemon(true);
        t.start();
    }

    /** Handle connections one at a time, in the order they arrive */
    public void run()
    {
        while (true) {
            try {
                Socket conn = listener.accept();
                try { handle(conn); }
                catch (IOException e) {
                    System.out.println("bad message: " + e);
                } finally { conn.close(); }
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Read one message (type, name, record) and act on it */
    private void handle(Socket conn) throws IOException
    {
        DataInputStream in = new DataInputStream(conn.getInputStream());
        int type = in.readUnsignedByte();
        byte nameBytes[] = new byte[in.readUnsignedShort()];
        in.readFully(nameBytes);
        String name = new String(nameBytes);

        Set<ByteBuffer> known = records.get(name);
        if (known == null) {
            known = new LinkedHashSet<ByteBuffer>();
            records.put(name, known);
        }

        if (type == 3) {
            System.out.println("query " + name);
            OutputStream out = conn.getOutputStream();
            for (ByteBuffer record : known) {
                out.write(record.array());
            }
            out.flush();
            return;
        }

        /* announce and revoke carry an address record, its length first */
        byte record[] = new byte[in.readUnsignedByte()];
        record[0] = (byte) record.length;
        in.readFully(record, 1, record.length - 1);

        if (type == 1) {
            System.out.println("announce " + name);
            known.add(ByteBuffer.wrap(record));
        } else if (type == 2) {
            System.out.println("revoke " + name);
            known.remove(ByteBuffer.wrap(record));
        } else {
            System.out.println("unknown message type " + type);
        }
    }

    public static void main(String args[]) throws IOException
    {
        Server server =
            new Server(args.length > 0 ? Integer.parseInt(args[0]) : 5001);
        System.out.println("listening on port " + server.getPort());
        server.run();
    }
}
