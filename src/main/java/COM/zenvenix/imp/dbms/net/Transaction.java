package COM.zenvenix.imp.dbms.net;

import COM.zenvenix.imp.ObjectManager;

import java.io.IOException;

/**
 * A transaction of the network server.
 */
public class Transaction extends COM.zenvenix.imp.Transaction implements ProtocolConstants {

    private Server server;

    public Transaction(Server server, int type, ObjectManager om) {
	super(om, type);
	this.server = server;
    }

    /** The server begins a transaction of this type: 7 or 4 may update. */
    protected void serverBegin() {
	command(BEGIN_TRANSACTION);
    }

    protected void serverCommit() {
	command(COMMIT_TRANSACTION);
    }

    protected void serverAbort() {
	command(ABORT_TRANSACTION);
    }

    private void command(int commandCode) {
	try {
	    server.startCommand(commandCode);
	    // Only begin carries data, the transaction type; commit and abort send only the code.
	    if (commandCode == BEGIN_TRANSACTION)
		server.xout.writeInt(type);
	    server.sendCommand();
	} catch (IOException e) {
	    // Failures go to IOfailure; nothing is rethrown here.
	    server.IOfailure(e);
	}
    }
}
