package ahoy;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class IPv6Address extends Address
{

    /** Unique ID for client libs to determine type without parsing */
    public static final int ID = 1;   

    /** The IP address as a string (parsed using InetAddress) */
    public final String host;

    /** The port associated with this address */
    public final int port;

    public static byte[] asBytes(String targHost,
                                 int targPort)
        throws UnknownHostException
    {
        return (new IPv6Address(targHost, targPort)).toBytes();         
    }

    /** Create an IPv6Address from an array of bytes. */
    public static IPv6Address fromBytes(byte addr[])
    {
        // The declared length in byte 0 must fit in the array before any field is read.
        if (addr.length < addr[0]) {
            throw new IllegalArgumentException("Argument is" +
                                               " not a full IPv6 address");
        } else if (addr[1] != ID) {
            throw new IllegalArgumentException("Wrong address type (" + 
                                               addr[1] +
                                               ", should be " + ID + ")");
        } else if (addr[0] != 20) {
            throw new IllegalArgumentException("Wrong length for IPv6" +
                                               " address (" + addr[0] +
                                               ", should be 20)");
        }

        try {
            // Each 16-bit group from offset 4 is written as hex without leading zeros, e.g. 0x0001
            // becomes "1"; the port is at offset 2.
            return new IPv6Address(Integer.toHexString(shortAt(addr, 4))+":"+
                                   Integer.toHexString(shortAt(addr, 6))+":"+
                                   Integer.toHexString(shortAt(addr, 8))+":"+
                                   Integer.toHexString(shortAt(addr, 10))+":"+
                                   Integer.toHexString(shortAt(addr, 12))+":"+
                                   Integer.toHexString(shortAt(addr, 14))+":"+
                                   Integer.toHexString(shortAt(addr, 16))+":"+
                                   Integer.toHexString(shortAt(addr, 18)),
                                   shortAt(addr, 2));
        } catch (UnknownHostException e) {
            // A failed lookup yields null instead of throwing.
            return null;
        }
    }

    /** Returns a byte array representing this IPv6Address (including length
        byte) */
    public byte[] toBytes()
    {
        byte addr[] = new byte[20];

        addr[0] = (byte) addr.length;
        addr[1] = ID;
        // Port is big-endian: 8000 is 0x1F40, giving bytes 0x1F and 0x40.
        addr[2] = (byte) (port >> 8);
        addr[3] = (byte) (port & 0xFF);

        int v;
        // Relies on getHostAddress returning eight colon-separated groups; a compressed "::" form
        // gives fewer parts and fails the loop.
        String groups[] = host.split(":");

        for (int i = 0; i < 8; i++) {
            v = Integer.parseInt(groups[i], 16);
            addr[4 + i*2] = (byte) (v >> 8);
            addr[5 + i*2] = (byte) (v & 0xFF);
        }

        return addr;
    }

    /** Treat the two bytes of "addr" beginning at "i" as a 2-byte unsigned
        integer and return it. */
    private static final int shortAt(byte addr[], int i)
    {
        // Adding 256 undoes Java's signed bytes: byte -1 reads as 255, so 0x1F,0x40 gives 8000.
        return (addr[i]     < 0 ? addr[ i ] + 256 : addr[ i ]) << 8 |
            (addr[i + 1] < 0 ? addr[i+1] + 256 : addr[i+1]);
    } 

    /** Create an IPv6Address from an hostname and port */
    public IPv6Address(String targHost,
                       int targPort)
        throws UnknownHostException
    {
        // The host is resolved and stored in textual numeric form, so toBytes can parse it.
        host = (InetAddress.getByName(targHost)).getHostAddress();
        port = targPort;
    }

}
