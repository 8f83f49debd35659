package COM.zenvenix;

/**
 * A segment of a database.
 */
public abstract class Segment implements Placement {

    public Database getDatabase() {
	throw new FatalInternalException("not written yet");
    }

    public int getSegmentId() {
	throw new FatalInternalException("not written yet");
    }
}
