package COM.zenvenix.imp.dbms.net;

import COM.zenvenix.FatalInternalException;
import COM.zenvenix.imp.ObjectManager;

/**
 * A transaction of the network server.
 */
public class Transaction extends COM.zenvenix.imp.Transaction {

    public Transaction(Server server, int id, ObjectManager om) {
	throw new FatalInternalException("not written yet");
    }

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
