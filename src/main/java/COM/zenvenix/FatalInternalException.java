package COM.zenvenix;

/**
 * Thrown when an internal rule is broken.
 */
public class FatalInternalException extends ObjectStoreException {

    /**
     * The message is passed on unchanged; like every ObjectStoreException, this is unchecked.
     */
    public FatalInternalException(String message) {
	super(message);
    }
}
