package COM.zenvenix;

/**
 * Thrown when a transaction is already in progress.
 */
public class TransactionInProgressException extends ObjectStoreException {

    public TransactionInProgressException(String message) {
	// The message is passed on unchanged; like every ObjectStoreException, this is unchecked.
	super(message);
    }
}
