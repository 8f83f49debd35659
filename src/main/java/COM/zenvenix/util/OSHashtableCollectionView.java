package COM.zenvenix.util;

import COM.zenvenix.FatalInternalException;

/**
 * A live collection of the values of an OSHashtable.
 */
public class OSHashtableCollectionView implements Collection {

    OSHashtableCollectionView(OSHashtable table, int kind) {
	throw new FatalInternalException("not written yet");
    }
}
