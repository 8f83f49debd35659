package COM.zenvenix;

/**
 * Thrown for an error the application cannot recover from.
 */
public class FatalApplicationException extends ObjectStoreException {

    /**
     * The message is passed on unchanged; like every ObjectStoreException, this is unchecked.
     */
    public FatalApplicationException(String message) {
	super(message);
    }
}
