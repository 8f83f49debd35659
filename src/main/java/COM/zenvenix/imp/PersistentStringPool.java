package COM.zenvenix.imp;

import java.util.Hashtable;

/**
 * Strings written in a transaction, so that equal strings share one object.
 * It holds at most size strings; the session resets it between transactions.
 */
public class PersistentStringPool {

    private int size;

    /* The string's object in each segment, keyed by database, segment and string. */
    private Hashtable refs = new Hashtable();

    public PersistentStringPool(int size) {
	this.size = size;
    }

    /** The object of an equal string in the segment, or null. */
    public ObjectReference find(String string, int databaseId, int segmentId) {
	return (ObjectReference) refs.get(key(string, databaseId, segmentId));
    }

    public void put(String string, ObjectReference objRef) {
	// Once the pool is full, new strings are not pooled, so later equal strings get their own
	// objects until reset.
	if (refs.size() < size)
	    refs.put(key(string, objRef.databaseId, objRef.segmentId), objRef);
    }

    /** Forgets the string's object, which is being destroyed. */
    public void remove(String string, ObjectReference objRef) {
	String key = key(string, objRef.databaseId, objRef.segmentId);
	// Removes the entry only when it is this very reference, so destroying another copy keeps the
	// pooled one.
	if (refs.get(key) == objRef)
	    refs.remove(key);
    }

    public void reset() {
	refs.clear();
    }

    private static String key(String string, int databaseId, int segmentId) {
	// The string comes last, so a '/' in it cannot shift the ids: 1/2/a/b is database 1, segment
	// 2, string a/b.
	return databaseId + "/" + segmentId + "/" + string;
    }
}
