package COM.zenvenix;

/**
 * Thrown when the connection to the server is broken.
 */
public class BrokenServerConnectionException extends ObjectStoreException {

    public BrokenServerConnectionException(String message) {
	// The message is passed on unchanged; like every ObjectStoreException, this is unchecked.
	super(message);
    }
}
