package COM.zenvenix.imp.pro;

import COM.zenvenix.FatalInternalException;

/**
 * A database of the local server.
 */
public class Database extends COM.zenvenix.imp.Database {

    /** The storage of this database. */
    ObjectTable objectTable;

    public void close() {
	throw new FatalInternalException("not written yet");
    }

    public void destroy() {
	throw new FatalInternalException("not written yet");
    }
}
