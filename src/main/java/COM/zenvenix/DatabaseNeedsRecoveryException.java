package COM.zenvenix;

/**
 * Thrown when a database was left by an interrupted commit.
 */
public class DatabaseNeedsRecoveryException extends ObjectStoreException {

    public DatabaseNeedsRecoveryException(String databasePath, String message) {
	// The message becomes "path: message", so the database is always named first.
	super(databasePath + ": " + message);
    }
}
