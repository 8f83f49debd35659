package COM.zenvenix.util;

/**
 * A map from keys to values.
 */
public interface Map {

    Set entries();

    int size();

    boolean isEmpty();

    boolean containsKey(Object key);

    boolean containsValue(Object value);

    Object get(Object key);

    Object put(Object key, Object value);

    Object remove(Object key);

    void putAll(Map map);

    void clear();

    Set keySet();

    Collection values();

    /**
     * OSHashtableEntry implements this, and its getters fetch a hollow entry before reading it.
     */
    interface Entry {
	Object getKey();
	Object getValue();
    }
}
