package COM.zenvenix.imp.pro;

import COM.zenvenix.FatalInternalException;
import COM.zenvenix.imp.ObjectManager;

import java.io.IOException;

/**
 * A transaction of the local server.
 */
public class Transaction extends COM.zenvenix.imp.Transaction {

    private Server server;

    Transaction(Server server, int type, ObjectManager om) {
	super(om, type);
	this.server = server;
    }

    /** Locks the database for the transaction type. */
    protected void serverBegin() {
	server.objectTable.begin(type);
	// Set only once begin has succeeded.
	server.inTransaction = true;
    }

    protected void serverCommit() {
	try {
	    server.objectTable.commit();
	} catch (IOException e) {
	    // A failed commit leaves inTransaction set, so serverShutdown would still abort.
	    throw new FatalInternalException("IOException during commit: " + e);
	}
	server.inTransaction = false;
    }

    protected void serverAbort() {
	try {
	    server.objectTable.abort();
	} catch (IOException e) {
	    // A failed abort is fatal and leaves inTransaction set.
	    throw new FatalInternalException("IOException during abort: " + e);
	}
	server.inTransaction = false;
    }
}
