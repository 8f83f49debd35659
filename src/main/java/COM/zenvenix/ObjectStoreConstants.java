package COM.zenvenix;

/**
 * Retain types, transaction and lock types, and open modes.
 */
public interface ObjectStoreConstants {

    /** Retained objects become stale at the end of a transaction. */
    int RETAIN_STALE = 1;
    /** Retained objects become hollow and are read again when used. */
    int RETAIN_HOLLOW = 2;
    /** Retained objects keep their contents and may be read outside a transaction. */
    int RETAIN_READONLY = 3;
    /** Retained objects keep their contents and may be read and changed (commit only). */
    int RETAIN_UPDATE = 4;

    /** Read only: a transaction, lock or open mode. */
    int READONLY = 6;
    /** Update: a transaction, lock or open mode. */
    int UPDATE = 7;

    /** Auto-open mode that refuses to open a closed database. */
    int NO_AUTO_OPEN = 99;
}
