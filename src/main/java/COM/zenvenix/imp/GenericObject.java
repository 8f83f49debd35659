package COM.zenvenix.imp;

import COM.zenvenix.FatalInternalException;

/**
 * The working image of one persistent object, taken from a pool.
 */
public abstract class GenericObject extends COM.zenvenix.GenericObject {

    public ObjectReference objRef;

    public int AVTypeCode;

    public byte[] rep;

    public static GenericObject allocate(ObjectManager om, ObjectReference objRef) {
	throw new FatalInternalException("not written yet");
    }

    public static GenericObject softAllocate(ObjectManager om, ObjectReference objRef) {
	throw new FatalInternalException("not written yet");
    }

    public static GenericObject allocateEmbedded(ObjectManager om, ObjectReference containerRef, int AVTypeCode) {
	throw new FatalInternalException("not written yet");
    }

    public abstract void fetch();

    public abstract void store(Object object);

    public abstract void createFullObject(Object object);

    public void deallocate() {
	throw new FatalInternalException("not written yet");
    }

    public byte[] getData() {
	throw new FatalInternalException("not written yet");
    }
}
