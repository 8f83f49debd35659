package COM.zenvenix;

/**
 * Thrown when a database root does not exist.
 */
public class DatabaseRootNotFoundException extends ObjectStoreException {

    /**
     * The message is passed on unchanged; like every ObjectStoreException, this is unchecked.
     */
    public DatabaseRootNotFoundException(String message) {
	super(message);
    }
}
