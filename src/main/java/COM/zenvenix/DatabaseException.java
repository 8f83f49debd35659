package COM.zenvenix;

/**
 * Thrown for an error in a database.
 */
public class DatabaseException extends ObjectStoreException {

    /**
     * The message is passed on unchanged; like every ObjectStoreException, this is unchecked.
     */
    public DatabaseException(String message) {
	super(message);
    }
}
