package COM.zenvenix;

/**
 * Thrown for an error in a segment.
 */
public class SegmentException extends ObjectStoreException {

    public SegmentException(String message) {
	// The message is passed on unchanged; like every ObjectStoreException, this is unchecked.
	super(message);
    }
}
