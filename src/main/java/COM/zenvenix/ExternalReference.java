package COM.zenvenix;

/**
 * Names a persistent object across sessions: database, segment and location.
 * ObjectManager.setExtRef fills one in a transaction, ObjectManager.getExtRef finds the object
 * again, in a later transaction or session. A new one, like one set to null, holds
 * (null, -1, -1).
 */
public class ExternalReference {

    /**
     * Null until set; null together with the two -1 values means no object is named.
     */
    private Database database;

    /**
     * -1 means unset. The setters store any value without checks.
     */
    private int segmentId = -1;

    private int location = -1;

    public Database getDatabase() {
	return database;
    }

    public int getSegmentId() {
	return segmentId;
    }

    public int getLocation() {
	return location;
    }

    public void setDatabase(Database database) {
	this.database = database;
    }

    public void setSegmentId(int segmentId) {
	this.segmentId = segmentId;
    }

    public void setLocation(int location) {
	this.location = location;
    }
}
