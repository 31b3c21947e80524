package ahoy;

/** This interface allows a user of the Client library to receive notification
 * of query responses as they occur. */
public interface QueryCallback
{
    /** This method is called for each response addr as it is received. */
    public void call(Address addr);
}
