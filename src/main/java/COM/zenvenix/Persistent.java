package COM.zenvenix;

import COM.zenvenix.imp.ObjectReference;

/**
 * The base class of persistence-capable classes.
 * It keeps the state byte (sign bit: read barrier, the object is hollow; 0x02: write
 * barrier, the object is not dirty; 0x04: made lazily during a commit) and the reference
 * of the object. A new object is transient: state 0, no reference.
 */
public abstract class Persistent implements IPersistent {

    /**
     * Marked transient, so Java serialization carries neither the state nor the reference.
     */
    private transient byte ODIstate;

    private transient ObjectReference ODIref;

    public static void setReadBarrier(IPersistent object, boolean set) {
	byte state = object.ODIgetState();
	// 0x80 is the sign bit, so the state byte is negative while the read barrier is set. The mask
	// leaves the other bits as they were.
	object.ODIsetState((byte) (set ? state | 0x80 : state & ~0x80));
    }

    public static void setWriteBarrier(IPersistent object, boolean set) {
	byte state = object.ODIgetState();
	// A set write barrier means the object is not dirty, so clearing it marks the object dirty.
	object.ODIsetState((byte) (set ? state | 2 : state & ~2));
    }

    public static boolean isLazyObject(IPersistent object) {
	return (object.ODIgetState() & 4) != 0;
    }

    public static void setLazyObject(IPersistent object, boolean lazy) {
	byte state = object.ODIgetState();
	// Changes only bit 0x04 and keeps both barrier bits.
	object.ODIsetState((byte) (lazy ? state | 4 : state & ~4));
    }

    /** A hash code that does not depend on the contents. */
    public int transientHashCode() {
	// Uses the identity hash, so it reads no fields and stays the same whether the object is
	// hollow or not.
	return System.identityHashCode(this);
    }

    public byte ODIgetState() {
	return ODIstate;
    }

    public void ODIsetState(byte state) {
	ODIstate = state;
    }

    public ObjectReference ODIgetRef() {
	return ODIref;
    }

    public void ODIsetRef(ObjectReference ref) {
	ODIref = ref;
    }

    /** Persistent has no fields of its own: subclasses load theirs, then call this. */
    public void initializeContents(GenericObject genObj) {
    }

    public void flushContents(GenericObject genObj) {
    }

    public void clearContents() {
    }

    public void preDestroyPersistent() {
    }

    public void postInitializeContents() {
    }

    public void preFlushContents() {
    }

    public void preClearContents() {
    }
}
