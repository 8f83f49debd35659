package COM.zenvenix;

/**
 * Thrown when a database already exists.
 */
public class DatabaseAlreadyExistsException extends ObjectStoreException {

    /**
     * The message is passed on unchanged; like every ObjectStoreException, this is unchecked.
     */
    public DatabaseAlreadyExistsException(String message) {
	super(message);
    }
}
