package COM.zenvenix;

/**
 * A transaction of a session.
 */
public abstract class Transaction {

}
