package COM.zenvenix;

/**
 * Thrown when a referenced object was destroyed.
 */
public class ReferencedObjectNotFoundException extends ObjectStoreException {

    public ReferencedObjectNotFoundException(String message) {
	// The message is passed on unchanged; like every ObjectStoreException, this is unchecked.
	super(message);
    }
}
