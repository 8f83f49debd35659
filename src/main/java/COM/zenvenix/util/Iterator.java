package COM.zenvenix.util;

/**
 * An iterator over a collection.
 */
public interface Iterator {

    boolean hasNext();

    Object next();

    /**
     * OSHashtableIterator throws UnsupportedOperationException here, so its views cannot be
     * changed through an iterator.
     */
    void remove();
}
