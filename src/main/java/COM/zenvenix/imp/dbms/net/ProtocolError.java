package COM.zenvenix.imp.dbms.net;

/**
 * Thrown when the network protocol is broken.
 */
public class ProtocolError extends RuntimeException {

    /**
     * Unchecked, unlike ReadPastEndException, so it needs no throws clause.
     */
    public ProtocolError(String message) {
	super(message);
    }
}
