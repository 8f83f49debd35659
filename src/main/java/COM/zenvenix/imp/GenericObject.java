package COM.zenvenix.imp;

/**
 * The working image of one persistent object, taken from a pool.
 * allocate sizes the image for the object's type and element count, zeroed; a server's
 * subclass reads it (fetch), writes it back (store) or creates a new object from it
 * (createFullObject). References in the image are those of the session's ObjectAccess.
 */
public abstract class GenericObject extends COM.zenvenix.GenericObject {

    public ObjectReference objRef;

    public int AVTypeCode;

    public byte[] rep;

    /** The session, while allocated. */
    protected ObjectManager om;

    public static GenericObject allocate(ObjectManager om, ObjectReference objRef) {
	// Sized from the type code of the object's own reference.
	return init((GenericObject) om.theGOPool.get(om, 0, false), om, objRef, objRef.AVTypeCode);
    }

    /** Like allocate, but null when the pool has no room. */
    public static GenericObject softAllocate(ObjectManager om, ObjectReference objRef) {
	// Passes true to the pool. init hands back null when the pool gives none.
	return init((GenericObject) om.theGOPool.get(om, 0, true), om, objRef, objRef.AVTypeCode);
    }

    /** An image of type AVTypeCode for an object embedded in the object of containerRef. */
    public static GenericObject allocateEmbedded(ObjectManager om, ObjectReference containerRef, int AVTypeCode) {
	// The image takes the container's reference, so references it stores are placed in the
	// container's database and segment.
	return init((GenericObject) om.theGOPool.get(om, 0, false), om, containerRef, AVTypeCode);
    }

    private static GenericObject init(GenericObject go, ObjectManager om, ObjectReference objRef, int AVTypeCode) {
	if (go == null)
	    return null;
	go.om = om;
	go.objRef = objRef;
	go.AVTypeCode = AVTypeCode;
	// Takes the element count only for an array type code with a reference; every other image is
	// sized for one element.
	int count = objRef != null && Utilities.isArrayTypeCode(AVTypeCode) ? objRef.getArrayElementCount() : 1;
	int size = om.schemaManager.linearRepSize(AVTypeCode, count);
	// A pooled buffer of the right size is reused and zeroed, so nothing from its last object
	// remains. Any other size gets a new array.
	if (go.rep == null || go.rep.length != size)
	    go.rep = new byte[size];
	else
	    for (int i = 0; i < size; i++)
		go.rep[i] = 0;
	return go;
    }

    public abstract void fetch();

    public abstract void store(Object object);

    public abstract void createFullObject(Object object);

    /** Returns this image to the session's pool. */
    public void deallocate() {
	// Clears the reference before the image goes back to the pool. The session is kept.
	objRef = null;
	om.theGOPool.ret(this);
    }

    public byte[] getData() {
	return rep;
    }

    protected int referenceSize() {
	return om.objectAccess.getObjRefSize();
    }

    protected Object getReference(int offset) {
	return om.getJavaReference(rep, offset);
    }

    protected void setReference(int offset, Object value) {
	// New persistent objects are placed in the database and segment of objRef.
	om.putJavaReference(rep, offset, value, objRef.databaseId, objRef.segmentId);
    }
}
