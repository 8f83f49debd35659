package COM.zenvenix.imp;

import java.util.Hashtable;

/**
 * The session side of a database.
 */
public abstract class Database extends COM.zenvenix.Database {

    protected Server server;

    protected ObjectManager om;

    protected int databaseId;

    protected String path;

    protected int openMode;

    protected boolean open;

    /* The segments handed out, by id. */
    private Hashtable segments = new Hashtable();

    /** A database the server has just created or opened in openMode. */
    protected Database(Server server, int id, String name, int openMode, ObjectManager om) {
	this.server = server;
	this.databaseId = id;
	this.path = name;
	this.openMode = openMode;
	this.om = om;
	// Open from construction, because the server has already created or opened the database.
	this.open = true;
    }

    public int getDatabaseId() {
	return databaseId;
    }

    public String getPath() {
	return path;
    }

    public COM.zenvenix.Segment getDefaultSegment() {
	// Segment 0 is the default segment.
	return getSegmentInternal(0);
    }

    /** Makes sure the current thread may use this database's session. */
    public void checkCurrent() {
	om.checkCurrent();
    }

    /** The server's reference of the object once exported. */
    public abstract ObjectReference serverExportObject(ObjectReference objRef);

    public abstract void serverDestroyObject(ObjectReference objRef);

    public boolean isOpen() {
	return open;
    }

    /** Opens this closed database again in openMode. */
    public void open(int openMode) {
	DatabaseIdAndMode result = new DatabaseIdAndMode();
	server.serverOpenDatabase(path, openMode, result);
	// Keeps the mode the server reports in result rather than the one asked for.
	opened(result.openMode);
    }

    void opened(int openMode) {
	this.openMode = openMode;
	open = true;
    }

    public COM.zenvenix.Segment getSegmentInternal(int segmentId) {
	// Segments are cached by id, so each id always gives the same Segment object. The first
	// request creates it without asking the server.
	Integer key = new Integer(segmentId);
	Segment segment = (Segment) segments.get(key);
	if (segment == null) {
	    segment = new Segment(this, segmentId);
	    segments.put(key, segment);
	}
	return segment;
    }

    public int getOpenMode() {
	return openMode;
    }

    /** Closes this database, first making its objects transient when retainAsTransient. */
    public void close(boolean retainAsTransient) {
	checkCurrent();
	synchronized (om) {
	    // Objects are made transient only while the database is open. close then forgets whatever
	    // remains.
	    if (retainAsTransient && isOpen())
		om.forgetObjectsInDatabase(databaseId, false, true);
	    close();
	}
    }

    /**
     * The session forgets the objects of this database as it closes (destroy false) or is
     * destroyed (destroy true).
     */
    protected void forgetObjects(boolean destroy) {
	om.forgetObjectsInDatabase(databaseId, destroy, false);
	// Marked closed only after the session has forgotten the objects.
	open = false;
    }
}
