package COM.zenvenix;

import COM.zenvenix.imp.ObjectManager;

/**
 * A database: created, opened, closed and destroyed by the user.
 */
public abstract class Database implements Placement {

    /** Creates the database name and returns it open in openMode (7 update, 6 read only). */
    public static Database create(String name, int openMode) {
	// Throws ObjectStoreException when the current thread has no session.
	ObjectManager om = Session.assureCurrent();
	// Locks the session so that threads sharing it create or open databases one at a time.
	synchronized (om) {
	    return om.sv.createDatabase(name, openMode, om);
	}
    }

    /** Opens the database name in openMode (7 update, 6 read only). */
    public static Database open(String name, int openMode) {
	ObjectManager om = Session.assureCurrent();
	synchronized (om) {
	    return om.sv.openDatabase(name, openMode, om);
	}
    }

    public abstract void close();

    /**
     * Closes the database; with retainAsTransient its objects stay in memory as transient
     * objects, which the last commit must have retained (RETAIN_READONLY or RETAIN_UPDATE).
     */
    public abstract void close(boolean retainAsTransient);

    public abstract void destroy();

    public abstract String getPath();

    public abstract int getOpenMode();
}
