package COM.zenvenix.imp.dbms;

/**
 * The schema of a session on the network server.
 */
public class SchemaManager extends COM.zenvenix.imp.SchemaManager {

    /* The server that gives the class type codes. */
    private Server server;

    public SchemaManager(Server server) {
	this.server = server;
    }
}
