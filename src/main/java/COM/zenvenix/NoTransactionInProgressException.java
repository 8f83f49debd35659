package COM.zenvenix;

/**
 * Thrown when no transaction is in progress.
 */
public class NoTransactionInProgressException extends ObjectStoreException {

    public NoTransactionInProgressException() {
	super("No transaction is in progress.");
    }

    public NoTransactionInProgressException(String message) {
	super(message);
    }
}
