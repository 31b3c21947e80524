package ahoy;

/** Represents any address that can be given out by ahoycast. */
public abstract class Address
{
    /**
     * create an Address instance based on the first two bytes in the argument
     * (versioning).
     */ 
    public static Address fromBytes(byte data[])
    {
        // Byte 0 holds the total length and byte 1 the address type, so only byte 1 selects the
        // subclass; any type other than IPv6Address.ID throws.
        switch (data[1]) {
            case IPv6Address.ID : return IPv6Address.fromBytes(data);
            default : throw new IllegalArgumentException("Invalid Address (type "
                                                         + data[1] + ")");
        }
    }
}
