package COM.zenvenix.util;

import COM.zenvenix.ClassInfo;
import COM.zenvenix.FatalInternalException;
import COM.zenvenix.GenericObject;
import COM.zenvenix.IPersistent;
import COM.zenvenix.ObjectNotFoundException;
import COM.zenvenix.ObjectStoreConstants;
import COM.zenvenix.ObjectStoreException;
import COM.zenvenix.ReferencedObjectNotFoundException;
import COM.zenvenix.imp.ObjectManager;
import COM.zenvenix.imp.Primes;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Enumeration;

/**
 * A persistent-capable implementation
 * of a Hashtable. Although this class <b>does not</b> subclass the
 * java.util.Hashtable class, it contains most of that class's methods.
 * In addition, this class contains the methods of the
 * Map interface.
 * <p>
 * Key objects and value objects are compared using their
 * <i>hashCode</i> and <i>equals</i> methods. This implies that
 * only objects which implement the <i>hashCode</i> and <i>equals</i>
 * methods consistently can be stored.
 * Furthermore, the modifying methods in the implementation wait for
 * the completion of other threads that are also calling
 * modifying methods on the same object of this implementation.
*/
public class OSHashtable extends OSDictionary implements Cloneable, Serializable {

    //
    // TYPES
    //

    static final int KEYS = 0;
    static final int VALUES = 1;
    static final int ENTRIES = 2;

    //
    // DATA
    //

    OSHashtableEntry [] table;

    // whenever nEntries < 0, that is a flag that
    // the implementation has a lazy table with -nEntries slots
    private int nEntries;
    private int reorgThreshold;
    /**
     * When altRep is set, the local table and counters are ignored.
     */
    private OSDictionary altRep;    // when set, all operations are delegated to it

    /**
     * This is the average chain length allowed before the table grows.
     */
    private static final int entriesPerSlot = 10;
    private static boolean lazyAllocationDefault = false;

    //
    // imp.Persistent
    //

    private static final ClassInfo OSHI = ClassInfo.register(new OSHashtableInfo());

    /**
     * Field indices 1 to 4 must stay in step with flushContents and the registered class info.
     */
    public void initializeContents(GenericObject go) {
        table = (OSHashtableEntry [])go.getArrayField(1, OSHI);
        nEntries = go.getIntField(2, OSHI);
        reorgThreshold = go.getIntField(3, OSHI);
        altRep = (OSDictionary)go.getClassField(4, OSHI);

        super.initializeContents(go);
    }

    /**
     * The same indices as initializeContents must be used, or fields are restored into the wrong
     * slots.
     */
    public void flushContents(GenericObject go) {
        go.setArrayField(1, table, OSHI);
        go.setIntField(2, nEntries, OSHI);
        go.setIntField(3, reorgThreshold, OSHI);
        go.setClassField(4, altRep, OSHI);
        super.flushContents(go);
    }

    public void clearContents() {
        table = null;
        nEntries = 0;
        reorgThreshold = 0;
        altRep = null;
        super.clearContents();
    }

    /**
     * Entry chains and the bucket array are destroyed before this object itself.
     */
    public synchronized void destroy() {
	preDestroyPersistent();
	ObjectManager.destroy(this);
    }

    /**
     * The object and its bucket array are fetched first so that every chain can be reached and
     * destroyed.
     */
    public void preDestroyPersistent() {
	if (ODIgetState() < 0)
	    ObjectManager.fetch(this);

	if (table == null)
	    return;

	if ((table.length > 0) && (table[0] == null))
	    ObjectManager.fetch(table);
	for (int i = 0; i < table.length; i++) {
	    if (table[i] != null)
		(table[i]).destroyChain();
	}
	// The array gets its own pre-destroy hook, if it has one, before it is destroyed.
	if (((Object)table) instanceof IPersistent) {
	    ((IPersistent)(Object)table).preDestroyPersistent();
	}
	
	ObjectManager.destroy(table);
    }

    //
    // HASHTABLE-SPECIFIC IMPLEMENTATION METHODS
    //

    private int recommendedSlots(int suggestedSize)
    {
        return Primes.nextPrime(suggestedSize);
    }

    /**
     * The table grows by about half: a length of 7 asks for the next prime from 10.
     */
    private void grow()
    {
        // increase the size of table by a factor 3/2
        reorg(Primes.nextPrime((table.length * 3) / 2));
    }

    // Rehash all entries into a new table of nSlots buckets.
    private void reorg(int nSlots) {
	// Make sure we're dirty before we muck with table
	// The object must be dirty before reorgThreshold and table change, or the new values may not
	// be flushed.
	if ((ODIgetState() & 2) != 0) {
	    ObjectManager.dirty(this);
        }
	// Growth is triggered once the entry count reaches ten times the slot count. For example, 7
	// slots give a threshold of 70.
	reorgThreshold = nSlots * entriesPerSlot;
        OSHashtableEntry [] oldTable = null;
        OSHashtableEntry [] newTable = null;
        oldTable = table;
        newTable = new OSHashtableEntry[nSlots];
	for (int i = 0; (oldTable != null) && (i < oldTable.length); i++) {
	    OSHashtableEntry oldEntry = oldTable[i];
	    while (oldEntry != null) {
                OSHashtableEntry thisEntry = oldEntry;
		oldEntry = oldEntry.getNext();
                // Do not create new entries, but move existing entries over
                int newIndex = (thisEntry.hash & 0x7fffffff) % newTable.length;
                // Existing entries are relinked rather than copied, so the key/value objects keep
                // their identity. Order within a bucket may come out reversed.
                thisEntry.setNext(newTable[newIndex]);
                newTable[newIndex] = thisEntry;
            }
        }
	// This runs only after every entry has moved to newTable. Destroying the old array earlier
	// would lose the chains it still heads.
	if (oldTable != null) {
	    if (((Object)oldTable) instanceof IPersistent)
		((IPersistent)(Object)oldTable).preDestroyPersistent();
    
	    ObjectManager.destroy(oldTable);
	}
	table = newTable;
    }

    private void allocateLazyTable() {
	// reorg must read the negative nEntries (the pending slot count) before it is reset to 0 for
	// the first real entry.
	reorg(-(nEntries));
	nEntries = 0;
    }

    /**
     * Requires table to be non-null; callers check for a lazy table first. The key is fetched
     * before hashCode() so its contents are available for hashing.
     */
    private OSHashtableEntry findEntry(Object key) {
	if (key instanceof IPersistent) {
	    IPersistent pKey = (IPersistent)key;
	    if (pKey.ODIgetState() < 0)
		ObjectManager.fetch(pKey);
	} else if (key.getClass().isArray())
	    ObjectManager.fetch(key);

        int hash = key.hashCode();
        // A null first slot is taken to mean the array body may not be fetched yet. An empty
        // bucket 0 also triggers the fetch.
        if ((table.length > 0) && (table[0] == null))
            ObjectManager.fetch(table);
        // The sign bit is cleared so the index is never negative. For example, hash -7 becomes
        // 0x7ffffff9 (2147483641), and 2147483641 % 11 gives bucket 6.
        int index = (hash & 0x7fffffff) % table.length;
	ObjectNotFoundException foundRef = null;
        for (OSHashtableEntry e = table[index]; e != null; e = e.next) {
	    try {
		if (e.ODIgetState() < 0)
		    ObjectManager.fetch(e);
		boolean match = (e.hash == hash);
		if (match) {
		    Object existingKey = e.key;
		    if (existingKey instanceof IPersistent) {
			IPersistent pExist = (IPersistent)existingKey;
			if (pExist.ODIgetState() < 0)
			    ObjectManager.fetch(pExist);
		    } else if (existingKey.getClass().isArray())
			ObjectManager.fetch(existingKey);
		    match = (key.equals(e.key));
		}
		if (match) {
		    return e;
		}
	    } catch (ObjectNotFoundException onfe) {
		if (foundRef == null)
		    foundRef = onfe;
	    }
        }
	if (foundRef != null)
	    throwReferencedObjectNotFoundException(foundRef, true);

        return null;
    }

    // return true iff the entry has this hash code and
    // its key is equals() to key
    private boolean matchEntry(OSHashtableEntry entry, Object key,
			       int hash)
    {
	if (entry.ODIgetState() < 0)
	    ObjectManager.fetch(entry);

	if (entry.hash == hash) {
	    Object existingKey = entry.key;
	    if (existingKey instanceof IPersistent) {
		IPersistent pExist = (IPersistent)existingKey;
		if (pExist.ODIgetState() < 0)
		    ObjectManager.fetch(pExist);
	    } else if (existingKey.getClass().isArray())
		ObjectManager.fetch(existingKey);

	    if (key.equals(entry.key))
		return true;
	}
	return false;
    }

    //
    // JAVA.UTIL.HASHTABLE-COMPATIBLE IMPLEMENTATION METHODS
    //

    private static void checkNull(Object obj, String argname,
				  String methodname) {
	// The message names both the argument and the method, for example "The key argument to
	// OSHashtable.get is null."
	if (obj == null)
	    throw new NullPointerException("The "+argname+" argument"
					   +" to OSHashtable."+methodname
					   +" is null.");
    }

    protected OSHashtable(ClassInfo clsinfo) {
    }

    /**
     * Constructs a new, empty hashtable with the specified initial
     * capacity, with capability to expand on demand.
     *
     * @param initialSize The initial capacity
     */
    public OSHashtable(int initialSize)
    {
        this(initialSize, lazyAllocationDefault);
    }

    /**
     * Constructs a new, empty hashtable with the specified initial
     * capacity, with capability to expand on demand.
     *
     * @param initialSize The initial capacity
     * @param lazy if true, the internal table is not allocated until
     * the first put.
     */
    public OSHashtable(int initialSize, boolean lazy)
    {
        // Zero or negative capacities are rejected before any slot arithmetic.
        if (initialSize <= 0)
            throw new IllegalArgumentException("OSHashtable");

	// Small sizes are raised to one slot's worth. For example, 5 becomes 10, and 10 / 10 asks for
	// 1 slot, while the default 50 asks for 5 slots.
	if (initialSize < entriesPerSlot)
	    initialSize = entriesPerSlot;
        int tableSize = recommendedSlots(initialSize / entriesPerSlot);
	if (lazy) {
	    // Record the table size as a negative nEntries;
	    // the table is allocated when the first entry is put.
	    nEntries = -tableSize;
	} else
	    reorg(tableSize);
    }

    /**
     * Constructs a new, empty hashtable.
     */
    public OSHashtable()
    {
        this(50);
    }

    /**
     * Returns the number of items in this Hashtable
     *
     * @return the number of items in this Hashtable
     */
    public int size()
    {
	if (ODIgetState() < 0)
	    ObjectManager.fetch(this);
	
	// A lazy table reports 0 here because nEntries then holds the negated slot count, not an entry
	// count.
	if (nEntries < 0)
	    return 0;
	
	if (altRep != null)
	    return altRep.size();
	
        return nEntries;
    }

    /**
     * Returns true if this Hashtable contains no items
     *
     * @return true if this Hashtable contains no items
     */
    public boolean isEmpty()
    {
	if (ODIgetState() < 0)
	    ObjectManager.fetch(this);

	if (altRep != null)
	    return altRep.isEmpty();
	// A lazy table holds no entries, so it counts as empty.
	if (table == null)
	    return true;
	
        return (nEntries == 0);
    }

    /**
     * Returns an Enumeration of keys into this Hashtable
     *
     * @return an Enumeration of the keys in this Hashtable
     */
    public synchronized IndexIterator keys() {
	if (ODIgetState() < 0)
	    ObjectManager.fetch(this);

	if (altRep != null)
	    return altRep.keys();
	if (table == null)
	    return EmptyEnumerator.theEmptyEnumerator;
        return new OSHashtableIterator(this, KEYS);
    }

    /**
     * Returns an Enumeration containing all the values in this Hashtable.
     *
     * @return an Enumeration containing all the values of this Hashtable
     */
    public synchronized IndexIterator elements() {
	if (ODIgetState() < 0)
	    ObjectManager.fetch(this);

	if (altRep != null)
	    return altRep.elements();
	if (table == null)
	    return EmptyEnumerator.theEmptyEnumerator;
        return new OSHashtableIterator(this, VALUES);
    }

    /**
     * Tests if this Hashtable contains the specified value.
     *
     * @param candidate A value to search
     * @return true if the element is in this Hashtable, false otherwise
     */
    public synchronized boolean contains(Object candidate)
    {
	checkNull(candidate, "value", "contains");
	if (ODIgetState() < 0)
	    ObjectManager.fetch(this);

	if (altRep != null)
	    return altRep.contains(candidate);
	if (table == null)
	    return false;
	
	if ((table.length > 0) && (table[0] == null))
	    ObjectManager.fetch(table);

	// Make sure that if check matching arrays by content that
	// both candidate and compared-to array object body available.
	if (candidate instanceof IPersistent) {
	    IPersistent pCand = (IPersistent)candidate;
	    if (pCand.ODIgetState() < 0)
		ObjectManager.fetch(pCand);
	} else if (candidate.getClass().isArray())
	    ObjectManager.fetch(candidate);

	ObjectNotFoundException foundRef = null;
        // This is a full scan of every bucket, so its cost grows with table size, not bucket
        // length.
        for (int index = 0; index < table.length; index++) {
            for (OSHashtableEntry elem = table[index]; elem != null; elem = elem.next) {
		if (elem.ODIgetState() < 0)
		    ObjectManager.fetch(elem);
		try {
		    if (elem.element instanceof IPersistent) {
			IPersistent pElement = (IPersistent)elem.element;
			if (pElement.ODIgetState() < 0)
			    ObjectManager.fetch(pElement);
		    } else if (elem.element.getClass().isArray())
			ObjectManager.fetch(elem.element);
		    
		    if (elem.element.equals(candidate))
			return true;
		} catch (ObjectNotFoundException onfe) {
		    if (foundRef == null)
			foundRef = onfe;
		}
            }
        }
	if (foundRef != null)
	    throwReferencedObjectNotFoundException(foundRef, false);
        return false;
    }
    
    public boolean containsKey(Object key)
    {
	return containsKey(key, false);
    }
    /**
     * Tests if the some element has the same key according to
     * the equals() method.
     *
     * @param key A key to search
     * @param evictAfterFind indicates if the matching entry will
     *          be evicted after it is found.
     * @return true if the element is in this Hashtable, false otherwise
     */
    public synchronized boolean containsKey(Object key, boolean evictAfterFind) {
	// Null keys are rejected, matching put, which never stores a null key.
	checkNull(key, "key", "containsKey");
	if (ODIgetState() < 0)
	    ObjectManager.fetch(this);

	if (altRep != null)
	    return altRep.containsKey(key);
	if (table == null)
	    return false;
        OSHashtableEntry e = findEntry(key);
	boolean foundFlag = (e != null);

	// The entry is evicted only after foundFlag has been taken from it.
	if (evictAfterFind)
	    if (e!= null)
		ObjectManager.evict(e, ObjectStoreConstants.RETAIN_HOLLOW);

        return foundFlag;
    }

    /**
     * Returns an element from this Hashtable with the same key
     * according to the equals() method.
     *
     * @param key A key to search
     * @return the object corresponding to the key
     */
    public Object get(Object key)
    {
	return get(key, false);
    }

    /**
     * Returns an element from this Hashtable with the same key
     * according to the equals() method.
     *
     * @param key A key to search
     * @param evictAfterFind indicates if the matching entry will
     *          be evicted after it is found.
     * @return the object corresponding to the key
     */
    public synchronized Object get(Object key, boolean evictAfterFind)
    {
	checkNull(key, "key", "get");
	if (ODIgetState() < 0)
	    ObjectManager.fetch(this);
	
	if (altRep != null)
	    return altRep.get(key);
	if (table == null)
	    return null;
        OSHashtableEntry e = findEntry(key);
        if (e == null)
            return null;

	// The element is read before any eviction so the returned value is unaffected.
	Object ret = e.element;
	if (evictAfterFind)
	    if (e!= null)
		ObjectManager.evict(e, ObjectStoreConstants.RETAIN_HOLLOW);

        return ret;
    }

    /**
     * Returns an object that was given to a put which is equals() to key argument.
     * This method is similar to get, but returns the stored key object
     * instead of the value.
     *
     * @param key A key to search
     * @return the stored key object equal to the key
     */
    public Object getKey(Object key)
    {
	return getKey(key, false);
    }

    /**
     * Returns an object that was given to a put which is equals() to key argument.
     * This method is similar to get, but returns the stored key object
     * instead of the value.
     *
     * @param key A key to search
     * @param evictAfterFind indicates if the matching entry will
     *          be evicted after it is found.
     * @return the stored key object equal to the key
     */
    public synchronized Object getKey(Object key, boolean evictAfterFind)
    {
	checkNull(key, "key", "getKey");
	if (ODIgetState() < 0)
	    ObjectManager.fetch(this);

	if (altRep != null)
	    return altRep.getKey(key);
	if (table == null)
	    return null;

        OSHashtableEntry e = findEntry(key);
        if (e == null)
            return null;

	Object ret = e.key;
	if (evictAfterFind)
	    if (e!= null)
		ObjectManager.evict(e, ObjectStoreConstants.RETAIN_HOLLOW);

        return ret;
    }

    /**
     * Maps the specified key to the specified value in this Hashtable. The
     * elements can be retrieved using get/getKey (with a key object that
     * is equal to key object in put).
     *
     * @param key the key to be placed into the HashTable
     * @param value the value to be placed into the HashTable
     * @return the previous value of the specified key in this hashtable,
     *		or null if it did not have one.
     */
    public synchronized Object put(Object key, Object value) {

	checkNull(key, "key", "put");
	checkNull(value, "value", "put");
	if (ODIgetState() < 0)
	    ObjectManager.fetch(this);
	
	if (altRep != null)
	    return altRep.put(key, value);

	// A lazy table is allocated on the first put. The table[0] fetch is skipped because the new
	// array has no stored body.
	if (table == null)
	    allocateLazyTable();
	else if ((table.length > 0) && (table[0] == null))
	    ObjectManager.fetch(table);

	// Make sure that the key's contents are available
	// for hashCode() and equals().
	if (key instanceof IPersistent) {
	    IPersistent pkey = (IPersistent)key;
	    if (pkey.ODIgetState() < 0)
		ObjectManager.fetch(pkey);
	} else if (key.getClass().isArray())
	    ObjectManager.fetch(key);

        int hash = key.hashCode();
        int index = (hash & 0x7fffffff) % table.length;
	Object oldPut = null;
	ObjectNotFoundException foundRef = null;
        for(OSHashtableEntry entry = table[index]; entry != null;
                                                    entry = entry.next) {
	    boolean match = false;
	    try {
		if (entry.ODIgetState() < 0)
		    ObjectManager.fetch(entry);
		
		match = entry.hash == hash;
		if (match) {
		    Object entryKey = entry.key;
		    if (entryKey instanceof IPersistent) {
			IPersistent pentryKey = (IPersistent)entryKey;
			if (pentryKey.ODIgetState() < 0)
			    ObjectManager.fetch(pentryKey);
		    } else if (entryKey.getClass().isArray())
			ObjectManager.fetch(entryKey);
		    
		    match = key.equals(entry.key);
		}
	    } catch (ObjectNotFoundException onfe) {
		if (foundRef == null)
		    foundRef = onfe;
	    }
	    // The test sits outside the try so that an entry which threw is never updated. Scanning
	    // continues past it.
	    if (match) {
		// Only the entry is made dirty. Replacing a value leaves the table and nEntries unchanged.
		if ((entry.ODIgetState() & 2) != 0)
		    ObjectManager.dirty(entry);
		Object ret = entry.element;
		entry.element = value;
		return ret;
	    }
        }
	// No new entry is added while any entry in the chain could not be fetched. That entry might
	// hold an equal key, and inserting would duplicate it.
	if (foundRef != null)
	    throwReferencedObjectNotFoundException(foundRef, true);

	// The check runs before nEntries is incremented. The table therefore grows when it already
	// holds exactly reorgThreshold entries and one more is added.
	if (nEntries == reorgThreshold) {
            // Try to execute a rehash:
	    // nEntries is too large compared to the table size.

	    grow();
	}
	// Mark this object as dirty
	if ((ODIgetState() & 2) != 0)
	    ObjectManager.dirty(this);
	if (oldPut == null) {
	    nEntries++;
	}
	// The index must be recomputed because grow() may have changed table.length.
	index = (hash & 0x7fffffff) % table.length;
	OSHashtableEntry e = new OSHashtableEntry(key, value, hash);

	// Link the new entry at the head of its bucket
	ObjectManager.dirty(table);
	e.next = table[index];
	table[index] = e;

        // A new key always yields null. The previous value is returned only from the match branch
        // above.
        return null;
    }

    /**
     * Removes the element corresponding to key which is compared using the equals method.
     * Does nothing if this element is not present in this Hashtable.
     *
     * @param key the key that needs to be removed
     * @return the element that was mapped to the key,
     *		or null if key did not have a mapped element
     */
    public synchronized Object remove(Object key)
    {
	checkNull(key, "key", "remove");
	if (ODIgetState() < 0)
	    ObjectManager.fetch(this);

	if (altRep != null)
	    return altRep.remove(key);
	if (table == null)
	    return null;
	if ((table.length > 0) && (table[0] == null))
	    ObjectManager.fetch(table);

	// Make sure that the key's contents are available
	// for hashCode() and equals().
	if (key instanceof IPersistent) {
	    IPersistent pkey = (IPersistent)key;
	    if (pkey.ODIgetState() < 0)
		ObjectManager.fetch(pkey);
	} else if (key.getClass().isArray())
	    ObjectManager.fetch(key);

        int hash = key.hashCode();
        int index = (hash & 0x7fffffff) % table.length;
	ObjectNotFoundException foundRef = null;

        OSHashtableEntry e = table[index];
        OSHashtableEntry lasthtd = null;
	while (e != null) {
	    boolean foundMatch = false;
	    try {
		if (e.ODIgetState() < 0)
		    ObjectManager.fetch(e);
		
		boolean match = e.hash == hash;
		if (match) {
		    Object entryKey = e.key;
		    if (entryKey instanceof IPersistent) {
			IPersistent pentryKey = (IPersistent)entryKey;
			if (pentryKey.ODIgetState() < 0)
			    ObjectManager.fetch(pentryKey);
		    } else if (entryKey.getClass().isArray())
			ObjectManager.fetch(entryKey);
		    
		    match = key.equals(e.key);
		}
		foundMatch = match;
	    } catch (ObjectNotFoundException onfe) {
		if ((e != null) && (foundRef == null))
		    foundRef = onfe;
	    }
	    if (foundMatch) {
		Object ret = e.element;
		// Unlink e from its bucket chain
		if (lasthtd == null) {
		    ObjectManager.dirty(table);
		    table[index] = e.next;
		} else {
		    if ((lasthtd.ODIgetState() & 2) != 0)
			ObjectManager.dirty(lasthtd);
		    lasthtd.next = e.next;
		}
		if (e != null) {
		    // The entry is unlinked before it is destroyed, so no chain still points at it.
		    e.preDestroyPersistent();
		}
		ObjectManager.destroy(e);
		if ((ODIgetState() & 2) != 0)
		    ObjectManager.dirty(this);
		
		// nEntries is decremented only after a successful unlink.
		nEntries--;
		return ret;
	    }
	    
	    lasthtd = e;
	    e = e.getNext();
	}

	if (foundRef != null)
	    throwReferencedObjectNotFoundException(foundRef, true);

        return null;
    }

    /**
     * Removes any Entry containing the specified value, and returns
     * true if such an Entry 
     * was found. Note that this is an expensive operation,
     * because every entry may have to be examined.
     * 
     * @param element The element needed to be remove
     * @return true, if found and removed the element, false otherwise
     */
    public synchronized boolean removeValue(Object element)
    {
	checkNull(element, "value", "removeValue");
	if (ODIgetState() < 0)
	    ObjectManager.fetch(this);

	if (altRep != null)
	    return altRep.removeValue(element);
	if (table == null)
	    return false;
	if ((table.length > 0) && (table[0] == null))
	    ObjectManager.fetch(table);

	// Make sure that if check matching arrays by content that
	// both candidate and compared-to array object body available.
	if (element instanceof IPersistent) {
	    IPersistent pelement = (IPersistent)element;
	    if (pelement.ODIgetState() < 0)
		ObjectManager.fetch(pelement);
	} else if (element.getClass().isArray())
	    ObjectManager.fetch(element);

	ObjectNotFoundException foundRef = null;
        // Every bucket is scanned because values are not hashed. Only the first matching entry is
        // removed before returning.
        for (int index = 0; index < table.length; index++) {
            OSHashtableEntry lasthtd = null;
            OSHashtableEntry elem = table[index];
	    while(elem != null) {
		if (elem.ODIgetState() < 0)
		    ObjectManager.fetch(elem);

		try {
		    if (elem.element instanceof IPersistent) {
			IPersistent pentry = (IPersistent)elem.element;
			if (pentry.ODIgetState() < 0)
			    ObjectManager.fetch(pentry);
		    } else if (elem.element.getClass().isArray())
			ObjectManager.fetch(elem.element);
		    
		    if (elem.element.equals(element)) {
			if (lasthtd == null) {
			    ObjectManager.dirty(table);
			    table[index] = elem.next;
			} else {
			    if ((lasthtd.ODIgetState() & 2) != 0)
				ObjectManager.dirty(lasthtd);
			    lasthtd.next = elem.next;
			}
			if (elem != null) {
			    elem.preDestroyPersistent();
			}
			ObjectManager.destroy(elem);
		    
			if ((ODIgetState() & 2) != 0)
			    ObjectManager.dirty(this);
			nEntries--;
			return true;
		    }
		} catch (ObjectNotFoundException onfe) {
		    if (foundRef == null)
			foundRef = onfe;
		}

		lasthtd = elem;
		elem = elem.next;
	    }
        }

	if (foundRef != null)
	    throwReferencedObjectNotFoundException(foundRef, false);
        return false;
    }

    /**
     * Clears all mappings in this Hashtable.
     */
    public synchronized void clear()
    {
	// This object is dirtied before delegation, even when altRep handles the clear.
	if ((ODIgetState() & 2) != 0)
	    ObjectManager.dirty(this);

	if (altRep != null) {
	    altRep.clear();
	    return;
	}
        if (table == null)
            return;
	ObjectManager.dirty(table);
        for (int i = 0; i < table.length; i++) {
            if (table[i] != null)
		(table[i]).destroyChain();
            // Each slot is cleared after its chain is destroyed, so no bucket keeps a destroyed
            // head.
            table[i] = null;
        }
        // Only the count is reset. The bucket array keeps its size, so reorgThreshold stays valid.
        nEntries = 0;
    }
    
    /**
     * Remove all mappings of the hashtable that contain a reference to
     * a destroyed object.
     */
    public synchronized void clearDestroyed() {
	if (ODIgetState() < 0)
	    ObjectManager.fetch(this);
	
	if (table == null)
	    return;
	if ((table.length > 0) && (table[0] == null))
	    ObjectManager.fetch(table);
	for (int i = 0; i < table.length; i++) {
	    OSHashtableEntry prev = null;
	    Object key = null;
	    OSHashtableEntry next = null;
	    for (OSHashtableEntry entry = table[i]; 
		 entry != null ; 
		 entry = next) {
		if (entry.ODIgetState() < 0)
		    ObjectManager.fetch(entry);
		
		// Entries are unlinked in place while scanning. prev advances only past entries that are
		// kept.
		next = entry.next;	// load next before entry may be destroyed
		boolean entryIsDestroyed = 
		    objectIsDestroyed(entry.key)
		    || objectIsDestroyed(entry.element);
		if (entryIsDestroyed) {
		    if (prev == null) {
			ObjectManager.dirty(table);
			table[i] = next;
		    }
		    else {
			prev.setNext(next);
		    }
		    if (entry != null) {
			entry.preDestroyPersistent();
		    }
		    ObjectManager.destroy(entry);
		    if ((ODIgetState() & 2) != 0)
			ObjectManager.dirty(this);
		    nEntries--;
		    // prev remains the same.
		}
		else {
		    prev = entry;	//prev entry
		}
	    }
	}
    }
    
    /**
     * Creates a copy of this Hashtable. The entry chains
     * are cloned.
     *
     * @return a clone of the hashtable
     */
    public synchronized Object clone() {
	if (ODIgetState() < 0)
	    ObjectManager.fetch(this);
	
        try { 
	    OSHashtable t = (OSHashtable)super.clone(); 

	    if (altRep == null) {
		if (table == null)
		    return t;
		if ((table.length > 0) && (table[0] == null))
		    ObjectManager.fetch(table);
		// Clone the entry chains bucket by bucket
		t.table = new OSHashtableEntry[table.length];
		for (int i = 0 ; i < table.length ; i++) {
		    if (table[i] != null)
			t.table[i] = (OSHashtableEntry)table[i].clone();
		}
	    } else {
		// With altRep set, the copy gets a clone of the delegate rather than sharing it.
		t.altRep = (OSDictionary)altRep.clone();
	    }

	    return t;
	} catch (CloneNotSupportedException e) { 
	    // this shouldn't happen, since we are Cloneable
	    throw new FatalInternalException("Attempt to clone OSHashtable failed");
        }
    }

    /**
     * Converts to a rather lengthy String listing each key/value pair.
     *
     * @return a String representation of this Hashtable
     */
    public synchronized String toString()
    {
	if (ODIgetState() < 0)
	    ObjectManager.fetch(this);
	
	if (altRep != null)
	    return altRep.toString();
	
        // Each value is looked up again by key through get. A reentrant call is fine because the
        // monitor is already held.
        Enumeration keys = keys();
        StringBuffer buf= new StringBuffer();

        buf.append("[");
        while (keys.hasMoreElements()) {
            Object key = keys.nextElement();

	    // Make sure that the key's contents are available.
	    if (key instanceof IPersistent) {
		IPersistent pkey = (IPersistent)key;
		if (pkey.ODIgetState() < 0)
		    ObjectManager.fetch(pkey);
	    } else if (key.getClass().isArray())
		ObjectManager.fetch(key);

            Object value = get(key);

	    if (value instanceof IPersistent) {
		IPersistent pvalue = (IPersistent)value;
		if (pvalue.ODIgetState() < 0)
		    ObjectManager.fetch(pvalue);
	    } else if (value.getClass().isArray())
		ObjectManager.fetch(value);

            buf.append("[");
            buf.append(key.toString());
            buf.append(",");
            buf.append(value.toString());
            buf.append("]");
        }
        buf.append("]");

        return(buf.toString());
        
    } // toString()
    
    /**
     * Returns true when the object is null or cannot be fetched, and false once it is fetched or
     * needs no fetch.
     */
    private boolean objectIsDestroyed(Object obj) {
	if ((obj != null)) {
	    try {
		if (obj instanceof IPersistent) {
		    IPersistent pobj = (IPersistent)obj;
		    if (pobj.ODIgetState() < 0)
			ObjectManager.fetch(pobj);
		} else if (obj.getClass().isArray())
		    ObjectManager.fetch(obj);
		return false;
	    } catch (ObjectNotFoundException onfe) {
	    }
	}
	return true;
    }



    /**
     * Always throws. The original failure's stack trace is embedded in the message, and useKey
     * only chooses the word "key" or "value".
     */
    private static void
    throwReferencedObjectNotFoundException(ObjectNotFoundException onfe,
                                           boolean useKey)
    {
	ByteArrayOutputStream baos = new ByteArrayOutputStream();
	PrintWriter pw = new PrintWriter(baos);
	onfe.printStackTrace(pw);
	pw.flush();
	String keyOrValue = "value";
	if (useKey)
	    keyOrValue = "key";
	throw new ReferencedObjectNotFoundException("A "+keyOrValue
			   +" object referenced by this OSHashtable"
			   +" was was not found.  This"
			   +" object may have been destroyed by an"
			   +" earlier operation.  You can use the"
			   +" clearDestroyed() method to clear any"
			   +" entries from this OSHashtable which"
			   +" reference destroyed objects.\n"
			   +"Stack trace at point of original failure:\n"
			   +"*****************************************\n"
			   +baos
			   +"*****************************************\n");

    }


    //
    // SERIALIZATION SUPPORT
    //

    private void writeObject(ObjectOutputStream out) 
        throws IOException {

	// A negative state is rejected here. Serialization walks the chains directly and does not
	// fetch anything.
	int st = ODIgetState();
	if (st < 0)
	    throw new ObjectStoreException("OSHashtable."
	    +"writeObject() invoked without a preceding call to ObjectStore.deepFetch()");

	// A null (lazy) table is written as length 0.
	int tableLen = table != null ? table.length : 0;
	out.writeInt(tableLen);
	out.writeInt(nEntries);
	out.writeInt(reorgThreshold);
	out.writeObject(altRep);
	int actualEntries = 0;
	if (table != null) {
	    // must write out all keys and values that appear in the table
	    for (int i = 0; i < table.length; i++) {
		OSHashtableEntry entry = table[i];
		while (entry != null) {
		    out.writeObject(entry.key);
		    out.writeObject(entry.element);
		    actualEntries++;
		    entry = entry.next;
		}
	    }
	}
	// A count mismatch with no entries found means the contents were never fetched. Any other
	// mismatch means nEntries disagrees with the chains.
	if (actualEntries != nEntries) {
	    if (actualEntries == 0)
		throw new ObjectStoreException("OSHashtable."
	    +"writeObject() invoked without a preceding call to ObjectStore.deepFetch()");
	    else
		throw new FatalInternalException("OSHashtable is"
					     +" inconsistent. Cached"
					     +" element count("
					     +nEntries
					     +") != computed element"
					     +" count("+actualEntries+").");
	}
    }

    private void readObject(ObjectInputStream in) 
         throws IOException, ClassNotFoundException {

	int writtenTableLen = in.readInt();
	int writtenElements = in.readInt();
	// reorgThreshold is restored before the puts, so they grow the table against the written
	// threshold.
	reorgThreshold = in.readInt();
	altRep = (OSDictionary)in.readObject();
	// Entries are re-added through put, so buckets are recomputed from each key's hashCode in this
	// process. nEntries starts at 0 because put increments it.
	if (writtenElements >= 0) {
	    table = new OSHashtableEntry[writtenTableLen];
	    nEntries = 0;
	    for (int i = 0; i < writtenElements; i++) {
		Object key = in.readObject();
		Object value = in.readObject();
		put(key, value);
	    }
	} 
    }

    //
    // STATIC METHODS
    //

    /**
     * The default allocation mode of OSHashtable used by constructors
     * that do not specify allocation mode.
     * @param allocDefault false means use eager default, true means
     * use lazy default
     */
    static public void setLazyAllocationDefault(boolean allocDefault) {
	lazyAllocationDefault = allocDefault;
    }

    /**
     * Get the allocation mode of OSHashtable used by constructors
     * that do not specify allocation mode.
     * @return false means use eager default, true means
     * use lazy default
     */
    static public boolean getLazyAllocationDefault() {
	return lazyAllocationDefault;
    }

    //
    // OBJECTSTORE-SPECIFIC IMPLEMENTATION METHODS
    //

    /**
     * Tells if the internal table is allocated
     * @return true iff the internal table has not yet been allocated
     */
    public boolean isLazy() {
	// This is also true before the first put on a lazily built table.
	return table == null;
    }

    //
    // MAP METHODS
    //

    /**
     * This method is the same as contains(). It exists
     * in order for the class to implement the Map interface.
     * 
     * @param candidate A value to search
     * @return true if the element is in this Hashtable, false otherwise
     */
    public boolean containsValue(Object candidate) {
	return contains(candidate);
    }
    /**
     * Copies all mappings of map into this Hashtable by calling
     * put() with each key/value pair.
     */
    
    public synchronized void putAll(Map map)
    {
	// Each mapping goes through put, so null keys or values in map throw, and existing keys are
	// overwritten.
	Iterator it = map.entries().iterator();
	while (it.hasNext()) {
	    Map.Entry entry = (Map.Entry)it.next();
	    put (entry.getKey(), entry.getValue());
	}
    }
    
    /**
     * The keySet method is a Map interface method.  We define it
     * for OSHashtable by returning an object that presents a view of the
     * "keySet" of this HashTable.  The view is backed by the OSHashtable.
     */
    public synchronized Set keySet()
    {
	if (altRep != null)
	    return altRep.keySet();
	
	// The view is backed by this table, so later changes to the table show through it.
	return new OSHashtableSetView(this, KEYS);
    }
    
    /**
     * Returns a Collection view of this Hashtable's values. The
     * view is backed by the Hashtable.
     *
     * @return a collection view of the values in this Hashtable
     */
    public synchronized Collection values()
    {
	if (altRep != null)
	    return altRep.values();
	return new OSHashtableCollectionView(this, VALUES);
    }
    
    
    /**
     * entries returns a Set view of the contents of the map.
     *
     * Each element in the set is a Map.Entry object.
     */
    
    public synchronized Set entries() {
	if (altRep != null)
	    return altRep.entries();
	return new OSHashtableSetView(this, ENTRIES);
    }
}
