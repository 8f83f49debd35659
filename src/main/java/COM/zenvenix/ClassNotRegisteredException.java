package COM.zenvenix;

/**
 * Thrown when no class is registered for a stored type.
 */
public class ClassNotRegisteredException extends ObjectStoreException {

    private String className;

    public ClassNotRegisteredException(String className) {
	super("The class " + className + " is not registered.");
	// Kept so a handler can get the class name without parsing the message.
	this.className = className;
    }

    public String getClassName() {
	return className;
    }
}
