package COM.zenvenix.imp;

/**
 * Stands for a stored object whose class is not registered.
 */
public class UnregisteredType {

    /** The reference of the stored object. */
    ObjectReference objRef;

    /**
     * Only the reference is kept; none of the object's data is read here.
     */
    public UnregisteredType(ObjectReference objRef) {
	this.objRef = objRef;
    }
}
