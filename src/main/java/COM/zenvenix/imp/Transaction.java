package COM.zenvenix.imp;

/**
 * The session side of a transaction.
 */
public abstract class Transaction extends COM.zenvenix.Transaction {

    public int type;

    public boolean aborted;

    public boolean commitOrCheckpointInProgress;
}
