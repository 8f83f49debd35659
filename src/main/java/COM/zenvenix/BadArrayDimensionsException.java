package COM.zenvenix;

/**
 * Thrown for an array with an unsupported number of dimensions.
 */
public class BadArrayDimensionsException extends ObjectStoreException {

    public BadArrayDimensionsException(int arrayDimensions) {
	// The count goes into the message as given, for example "An array of 4 dimensions is not
	// supported."
	super("An array of " + arrayDimensions + " dimensions is not supported.");
    }
}
