package COM.zenvenix.util.query;

import java.util.Vector;

/**
 * Hands out the slots of the Methods of a query.
 */
public class MethodsGenerator {

    /** The expressions of each kind of slot, in slot order */
    private Vector fields = new Vector();
    private Vector expressions = new Vector();
    private Vector predicates = new Vector();

    /** Add a slot reading the path from an element, return its index */
    public int addGetField(QPT.Expr path) {
	fields.addElement(path);
	// Indexes count from 0 separately for each kind, so a field slot and an expression slot can
	// share a number.
	return fields.size() - 1;
    }

    /** Add a slot evaluating the expression, return its index */
    public int addExpression(QPT.Expr expr) {
	expressions.addElement(expr);
	return expressions.size() - 1;
    }

    /** Add a slot testing the predicate on an element, return its index */
    public int addPredicate(QPT.Expr expr) {
	predicates.addElement(expr);
	return predicates.size() - 1;
    }

    /** Return the Methods evaluating the slots handed out */
    public Methods getMethods() {
	// The Methods shares these vectors, so slots added later are visible through it too.
	return new Methods(fields, expressions, predicates);
    }
}
