package COM.zenvenix.imp;

import COM.zenvenix.NoTransactionInProgressException;
import COM.zenvenix.TransactionInProgressException;

/**
 * The session side of a transaction.
 */
public abstract class Transaction extends COM.zenvenix.Transaction {

    public int type;

    public boolean aborted;

    public boolean commitOrCheckpointInProgress;

    protected ObjectManager om;

    /** A transaction of the given type in om's session. */
    protected Transaction(ObjectManager om, int type) {
	this.om = om;
	this.type = type;
    }

    /** Begins a transaction of the given type in om's session: the server's part, then ObjectManager's. */
    public static Transaction begin(ObjectManager om, int type) {
	// Begin, commit and abort all lock om, so they run one at a time per session.
	synchronized (om) {
	    if (om.inTransaction())
		throw new TransactionInProgressException("A transaction is already in progress in session " + om.getName() + ".");
	    // The server begins before om records the transaction; if serverBegin throws, om never
	    // sees it.
	    Transaction tx = om.sv.makeTransaction(type);
	    tx.serverBegin();
	    om.begin(tx);
	    return tx;
	}
    }

    /**
     * Commits the server's work, then ObjectManager's, with the retain type. A commit that fails
     * aborts the transaction.
     */
    public void commit(int retainType) {
	synchronized (om) {
	    assureInProgress();
	    ObjectManager.checkRetain(retainType, true);
	    // Cleared only on success: if the commit throws, the flag stays true.
	    commitOrCheckpointInProgress = true;
	    try {
		// om's part runs before serverCommit; a failure in either one aborts the transaction.
		om.commit(retainType);
		serverCommit();
	    } catch (RuntimeException e) {
		// Abort only while this is still om's transaction; otherwise abort's own check would throw
		// and hide e.
		if (om.tx == this)
		    abort(om.defaultAbortRetain);
		throw e;
	    }
	    commitOrCheckpointInProgress = false;
	    // Reached only after serverCommit succeeded and the flag was cleared.
	    om.finalizeCommit(retainType);
	}
    }

    /** Aborts the server's work, then ObjectManager's, with the retain type. */
    public void abort(int retainType) {
	synchronized (om) {
	    assureInProgress();
	    // The server aborts first; if it throws, om keeps the transaction and aborted stays false.
	    serverAbort();
	    om.abort(retainType);
	    aborted = true;
	}
    }

    private void assureInProgress() {
	// An identity check: any other transaction, even of this session, fails it.
	if (om.currentTransaction() != this)
	    throw new NoTransactionInProgressException("The transaction is no longer in progress.");
    }

    /** The server's part of beginning, committing and aborting. */
    protected abstract void serverBegin();

    protected abstract void serverCommit();

    protected abstract void serverAbort();
}
