package COM.zenvenix.util;

/**
 * A live set of the keys or entries of an OSHashtable.
 */
public class OSHashtableSetView implements Set {

    private OSHashtable table;
    private int kind;

    OSHashtableSetView(OSHashtable table, int kind) {
	this.table = table;
	this.kind = kind;
    }

    public Iterator iterator() {
	return new OSHashtableIterator(table, kind);
    }
}
