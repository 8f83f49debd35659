package COM.zenvenix.imp.dbms;

import COM.zenvenix.FatalInternalException;

/**
 * The schema of a session on the network server.
 */
public class SchemaManager extends COM.zenvenix.imp.SchemaManager {

    public SchemaManager(Server server) {
	throw new FatalInternalException("not written yet");
    }
}
