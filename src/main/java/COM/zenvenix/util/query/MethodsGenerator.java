package COM.zenvenix.util.query;

import COM.zenvenix.FatalInternalException;

/**
 * Hands out the slots of the Methods of a query.
 */
public class MethodsGenerator {

    public int addGetField(QPT.Expr path) {
	throw new FatalInternalException("not written yet");
    }

    public int addExpression(QPT.Expr expr) {
	throw new FatalInternalException("not written yet");
    }

    public int addPredicate(QPT.Expr expr) {
	throw new FatalInternalException("not written yet");
    }
}
