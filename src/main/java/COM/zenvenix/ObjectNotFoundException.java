package COM.zenvenix;

/**
 * Thrown when a persistent object does not exist.
 */
public class ObjectNotFoundException extends ObjectStoreException {

    public ObjectNotFoundException(String message) {
	// The message is passed on unchanged; like every ObjectStoreException, this is unchecked.
	super(message);
    }
}
