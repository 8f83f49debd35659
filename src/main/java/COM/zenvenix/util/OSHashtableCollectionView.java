package COM.zenvenix.util;

/**
 * A live collection of the keys, values or entries of an OSHashtable.
 */
public class OSHashtableCollectionView implements Collection {

    private OSHashtable table;
    private int kind;

    OSHashtableCollectionView(OSHashtable table, int kind) {
	this.table = table;
	this.kind = kind;
    }

    public Iterator iterator() {
	// Each call walks the table afresh, so the view reflects later changes; kind selects keys,
	// values or entries.
	return new OSHashtableIterator(table, kind);
    }
}
