package COM.zenvenix.util;

/**
 * A live set of the keys or entries of an OSHashtable.
 */
public class OSHashtableSetView extends OSHashtableCollectionView implements Set {

    OSHashtableSetView(OSHashtable table, int kind) {
	// This class adds only the Set type, and iteration comes from the collection view.
	super(table, kind);
    }
}
