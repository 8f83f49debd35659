package COM.zenvenix;

/**
 * A segment of a database.
 */
public abstract class Segment implements Placement {

    private Database database;

    private int segmentId;

    /**
     * Database and id are fixed at construction; they have no setters.
     */
    protected Segment(Database database, int segmentId) {
	this.database = database;
	this.segmentId = segmentId;
    }

    public Database getDatabase() {
	return database;
    }

    public int getSegmentId() {
	return segmentId;
    }
}
