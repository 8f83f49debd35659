package COM.zenvenix;

/**
 * Thrown when the server refuses a connection.
 */
public class ServerRefusedConnectionException extends ObjectStoreException {

    public ServerRefusedConnectionException(String message) {
	// The message is passed on unchanged; like every ObjectStoreException, this is unchecked.
	super(message);
    }
}
