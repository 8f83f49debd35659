package COM.zenvenix.util;

/**
 * A collection without duplicates.
 */
public interface Set extends Collection {

    /**
     * OSHashSet returns an iterator over the keys of its table.
     */
    Iterator iterator();
}
