package COM.zenvenix;

/**
 * The root of the exceptions of this library.
 */
public class ObjectStoreException extends RuntimeException {

    public ObjectStoreException(String message) {
	// The message is passed on unchanged. The exception is unchecked, so its subclasses need no
	// throws clauses.
	super(message);
    }
}
