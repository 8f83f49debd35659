package COM.zenvenix.odmg;

/**
 * An ODMG bag.
 */
public interface Bag {

}
