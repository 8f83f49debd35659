package COM.zenvenix.imp;

/**
 * The session side of a segment.
 */
public abstract class Segment extends COM.zenvenix.Segment {

}
