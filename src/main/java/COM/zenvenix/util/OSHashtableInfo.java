package COM.zenvenix.util;

import COM.zenvenix.ClassInfo;
import COM.zenvenix.Field;

/**
 * The class info of OSHashtable: fields 1 table, 2 nEntries,
 * 3 reorgThreshold, 4 altRep, as initializeContents reads them.
 */
public class OSHashtableInfo extends ClassInfo {

    /**
     * The order must match the field numbers that initializeContents and flushContents use: table
     * is 1 and altRep is 4.
     */
    private static final Field[] fields = {
	new Field("table", (byte)11),
	new Field("nEntries", (byte)4),
	new Field("reorgThreshold", (byte)4),
	new Field("altRep", (byte)11)
    };

    public Class getPersistentClass() {
	return OSHashtable.class;
    }

    public Field[] getFields() {
	return fields;
    }

    public Object create() {
	return new OSHashtable(this);
    }
}
