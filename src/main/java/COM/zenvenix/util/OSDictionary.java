package COM.zenvenix.util;

import COM.zenvenix.Persistent;

/**
 * A persistent dictionary: the base of OSHashtable.
 */
public abstract class OSDictionary extends Persistent implements Map {

    /** The members of Map are inherited; these are the dictionary's own. */
    public abstract IndexIterator keys();

    public abstract IndexIterator elements();

    public abstract boolean contains(Object value);

    public abstract Object getKey(Object key);

    public abstract boolean removeValue(Object value);

    /**
     * A field-by-field copy that is transient, even when this
     * dictionary is persistent.
     */
    public Object clone() throws CloneNotSupportedException {
	OSDictionary copy = (OSDictionary)super.clone();
	// Resetting the state byte and the reference makes the copy transient, so it is not tied to
	// this dictionary's stored object.
	copy.ODIsetState((byte)0);
	copy.ODIsetRef(null);
	return copy;
    }
}
