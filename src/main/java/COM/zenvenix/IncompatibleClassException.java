package COM.zenvenix;

/**
 * Thrown when a stored class does not match the class.
 */
public class IncompatibleClassException extends ObjectStoreException {

    public IncompatibleClassException(String message) {
	super(message);
    }
}
