package COM.zenvenix.imp;

import COM.zenvenix.FatalInternalException;
import COM.zenvenix.IPersistent;
import COM.zenvenix.ObjectException;
import COM.zenvenix.Persistent;
import java.util.Enumeration;
import java.util.Stack;
import java.util.Vector;

/**
 * The in-memory table of a session: objects and their references.
 * Objects are held weakly, except writable ones, which are held until their changes are
 * committed or dropped. The barriers of an IPersistent are in its state (sign bit read
 * barrier, 0x02 write barrier), those of other objects in their reference's flags (0x01,
 * 0x02); the readable objects are those with the read barrier clear, the writable ones
 * those with the write barrier clear. Arrays, strings and wrappers made stale or destroyed
 * stay findable with their reference until forgetStaleObjects.
 */
public class ObjectTable {

    /**
     * During a commit: a null marker under the objects still to be written. Objects made
     * writable while it is not empty are pushed on it.
     */
    public Stack dirtyStack = new Stack();

    /**
     * Keyed by ObjectReference; an entry holds its object weakly, and strongly as well while
     * strong is set.
     */
    private WeakCache cache = new WeakCache();

    public ObjectTable(ObjectManager om) {
    }

    /**
     * An IPersistent keeps its barriers in its state, so the flag bits of its reference are never
     * read for it.
     */
    private static boolean hasReadBarrier(Object object, ObjectReference objRef) {
	if (object instanceof IPersistent)
	    return ((IPersistent) object).ODIgetState() < 0;
	return (objRef.flags & 1) != 0;
    }

    private static boolean hasWriteBarrier(Object object, ObjectReference objRef) {
	if (object instanceof IPersistent)
	    return (((IPersistent) object).ODIgetState() & 2) != 0;
	return (objRef.flags & 2) != 0;
    }

    private static void setWriteBarrier(Object object, ObjectReference objRef, boolean set) {
	if (object instanceof IPersistent)
	    Persistent.setWriteBarrier((IPersistent) object, set);
	else if (set)
	    objRef.flags |= 2;
	else
	    objRef.flags &= ~2;
    }

    /**
     * The reference of an object, or null when it is transient. With validate, a stale or
     * destroyed reference throws ObjectException; p3 is not used by this table.
     */
    public ObjectReference findObjRef(Object object, boolean validate, boolean p3) {
	ObjectReference objRef;
	if (object == null) {
	    return null;
	} else if (object instanceof IPersistent) {
	    objRef = ((IPersistent) object).ODIgetRef();
	} else {
	    // A non-IPersistent has no field for its reference, so it is looked up by the object in
	    // the cache.
	    WeakCache.Entry e = cache.entryOf(object);
	    objRef = e == null ? null : e.key;
	}
	// 0xc covers stale (4) and destroyed (8); when both are set, the destroyed message wins.
	if (objRef != null && validate && (objRef.flags & 0xc) != 0) {
	    if ((objRef.flags & 8) != 0)
		throw new ObjectException("Attempt to access a destroyed persistent object.");
	    throw new ObjectException("Attempt to access a stale persistent object. It was not retained by the transaction that last committed or aborted.");
	}
	return objRef;
    }

    /** The object of this table with a reference equal to objRef, or null. */
    public Object findObject(ObjectReference objRef) {
	WeakCache.Entry e = cache.find(objRef);
	return e == null ? null : e.value.get();
    }

    /** The object of this table that the encoded reference names, or null (also for a value). */
    public Object findObject(ObjectAccess objectAccess, byte[] image, int offset) {
	// A wrapper held in the slot itself has no reference to look up.
	if (objectAccess.isImmediateObject(image, offset))
	    return null;
	return findObject(ObjectReference.create(objectAccess, image, offset));
    }

    /** Sets (setLock) or clears the read barrier of an object; objRef may be null. */
    public void adjustReadBarrier(Object object, ObjectReference objRef, boolean setLock) {
	if (object instanceof IPersistent) {
	    Persistent.setReadBarrier((IPersistent) object, setLock);
	    return;
	}
	// With objRef null, a non-IPersistent must be in this table; otherwise findObjRef returns null
	// and the flag update throws.
	if (objRef == null)
	    objRef = findObjRef(object, false, true);
	if (setLock)
	    objRef.flags |= 1;
	else
	    objRef.flags &= ~1;
    }

    /**
     * Takes an object out of the table. With invalidate its reference is marked destroyed
     * (0x08) when destroyed is true, else stale (0x04); p3 is not used by this table.
     */
    public void removeAssociation(Object object, boolean destroyed, boolean p3, boolean invalidate) {
	ObjectReference objRef = findObjRef(object, false, true);
	if (objRef == null)
	    return;
	// The flag goes on the reference itself, so every holder of that reference sees it as invalid.
	if (invalidate)
	    objRef.flags |= destroyed ? 8 : 4;
	// An IPersistent is found through its own reference, other objects through the object itself.
	WeakCache.Entry e = object instanceof IPersistent ? cache.find(objRef) : cache.entryOf(object);
	// Removes only while the entry still holds this object, so an entry that now names another
	// object stays.
	if (e != null && e.value.get() == object)
	    cache.remove(e, invalidate && !(object instanceof IPersistent));
    }

    /** Enters an object with its reference, write barrier set, read barrier as given. */
    public void enterAssociation(ObjectReference objRef, Object object, boolean readBarrier) {
	cache.put(objRef, object);
	if (object instanceof IPersistent) {
	    IPersistent p = (IPersistent) object;
	    p.ODIsetRef(objRef);
	    Persistent.setReadBarrier(p, readBarrier);
	    Persistent.setWriteBarrier(p, true);
	} else {
	    // Keeps the other flag bits and sets the write barrier (2), adding the read barrier (1)
	    // when asked: 3 or 2.
	    objRef.flags = (short) ((objRef.flags & ~3) | (readBarrier ? 3 : 2));
	}
    }

    /** Enters an object with its reference, both barriers clear. */
    public void enterWritableAssociation(ObjectReference objRef, Object object) {
	WeakCache.Entry e = cache.put(objRef, object);
	if (object instanceof IPersistent) {
	    IPersistent p = (IPersistent) object;
	    p.ODIsetRef(objRef);
	    Persistent.setReadBarrier(p, false);
	    Persistent.setWriteBarrier(p, false);
	} else {
	    // Clears only the two barrier bits; the stale and destroyed bits stay.
	    objRef.flags &= ~3;
	}
	noteWritable(e, object);
    }

    private void noteWritable(WeakCache.Entry e, Object object) {
	// The strong hold keeps the object from being collected while its changes are unwritten.
	e.strong = object;
	// The stack is non-empty only after initDirtyStack, so an object made writable during a commit
	// is still pushed to be written.
	if (!dirtyStack.empty())
	    dirtyStack.push(object);
    }

    /** Whether the object is in this table with its reference. */
    public boolean isPersistentThisTable(Object object) {
	if (object instanceof IPersistent) {
	    ObjectReference objRef = ((IPersistent) object).ODIgetRef();
	    // The reference alone is not enough: the table must map it back to this very object.
	    return objRef != null && findObject(objRef) == object;
	}
	WeakCache.Entry e = cache.entryOf(object);
	return e != null && e.live;
    }

    /** Clears the write barrier of an object of this table. */
    public void makeWritable(Object object) {
	// Precondition: the object is in this table; otherwise e is null and the next line throws.
	WeakCache.Entry e = object instanceof IPersistent
	    ? cache.find(((IPersistent) object).ODIgetRef()) : cache.entryOf(object);
	setWriteBarrier(object, e.key, false);
	noteWritable(e, object);
    }

    private static final int ALL = 0, READABLE = 1, WRITABLE = 2;

    /**
     * A snapshot holding its objects strongly, so none is collected while it is walked; entries
     * already collected are skipped.
     */
    private WeakCache.WeakCacheEnumeration elements(int which) {
	Vector entries = cache.entries(true);
	Vector objects = new Vector(entries.size());
	Vector keys = new Vector(entries.size());
	for (int i = 0; i < entries.size(); i++) {
	    WeakCache.Entry e = (WeakCache.Entry) entries.elementAt(i);
	    Object object = e.value.get();
	    if (object == null
		|| which == READABLE && hasReadBarrier(object, e.key)
		|| which == WRITABLE && hasWriteBarrier(object, e.key))
		continue;
	    objects.addElement(object);
	    keys.addElement(e.key);
	}
	return new WeakCache.WeakCacheEnumeration(objects, keys);
    }

    public WeakCache.WeakCacheEnumeration getObjects() {
	return elements(ALL);
    }

    public WeakCache.WeakCacheEnumeration getReadableObjects() {
	return elements(READABLE);
    }

    public WeakCache.WeakCacheEnumeration getWritableObjects() {
	return elements(WRITABLE);
    }

    /** Drops the entries of collected objects, when p. */
    public void readableObjectCleanup(boolean p) {
	if (p)
	    cache.purge(false);
    }

    /**
     * After a completed commit or at a transaction boundary: sets the write barrier of every
     * writable object again and stops holding it. Otherwise the objects stay writable.
     */
    public void dirtyObjectCleanup(boolean completed) {
	// An incomplete commit leaves the objects writable and held strongly, so their changes are
	// kept.
	if (!completed)
	    return;
	Vector entries = cache.entries(true);
	for (int i = 0; i < entries.size(); i++) {
	    WeakCache.Entry e = (WeakCache.Entry) entries.elementAt(i);
	    Object object = e.value.get();
	    if (object != null && !hasWriteBarrier(object, e.key))
		setWriteBarrier(object, e.key, true);
	    // Dropped for every entry, so after this the table holds objects only weakly.
	    e.strong = null;
	}
    }

    /** Loads dirtyStack with the null marker, then the writable objects. */
    public void initDirtyStack() {
	// Clears whatever an earlier commit left on the stack.
	dirtyStack.removeAllElements();
	// The marker makes the stack non-empty before any object is pushed, and it lies under them
	// all.
	dirtyStack.push(null);
	Enumeration e = getWritableObjects();
	while (e.hasMoreElements())
	    dirtyStack.push(e.nextElement());
    }

    /** The chain lengths of the table, a debugging aid. */
    public Enumeration getBuckets() {
	return cache.chainLengths();
    }

    /** Checks that each live entry is found by its key and, for an IPersistent, holds it. */
    public void validate(ObjectManager om) {
	Vector entries = cache.entries(true);
	for (int i = 0; i < entries.size(); i++) {
	    WeakCache.Entry e = (WeakCache.Entry) entries.elementAt(i);
	    Object object = e.value.get();
	    if (object == null)
		continue;
	    // An entry must be the one its own key finds, and an IPersistent's own reference must be
	    // that same key.
	    if (cache.find(e.key) != e
		|| object instanceof IPersistent && ((IPersistent) object).ODIgetRef() != e.key)
		throw new FatalInternalException("Object table entry for " + ObjectManager.objectIDString(object) + " is inconsistent.");
	}
    }

    /** Forgets the stale and destroyed objects still remembered with their references. */
    public void forgetStaleObjects() {
	cache.purge(true);
    }
}
