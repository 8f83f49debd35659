package COM.zenvenix.odmg;

/**
 * An ODMG list.
 */
public interface List {

}
