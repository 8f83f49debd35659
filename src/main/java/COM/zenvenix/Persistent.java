package COM.zenvenix;

import COM.zenvenix.imp.ObjectReference;

/**
 * The base class of persistence-capable classes.
 */
public abstract class Persistent implements IPersistent {

    public static void setReadBarrier(IPersistent object, boolean set) {
	throw new FatalInternalException("not written yet");
    }

    public static void setWriteBarrier(IPersistent object, boolean set) {
	throw new FatalInternalException("not written yet");
    }

    public static boolean isLazyObject(IPersistent object) {
	throw new FatalInternalException("not written yet");
    }

    public static void setLazyObject(IPersistent object, boolean lazy) {
	throw new FatalInternalException("not written yet");
    }

    public int transientHashCode() {
	throw new FatalInternalException("not written yet");
    }

    public byte ODIgetState() {
	throw new FatalInternalException("not written yet");
    }

    public void initializeContents(GenericObject genObj) {
	throw new FatalInternalException("not written yet");
    }

    public void flushContents(GenericObject genObj) {
	throw new FatalInternalException("not written yet");
    }

    public void clearContents() {
	throw new FatalInternalException("not written yet");
    }

    public void preDestroyPersistent() {
	throw new FatalInternalException("not written yet");
    }

    public void ODIsetState(byte state) {
	throw new FatalInternalException("not written yet");
    }

    public ObjectReference ODIgetRef() {
	throw new FatalInternalException("not written yet");
    }

    public void ODIsetRef(ObjectReference ref) {
	throw new FatalInternalException("not written yet");
    }

    public void postInitializeContents() {
	throw new FatalInternalException("not written yet");
    }

    public void preFlushContents() {
	throw new FatalInternalException("not written yet");
    }

    public void preClearContents() {
	throw new FatalInternalException("not written yet");
    }
}
