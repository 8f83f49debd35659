package COM.zenvenix;

/**
 * Thrown when a database is open in another mode.
 */
public class IncompatibleOpenModeException extends ObjectStoreException {

    public IncompatibleOpenModeException(String message) {
	super(message);
    }
}
