package COM.zenvenix.imp.pro;

/**
 * A transaction of the local server.
 */
public class Transaction extends COM.zenvenix.imp.Transaction {

}
