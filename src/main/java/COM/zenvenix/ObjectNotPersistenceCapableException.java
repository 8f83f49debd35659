package COM.zenvenix;

/**
 * Thrown for an object that cannot be made persistent.
 */
public class ObjectNotPersistenceCapableException extends ObjectStoreException {

    private String path = "";

    public ObjectNotPersistenceCapableException(Object object) {
	// Names only the class of the object.
	super("The object of class " + object.getClass().getName() + " is not persistence-capable.");
    }

    public void appendPath(String className) {
	// Each call adds one line, in call order, so the message shows the chain of referrers.
	path = path + "\n    referenced from an instance of " + className;
    }

    public String getMessage() {
	// The path is added each time the message is read, so it includes later appends.
	return super.getMessage() + path;
    }
}
