package ahoy;

import java.net.UnknownHostException;

/**
 * This class is used to create a byte array which represents a client TCP
 * revocation.
 */
public class ClientRevocation
{
    /** Message type id */
    public static final int TYPE = 2;

    /** Create encoded byte array representing a revocation */
    public static byte[] asBytes(String name,
                                 String addr,
                                 int port)
        throws UnknownHostException
    {
        byte nameBytes[] = name.getBytes();
        byte addrBytes[] = IPv6Address.asBytes(addr, port);
        // Same layout as an announcement except for the type byte, which is 2.
        byte retval[] = new byte[3 + nameBytes.length + addrBytes.length];

        retval[0] = TYPE;
        retval[1] = (byte) ((nameBytes.length >> 8) & 0xFF);
        // Only the low 16 bits of the name length are sent.
        retval[2] = (byte) (nameBytes.length & 0xFF);

        System.arraycopy(nameBytes, 0, retval, 3, nameBytes.length);
        System.arraycopy(addrBytes, 0, retval, 3 + nameBytes.length,
                         addrBytes.length);
        return retval;
    }
}
