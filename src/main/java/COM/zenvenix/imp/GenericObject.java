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
	return init((GenericObject) om.theGOPool.get(om, 0, false), om, objRef, objRef.AVTypeCode);
    }

    /** Like allocate, but null when the pool has no room. */
    public static GenericObject softAllocate(ObjectManager om, ObjectReference objRef) {
	return init((GenericObject) om.theGOPool.get(om, 0, true), om, objRef, objRef.AVTypeCode);
    }

    /** An image of type AVTypeCode for an object embedded in the object of containerRef. */
    public static GenericObject allocateEmbedded(ObjectManager om, ObjectReference containerRef, int AVTypeCode) {
	return init((GenericObject) om.theGOPool.get(om, 0, false), om, containerRef, AVTypeCode);
    }

    private static GenericObject init(GenericObject go, ObjectManager om, ObjectReference objRef, int AVTypeCode) {
	if (go == null)
	    return null;
	go.om = om;
	go.objRef = objRef;
	go.AVTypeCode = AVTypeCode;
	go.setSize(go.imageSize(AVTypeCode, objRef == null ? 1 : objRef.getArrayElementCount()));
	return go;
    }

    /** The size of an image of that type and element count (ignored for other than arrays). */
    protected int imageSize(int typeCode, int arrayElementCount) {
	return om.schemaManager.linearRepSize(typeCode, Utilities.isArrayTypeCode(typeCode) ? arrayElementCount : 1);
    }

    /** Makes rep size bytes long, zeroed. */
    protected void setSize(int size) {
	if (rep == null || rep.length != size)
	    rep = new byte[size];
	else
	    for (int i = 0; i < size; i++)
		rep[i] = 0;
    }

    public abstract void fetch();

    public abstract void store(Object object);

    public abstract void createFullObject(Object object);

    /** Returns this image to the session's pool. */
    public void deallocate() {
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
	om.putJavaReference(rep, offset, value, objRef.databaseId, objRef.segmentId);
    }
}
