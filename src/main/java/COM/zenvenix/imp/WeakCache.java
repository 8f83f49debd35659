package COM.zenvenix.imp;

import java.lang.ref.WeakReference;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A cache that holds its objects weakly.
 * Each entry pairs an ObjectReference, its key, with an object, its value. Live entries
 * are found by key (database, location, and segment for unexported references) and by
 * value (identity); an entry taken out of the key index can stay findable by value.
 * A value may also be held strongly while it must not be collected.
 */
public class WeakCache {

    /** One key and value. */
    static class Entry {
	ObjectReference key;
	WeakReference value;
	/** The value while it is held strongly, else null. */
	Object strong;
	/** False once the entry has left the key index. */
	boolean live;
	Entry nextByKey;
	Entry nextByValue;
    }

    /**
     * Both indexes start at 101 buckets; rehash grows them to 2n + 1, e.g. 101 to 203.
     */
    private Entry[] byKey = new Entry[101];

    private Entry[] byValue = new Entry[101];

    /** The number of entries in the value index. */
    private int count;

    private static int hashKey(ObjectReference key) {
	// The segment counts only when location is not negative; hashKey and sameKey must agree on
	// that.
	int h = key.databaseId * 31 + key.location;
	if (key.location >= 0)
	    h = h * 31 + key.segmentId;
	// The mask keeps the bucket index non-negative after int overflow.
	return h & 0x7fffffff;
    }

    private static boolean sameKey(ObjectReference a, ObjectReference b) {
	return a.databaseId == b.databaseId && a.location == b.location
	    && (a.location < 0 || a.segmentId == b.segmentId);
    }

    private static int hashValue(Object value) {
	// Values are matched by identity, never by equals.
	return System.identityHashCode(value) & 0x7fffffff;
    }

    /** The live entry with an equal key whose value is still there, or null. */
    Entry find(ObjectReference key) {
	for (Entry e = byKey[hashKey(key) % byKey.length]; e != null; e = e.nextByKey)
	    if (sameKey(e.key, key) && e.value.get() != null)
		return e;
	return null;
    }

    /** The entry, live or not, whose value is object, or null. */
    Entry entryOf(Object object) {
	for (Entry e = byValue[hashValue(object) % byValue.length]; e != null; e = e.nextByValue)
	    if (e.value.get() == object)
		return e;
	return null;
    }

    /** Enters key and value, replacing any entry of the same key or value. */
    Entry put(ObjectReference key, Object value) {
	// Both the value's old entry and the key's old entry leave both indexes, so neither maps
	// twice.
	Entry old = entryOf(value);
	if (old != null)
	    remove(old, false);
	old = find(key);
	if (old != null)
	    remove(old, false);
	// count includes non-live entries still held by value; growth starts at two per bucket, e.g.
	// 202 for 101 buckets.
	if (count >= byValue.length * 2)
	    rehash();
	Entry e = new Entry();
	e.key = key;
	e.value = new WeakReference(value);
	e.live = true;
	int k = hashKey(key) % byKey.length;
	e.nextByKey = byKey[k];
	byKey[k] = e;
	int v = hashValue(value) % byValue.length;
	e.nextByValue = byValue[v];
	byValue[v] = e;
	count++;
	return e;
    }

    /** Takes an entry out of the key index and, unless remember, out of the value index. */
    void remove(Entry e, boolean remember) {
	// Only live entries are in the key index, so only they are unlinked from it.
	if (e.live) {
	    int k = hashKey(e.key) % byKey.length;
	    if (byKey[k] == e)
		byKey[k] = e.nextByKey;
	    else
		for (Entry p = byKey[k]; p != null; p = p.nextByKey)
		    if (p.nextByKey == e) {
			p.nextByKey = e.nextByKey;
			break;
		    }
	    e.live = false;
	    // Dropping the strong hold lets the value be collected once it leaves the key index.
	    e.strong = null;
	}
	if (remember)
	    return;
	Object value = e.value.get();
	// A collected value has no hash, so v is -1 and every bucket is searched.
	int v = value == null ? -1 : hashValue(value) % byValue.length;
	for (int i = 0; i < byValue.length; i++) {
	    int b = v >= 0 ? v : i;
	    if (byValue[b] == e) {
		byValue[b] = e.nextByValue;
		count--;
		return;
	    }
	    for (Entry p = byValue[b]; p != null; p = p.nextByValue)
		if (p.nextByValue == e) {
		    p.nextByValue = e.nextByValue;
		    count--;
		    return;
		}
	    // With a known hash only bucket v can hold the entry.
	    if (v >= 0)
		return;
	}
    }

    /** The entries, live ones only or all, whose values are still there. */
    Vector entries(boolean liveOnly) {
	Vector v = new Vector();
	for (int i = 0; i < byValue.length; i++)
	    for (Entry e = byValue[i]; e != null; e = e.nextByValue)
		if ((e.live || !liveOnly) && e.value.get() != null)
		    v.addElement(e);
	return v;
    }

    /** Drops the entries whose values were collected, and those not live when dead is true. */
    void purge(boolean dead) {
	for (int i = 0; i < byValue.length; i++) {
	    Entry p = null;
	    for (Entry e = byValue[i]; e != null; e = e.nextByValue) {
		// Kept when the value is alive and, if dead is true, the entry is also live.
		if (e.value.get() != null && (e.live || !dead)) {
		    p = e;
		    continue;
		}
		// remember takes it out of the key index only; this chain is unlinked here through p.
		if (e.live)
		    remove(e, true);
		if (p == null)
		    byValue[i] = e.nextByValue;
		else
		    p.nextByValue = e.nextByValue;
		count--;
	    }
	}
    }

    private void rehash() {
	// Collected entries are dropped first; non-live ones whose values remain are carried over.
	purge(false);
	Vector all = entries(false);
	byKey = new Entry[byKey.length * 2 + 1];
	byValue = new Entry[byValue.length * 2 + 1];
	for (int i = 0; i < all.size(); i++) {
	    Entry e = (Entry) all.elementAt(i);
	    Object value = e.value.get();
	    // Only live entries return to the key index; the others stay findable by value alone.
	    if (e.live) {
		int k = hashKey(e.key) % byKey.length;
		e.nextByKey = byKey[k];
		byKey[k] = e;
	    }
	    int v = hashValue(value) % byValue.length;
	    e.nextByValue = byValue[v];
	    byValue[v] = e;
	}
    }

    /** The lengths of the chains of the key index. */
    Enumeration chainLengths() {
	Vector v = new Vector();
	for (int i = 0; i < byKey.length; i++) {
	    int n = 0;
	    for (Entry e = byKey[i]; e != null; e = e.nextByKey)
		n++;
	    v.addElement(Integer.valueOf(n));
	}
	return v.elements();
    }

    /**
     * Enumerates objects taken together with their keys; currentKey() is the key of
     * the object last returned.
     */
    public static class WeakCacheEnumeration implements Enumeration {

	private Vector objects;
	private Vector keys;
	private int next;

	/**
	 * keys and objects run in parallel: keys element i is the key of objects element i.
	 */
	WeakCacheEnumeration(Vector objects, Vector keys) {
	    this.objects = objects;
	    this.keys = keys;
	}

	public boolean hasMoreElements() {
	    return next < objects.size();
	}

	public Object nextElement() {
	    return objects.elementAt(next++);
	}

	public Object currentKey() {
	    // Valid only after nextElement; before it next - 1 is -1 and elementAt throws.
	    return keys.elementAt(next - 1);
	}
    }
}
