package COM.zenvenix.imp;

/**
 * The session side of a segment.
 */
public class Segment extends COM.zenvenix.Segment {

    /**
     * A segment of database, numbered segmentId within it.
     */
    public Segment(Database database, int segmentId) {
	super(database, segmentId);
    }
}
