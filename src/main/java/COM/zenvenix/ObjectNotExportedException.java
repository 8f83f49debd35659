package COM.zenvenix;

/**
 * Thrown when an object is not exported.
 */
public class ObjectNotExportedException extends ObjectStoreException {

    public ObjectNotExportedException(String message) {
	// The message is passed on unchanged; like every ObjectStoreException, this is unchecked.
	super(message);
    }
}
