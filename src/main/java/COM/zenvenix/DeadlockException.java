package COM.zenvenix;

/**
 * Thrown when a lock would deadlock.
 */
public class DeadlockException extends ObjectStoreException {

    /**
     * The message is passed on unchanged; like every ObjectStoreException, this is unchecked.
     */
    public DeadlockException(String message) {
	super(message);
    }
}
