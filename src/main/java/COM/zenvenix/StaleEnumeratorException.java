package COM.zenvenix;

/**
 * Thrown when an enumerator is used after its collection changed.
 */
public class StaleEnumeratorException extends ObjectStoreException {

    public StaleEnumeratorException(String message) {
	// The message is passed on unchanged; like every ObjectStoreException, this is unchecked.
	super(message);
    }
}
