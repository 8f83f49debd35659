package COM.zenvenix.imp.dbms.net;

import COM.zenvenix.FatalInternalException;
import COM.zenvenix.imp.ObjectManager;

/**
 * A database of the network server.
 */
public class Database extends COM.zenvenix.imp.Database {

    public Database(Server server, int id, String name, int openMode, ObjectManager om) {
	throw new FatalInternalException("not written yet");
    }

    public void close() {
	throw new FatalInternalException("not written yet");
    }

    public void destroy() {
	throw new FatalInternalException("not written yet");
    }
}
