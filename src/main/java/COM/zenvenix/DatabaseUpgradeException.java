package COM.zenvenix;

/**
 * Thrown when a database cannot be upgraded.
 */
public class DatabaseUpgradeException extends ObjectStoreException {

    /**
     * The message is passed on unchanged; like every ObjectStoreException, this is unchecked.
     */
    public DatabaseUpgradeException(String message) {
	super(message);
    }
}
