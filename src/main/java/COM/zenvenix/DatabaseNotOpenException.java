package COM.zenvenix;

/**
 * Thrown when a database is not open.
 */
public class DatabaseNotOpenException extends ObjectStoreException {

    public DatabaseNotOpenException(String message) {
	super(message);
    }

    public DatabaseNotOpenException(Database database) {
	// Builds the message from the database's path.
	super("The database " + database.getPath() + " is not open.");
    }
}
