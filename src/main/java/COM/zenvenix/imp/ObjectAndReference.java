package COM.zenvenix.imp;

/**
 * An object and its reference, kept so that an abort can restore a destroyed object.
 */
public class ObjectAndReference {

    public Object obj;

    public ObjectReference ref;

    /**
     * Holds both values as given, with no check on either.
     */
    public ObjectAndReference(Object obj, ObjectReference ref) {
	this.obj = obj;
	this.ref = ref;
    }
}
