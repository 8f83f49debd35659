package COM.zenvenix.imp.pro;

import COM.zenvenix.FatalInternalException;

/**
 * A transaction of the local server.
 */
public class Transaction extends COM.zenvenix.imp.Transaction {

    protected void serverBegin() {
	throw new FatalInternalException("not written yet");
    }

    protected void serverCommit() {
	throw new FatalInternalException("not written yet");
    }

    protected void serverAbort() {
	throw new FatalInternalException("not written yet");
    }
}
