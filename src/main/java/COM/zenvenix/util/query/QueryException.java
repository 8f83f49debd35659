package COM.zenvenix.util.query;

/**
 * Thrown when a query cannot be parsed or compiled.
 */
public class QueryException extends Exception {

    public QueryException(String message) {
	// This is checked, so callers must handle parse errors; OSIndexMap turns them into
	// FatalApplicationException.
	super(message);
    }
}
