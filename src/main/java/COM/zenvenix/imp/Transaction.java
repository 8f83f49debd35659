package COM.zenvenix.imp;

import COM.zenvenix.FatalInternalException;

/**
 * The session side of a transaction.
 */
public abstract class Transaction extends COM.zenvenix.Transaction {

    public int type;

    public boolean aborted;

    public boolean commitOrCheckpointInProgress;

    /** Commits the server's work, then ObjectManager's, with the retain type. */
    public void commit(int retainType) {
	throw new FatalInternalException("not written yet");
    }

    /** Aborts the server's work, then ObjectManager's, with the retain type. */
    public void abort(int retainType) {
	throw new FatalInternalException("not written yet");
    }

    /** The server's part of beginning, committing and aborting. */
    protected abstract void serverBegin();

    protected abstract void serverCommit();

    protected abstract void serverAbort();
}
