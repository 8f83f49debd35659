package COM.zenvenix;

/**
 * Thrown when an object is not persistent.
 */
public class ObjectNotPersistentException extends ObjectStoreException {

    public ObjectNotPersistentException(Object object) {
	// Names only the class of the object.
	super("The object of class " + object.getClass().getName() + " is not persistent.");
    }
}
