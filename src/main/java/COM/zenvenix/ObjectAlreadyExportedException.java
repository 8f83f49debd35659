package COM.zenvenix;

/**
 * Thrown when an object is already exported.
 */
public class ObjectAlreadyExportedException extends ObjectStoreException {

    public ObjectAlreadyExportedException(String message) {
	// The message is passed on unchanged; like every ObjectStoreException, this is unchecked.
	super(message);
    }
}
