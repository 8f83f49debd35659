package COM.zenvenix.imp;

import COM.zenvenix.FatalInternalException;
import java.util.Enumeration;
import java.util.Stack;

/**
 * The in-memory table of a session: objects and their references.
 */
public class ObjectTable {

    public Stack dirtyStack;

    public ObjectTable(ObjectManager om) {
	throw new FatalInternalException("not written yet");
    }

    public ObjectReference findObjRef(Object object, boolean validate, boolean p3) {
	throw new FatalInternalException("not written yet");
    }

    public Object findObject(ObjectReference objRef) {
	throw new FatalInternalException("not written yet");
    }

    public Object findObject(ObjectAccess objectAccess, byte[] image, int offset) {
	throw new FatalInternalException("not written yet");
    }

    public void adjustReadBarrier(Object object, ObjectReference objRef, boolean setLock) {
	throw new FatalInternalException("not written yet");
    }

    public void removeAssociation(Object object, boolean p2, boolean p3, boolean p4) {
	throw new FatalInternalException("not written yet");
    }

    public void enterAssociation(ObjectReference objRef, Object object, boolean readBarrier) {
	throw new FatalInternalException("not written yet");
    }

    public void enterWritableAssociation(ObjectReference objRef, Object object) {
	throw new FatalInternalException("not written yet");
    }

    public boolean isPersistentThisTable(Object object) {
	throw new FatalInternalException("not written yet");
    }

    public void makeWritable(Object object) {
	throw new FatalInternalException("not written yet");
    }

    public WeakCache.WeakCacheEnumeration getObjects() {
	throw new FatalInternalException("not written yet");
    }

    public WeakCache.WeakCacheEnumeration getReadableObjects() {
	throw new FatalInternalException("not written yet");
    }

    public WeakCache.WeakCacheEnumeration getWritableObjects() {
	throw new FatalInternalException("not written yet");
    }

    public void readableObjectCleanup(boolean p) {
	throw new FatalInternalException("not written yet");
    }

    public void dirtyObjectCleanup(boolean completed) {
	throw new FatalInternalException("not written yet");
    }

    public void initDirtyStack() {
	throw new FatalInternalException("not written yet");
    }

    public Enumeration getBuckets() {
	throw new FatalInternalException("not written yet");
    }

    public void validate(ObjectManager om) {
	throw new FatalInternalException("not written yet");
    }

    public void forgetStaleObjects() {
	throw new FatalInternalException("not written yet");
    }
}
