package COM.zenvenix.util.query;

import COM.zenvenix.FatalInternalException;

/**
 * Reads the indexed fields and evaluates the expressions and predicates of a query.
 */
public class Methods {

    public Object getField(int fieldIndex, Object element) {
	throw new FatalInternalException("not written yet");
    }

    public Object expression(int expressionIndex) {
	throw new FatalInternalException("not written yet");
    }

    public boolean predicate(int predicateIndex, Object element) {
	throw new FatalInternalException("not written yet");
    }
}
