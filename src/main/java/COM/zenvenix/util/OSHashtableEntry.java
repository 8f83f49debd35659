package COM.zenvenix.util;

import COM.zenvenix.ClassInfo;
import COM.zenvenix.Field;
import COM.zenvenix.GenericObject;
import COM.zenvenix.Persistent;
import COM.zenvenix.imp.ObjectManager;

/**
 * A persistent node of an OSHashtable chain.
 * It is also the Map.Entry that the entries view hands out.
 */
public class OSHashtableEntry extends Persistent implements Map.Entry {

    int hash;

    Object key;

    Object element;

    /**
     * Other code reads next directly only on a loaded entry; getNext and setNext carry the state
     * checks.
     */
    OSHashtableEntry next;

    private static final ClassInfo INFO = ClassInfo.register(new Info());

    /** The class info: fields 1 hash, 2 key, 3 element, 4 next. */
    static class Info extends ClassInfo {

	private static final Field[] fields = {
	    new Field("hash", (byte)4),
	    new Field("key", (byte)11),
	    new Field("element", (byte)11),
	    new Field("next", (byte)11)
	};

	public Class getPersistentClass() {
	    return OSHashtableEntry.class;
	}

	public Field[] getFields() {
	    return fields;
	}

	public Object create() {
	    return new OSHashtableEntry(this);
	}
    }

    public void initializeContents(GenericObject go) {
	hash = go.getIntField(1, INFO);
	key = go.getClassField(2, INFO);
	element = go.getClassField(3, INFO);
	next = (OSHashtableEntry)go.getClassField(4, INFO);
	super.initializeContents(go);
    }

    public void flushContents(GenericObject go) {
	go.setIntField(1, hash, INFO);
	go.setClassField(2, key, INFO);
	go.setClassField(3, element, INFO);
	go.setClassField(4, next, INFO);
	super.flushContents(go);
    }

    public void clearContents() {
	hash = 0;
	key = null;
	element = null;
	next = null;
	super.clearContents();
    }

    /** A hollow entry, for a stored one. */
    OSHashtableEntry(ClassInfo info) {
    }

    OSHashtableEntry(Object key, Object element, int hash) {
	this.key = key;
	this.element = element;
	this.hash = hash;
    }

    /** Returns the next entry of the chain, fetching this one first. */
    OSHashtableEntry getNext() {
	// A negative state marks a hollow entry whose fields are not loaded yet.
	if (ODIgetState() < 0)
	    ObjectManager.fetch(this);
	return next;
    }

    /** Links the next entry of the chain, dirtying this one first. */
    void setNext(OSHashtableEntry next) {
	// When bit 2 of the state is set, the entry is marked dirty through ObjectManager before its
	// link changes.
	if ((ODIgetState() & 2) != 0)
	    ObjectManager.dirty(this);
	this.next = next;
    }

    /** Destroys this entry and the entries that follow it. */
    void destroyChain() {
	OSHashtableEntry e = this;
	while (e != null) {
	    // The link is read first because e is not read again after it is destroyed.
	    OSHashtableEntry following = e.getNext();
	    e.preDestroyPersistent();
	    ObjectManager.destroy(e);
	    e = following;
	}
    }

    /**
     * Copies this entry and the entries that follow it. The keys
     * and elements are shared, not copied.
     */
    public Object clone() {
	OSHashtableEntry first = null;
	OSHashtableEntry last = null;
	OSHashtableEntry e = this;
	while (e != null) {
	    // getNext fetches e, so e.key, e.element and e.hash are loaded before they are copied.
	    OSHashtableEntry following = e.getNext();
	    OSHashtableEntry copy = new OSHashtableEntry(e.key, e.element, e.hash);
	    // The copies are new objects, so they are linked directly and not through setNext.
	    if (last == null)
		first = copy;
	    else
		last.next = copy;
	    last = copy;
	    e = following;
	}
	// first is never null, because the loop runs at least once for this entry.
	return first;
    }

    public Object getKey() {
	if (ODIgetState() < 0)
	    ObjectManager.fetch(this);
	return key;
    }

    public Object getValue() {
	if (ODIgetState() < 0)
	    ObjectManager.fetch(this);
	return element;
    }
}
