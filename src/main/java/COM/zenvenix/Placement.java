package COM.zenvenix;

/**
 * Where an object is made persistent: a database or a segment.
 */
public interface Placement {

}
