package COM.zenvenix.odmg;

/**
 * An ODMG set.
 */
public interface Set {

}
