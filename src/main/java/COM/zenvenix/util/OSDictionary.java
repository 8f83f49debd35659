package COM.zenvenix.util;

import COM.zenvenix.Persistent;

/**
 * A persistent dictionary: the base of OSHashtable.
 */
public abstract class OSDictionary extends Persistent implements Map {

    public abstract int size();

    public abstract boolean isEmpty();

    public abstract IndexIterator keys();

    public abstract IndexIterator elements();

    public abstract boolean contains(Object value);

    public abstract boolean containsKey(Object key);

    public abstract Object get(Object key);

    public abstract Object getKey(Object key);

    public abstract Object put(Object key, Object value);

    public abstract Object remove(Object key);

    public abstract boolean removeValue(Object value);

    public abstract void clear();

    public abstract Set keySet();

    public abstract Collection values();

    public abstract Set entries();

    /**
     * A field-by-field copy that is transient, even when this
     * dictionary is persistent.
     */
    public Object clone() throws CloneNotSupportedException {
	OSDictionary copy = (OSDictionary)super.clone();
	copy.ODIsetState((byte)0);
	copy.ODIsetRef(null);
	return copy;
    }
}
