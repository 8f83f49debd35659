package COM.zenvenix;

/**
 * Thrown when a read-only transaction or database is changed.
 */
public class UpdateReadOnlyException extends ObjectStoreException {

    public UpdateReadOnlyException(String message) {
	// The message is passed on unchanged; like every ObjectStoreException, this is unchecked.
	super(message);
    }
}
