package COM.zenvenix;

/**
 * Thrown when access to a file or database is refused.
 */
public class AccessViolationException extends ObjectStoreException {

    public AccessViolationException(String message) {
	// The message is passed on unchanged; like every ObjectStoreException, this is unchecked.
	super(message);
    }
}
