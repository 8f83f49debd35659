package COM.zenvenix.util;

/**
 * A collection with indexes on paths of its elements.
 */
public interface IndexedCollection extends Collection {

    /**
     * OSHashSet keys its indexes by path alone and returns null when none exists.
     */
    IndexMap getIndex(Class elementType, String path, boolean p3);
}
