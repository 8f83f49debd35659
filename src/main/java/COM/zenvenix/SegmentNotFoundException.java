package COM.zenvenix;

/**
 * Thrown when a segment does not exist.
 */
public class SegmentNotFoundException extends ObjectStoreException {

    public SegmentNotFoundException(String message) {
	// The message is passed on unchanged; like every ObjectStoreException, this is unchecked.
	super(message);
    }
}
