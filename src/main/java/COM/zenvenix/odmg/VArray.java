package COM.zenvenix.odmg;

/**
 * An ODMG varying array.
 */
public interface VArray {

}
