package COM.zenvenix;

/**
 * Names a persistent object across sessions: database, segment and location.
 */
public class ExternalReference {

    public Database getDatabase() {
	throw new FatalInternalException("not written yet");
    }

    public int getSegmentId() {
	throw new FatalInternalException("not written yet");
    }

    public int getLocation() {
	throw new FatalInternalException("not written yet");
    }

    public void setDatabase(Database database) {
	throw new FatalInternalException("not written yet");
    }

    public void setSegmentId(int segmentId) {
	throw new FatalInternalException("not written yet");
    }

    public void setLocation(int location) {
	throw new FatalInternalException("not written yet");
    }
}
