package COM.zenvenix.util;

/**
 * A collection of objects.
 */
public interface Collection {

}
