package COM.zenvenix;

/**
 * The root of the exceptions of this library.
 */
public class ObjectStoreException extends RuntimeException {

    protected ObjectStoreException() {
    }

    public ObjectStoreException(String message) {
	super(message);
    }
}
