package COM.zenvenix;

/**
 * Thrown for an error in an object.
 */
public class ObjectException extends ObjectStoreException {

    public ObjectException(String message) {
	// The message is passed on unchanged; like every ObjectStoreException, this is unchecked.
	super(message);
    }
}
