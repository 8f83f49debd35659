package COM.zenvenix;

/**
 * Thrown when a database does not exist.
 */
public class DatabaseNotFoundException extends ObjectStoreException {

    /**
     * The message is passed on unchanged; like every ObjectStoreException, this is unchecked.
     */
    public DatabaseNotFoundException(String message) {
	super(message);
    }
}
