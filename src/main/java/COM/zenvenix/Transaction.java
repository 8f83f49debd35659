package COM.zenvenix;

/**
 * A transaction of a session.
 */
public abstract class Transaction {

    /** Begins a transaction of the given type (7 update, 6 read only) in the current session. */
    public static Transaction begin(int type) {
	// Throws ObjectStoreException when the current thread has no session.
	return COM.zenvenix.imp.Transaction.begin(Session.assureCurrent(), type);
    }

    /** Commits the transaction; retainType says what becomes of the objects it used. */
    public abstract void commit(int retainType);

    /** Aborts the transaction; retainType says what becomes of the objects it used. */
    public abstract void abort(int retainType);
}
