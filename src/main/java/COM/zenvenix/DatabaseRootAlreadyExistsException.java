package COM.zenvenix;

/**
 * Thrown when a database root already exists.
 */
public class DatabaseRootAlreadyExistsException extends ObjectStoreException {

    /**
     * The message is passed on unchanged; like every ObjectStoreException, this is unchecked.
     */
    public DatabaseRootAlreadyExistsException(String message) {
	super(message);
    }
}
