package ahoy;

import java.net.UnknownHostException;

/**
 * This class is used to create a byte array which represents a client TCP
 * announcement.
 */
public class ClientAnnouncement
{
    /** Message type id (used in client messages) */
    public static final int TYPE = 1;

    /** Create encoded byte array representing an announcement */
    public static byte[] asBytes(String name,
                                 String addr,
                                 int port)
        throws UnknownHostException
    {
        byte nameBytes[] = name.getBytes();
        byte addrBytes[] = IPv6Address.asBytes(addr, port);
        // Layout: type byte, two-byte big-endian name length, name bytes, then the 20-byte encoded
        // address and port.
        byte retval[] = new byte[3 + nameBytes.length + addrBytes.length];

        retval[0] = TYPE;
        // Only the low 16 bits of the name length are sent, so names over 65535 bytes are framed
        // wrongly.
        retval[1] = (byte) ((nameBytes.length >> 8) & 0xFF);
        retval[2] = (byte) (nameBytes.length & 0xFF);

        System.arraycopy(nameBytes, 0, retval, 3, nameBytes.length);

        System.arraycopy(addrBytes, 0, retval, 3 + nameBytes.length,
                         addrBytes.length);
        return retval;
    }
}
