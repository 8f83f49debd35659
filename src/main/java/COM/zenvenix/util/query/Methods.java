package COM.zenvenix.util.query;

import java.util.Vector;

/**
 * Reads the indexed fields and evaluates the expressions and predicates of a query.
 */
public class Methods {

    /** The expressions of the slots, as handed out by a MethodsGenerator */
    private Vector fields;
    private Vector expressions;
    private Vector predicates;

    /** The values of the free variables, set when a node is bound */
    FreeVariableBindings bindings;

    Methods(Vector fields, Vector expressions, Vector predicates) {
	this.fields = fields;
	this.expressions = expressions;
	this.predicates = predicates;
    }

    /** Return the value of the path of slot fieldIndex in element */
    public Object getField(int fieldIndex, Object element) {
	// Indexes are those that addGetField returned. A Path ignores bindings, so bindings may still
	// be null, as it is in OSIndexMap.
	return ((QPT.Expr)fields.elementAt(fieldIndex)).evaluate(element, bindings);
    }

    /** Return the value of the expression of slot expressionIndex */
    public Object expression(int expressionIndex) {
	// There is no element here, so an expression that reads a path would read from null.
	return ((QPT.Expr)expressions.elementAt(expressionIndex)).evaluate(null, bindings);
    }

    /** Return whether element satisfies the predicate of slot predicateIndex */
    public boolean predicate(int predicateIndex, Object element) {
	QPT.Expr expr = (QPT.Expr)predicates.elementAt(predicateIndex);
	// The predicate must evaluate to a Boolean, or the cast fails.
	return ((Boolean)expr.evaluate(element, bindings)).booleanValue();
    }
}
