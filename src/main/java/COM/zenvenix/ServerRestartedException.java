package COM.zenvenix;

/**
 * Thrown when the server has restarted.
 */
public class ServerRestartedException extends ObjectStoreException {

    public ServerRestartedException(String message) {
	// The message is passed on unchanged; like every ObjectStoreException, this is unchecked.
	super(message);
    }
}
