package COM.zenvenix.util;

/**
 * An ordered index from keys to the elements of an indexed collection.
 */
public interface IndexMap {

    int size();

    boolean containsKey(Object key);

    /**
     * In OSIndexMap the cursor runs in key order, with equal keys in the order they were added.
     */
    IndexIterator iterator();

    IndexIterator iterator(Object startKey);
}
