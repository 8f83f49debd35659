package COM.zenvenix.odmg;

/**
 * An ODMG database.
 */
public interface Database {

}
