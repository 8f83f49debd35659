package COM.zenvenix.imp;

/**
 * Makes the GenericObjects of a session pool.
 */
public class GenericObjectFactory implements Pool.Factory {

    /** A new GenericObject of the session's server; context is the ObjectManager. */
    public Object make(Object context, int size) {
	return ((ObjectManager) context).sv.makeGenericObject();
    }

    /** The size of the image a GenericObject holds. */
    public int sizeOf(Object pooled) {
	// A GenericObject with no image yet counts as size 0, so the pool adds nothing for it.
	byte[] rep = ((GenericObject) pooled).rep;
	return rep == null ? 0 : rep.length;
    }
}
