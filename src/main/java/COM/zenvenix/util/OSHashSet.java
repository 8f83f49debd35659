package COM.zenvenix.util;

import COM.zenvenix.ClassInfo;
import COM.zenvenix.Field;
import COM.zenvenix.GenericObject;
import COM.zenvenix.Persistent;
import COM.zenvenix.imp.ObjectManager;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A persistent set. Its elements are the keys of an OSHashtable
 * that maps each element to itself.
 */
public class OSHashSet extends Persistent implements Set, IndexedCollection {

    private OSHashtable table;

    private static final ClassInfo INFO = ClassInfo.register(new Info());

    /** The class info: field 1 table. */
    static class Info extends ClassInfo {

	private static final Field[] fields = { new Field("table", (byte)11) };

	public Class getPersistentClass() {
	    return OSHashSet.class;
	}

	public Field[] getFields() {
	    return fields;
	}

	public Object create() {
	    return new OSHashSet(this);
	}
    }

    public void initializeContents(GenericObject go) {
	table = (OSHashtable)go.getClassField(1, INFO);
	super.initializeContents(go);
    }

    public void flushContents(GenericObject go) {
	go.setClassField(1, table, INFO);
	super.flushContents(go);
    }

    public void clearContents() {
	table = null;
	super.clearContents();
    }

    /** A hollow set, for a stored one. */
    protected OSHashSet(ClassInfo info) {
    }

    /** Path -> OSIndexMap of the indexes on the elements, kept in memory only */
    private Hashtable indexes = new Hashtable();

    /**
     * Constructs a new, empty set.
     *
     * @param initialSize The initial capacity
     */
    public OSHashSet(int initialSize) {
	table = new OSHashtable(initialSize);
    }

    /**
     * Adds an element unless an equal one is already in the set.
     *
     * @return true if the set did not already hold the element
     */
    public boolean add(Object element) {
	// A negative state marks a hollow set whose table is not loaded yet; clearContents leaves
	// table null.
	if (ODIgetState() < 0)
	    ObjectManager.fetch(this);
	// A non-null result means an equal element was already present, so the indexes are left as
	// they are.
	if (table.put(element, element) != null)
	    return false;
	// Every index gets the new element so that its entries stay in step with the set.
	for (Enumeration e = indexes.elements(); e.hasMoreElements();)
	    ((OSIndexMap)e.nextElement()).add(element);
	return true;
    }

    /**
     * Removes an element.
     *
     * @return true if the set held the element
     */
    public boolean remove(Object element) {
	if (ODIgetState() < 0)
	    ObjectManager.fetch(this);
	// old is the stored element, which is the object the indexes were given.
	Object old = table.remove(element);
	// A null result means the element was absent, so the indexes are not touched.
	if (old == null)
	    return false;
	for (Enumeration e = indexes.elements(); e.hasMoreElements();)
	    ((OSIndexMap)e.nextElement()).remove(old);
	return true;
    }

    /**
     * Returns an iterator over the elements.
     */
    public Iterator iterator() {
	if (ODIgetState() < 0)
	    ObjectManager.fetch(this);
	// The elements are the table's keys, so the key view is the element sequence.
	return table.keySet().iterator();
    }

    /**
     * Adds an index on a path of fields of the elements, which are
     * of class elementType.
     */
    public void addIndex(Class elementType, String path) {
	// The index is filled from the current elements before it is registered. After that, add and
	// remove keep it current.
	OSIndexMap index = new OSIndexMap(elementType, path);
	for (Iterator i = iterator(); i.hasNext();)
	    index.add(i.next());
	// An index already on this path is replaced. Indexes are not among the stored fields, so a set
	// loaded from the store starts with none.
	indexes.put(path, index);
    }

    /**
     * Returns the index on path, or null if there is none.
     * elementType and isIndexed are not used.
     */
    public IndexMap getIndex(Class elementType, String path, boolean isIndexed) {
	return (IndexMap)indexes.get(path);
    }
}
