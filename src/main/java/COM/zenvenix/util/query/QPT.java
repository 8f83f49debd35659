package COM.zenvenix.util.query;

import COM.zenvenix.FatalInternalException;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.util.Vector;

/**
 * The parse tree of a query over an element class.
 */
public class QPT {

    /** Operator texts, by relop; 7 joins two predicates */
    static final String[] opNames = { null, "<", ">", "<=", ">=", "==", "!=", "&&" };

    /** The class of the elements the query reads */
    private Class elementType;

    /** The names the query may use as free variables, or null */
    private String[] freeVariables;

    /** The query text and the parse position in it */
    private String text;
    private int cursor;

    private Expr root;

    /**
     * Parse a query over elements of elementType. In mode 2 the text is a
     * path of fields; otherwise it is an operand or a comparison of two
     * operands, each a path of fields, a literal (integer, "string" or
     * null) or one of the free variables.
     */
    public QPT(Class elementType, String query, String[] freeVariables, int mode)
	throws QueryException
    {
	this.elementType = elementType;
	this.freeVariables = freeVariables;
	this.text = query;
	// Mode 2, which OSIndexMap uses, takes a bare path; any other mode allows a comparison.
	if (mode == 2) {
	    root = parsePath(identifier());
	} else {
	    root = parseComparison();
	}
	// Trailing blanks are allowed, but any other text left over fails the whole parse.
	skipBlanks();
	if (cursor < text.length()) {
	    throw error("Unexpected text");
	}
    }

    /** Return the top of the tree */
    public QPT.Expr getRoot() {
	return root;
    }

    /* ================ Parser ================ */

    private Expr parseComparison() throws QueryException {
	Expr left = parseOperand();
	skipBlanks();
	// The two-character operators are tried before < and >
	for (byte op = 6; op >= 1; op--) {
	    // Only one operator is taken, and relop 7 is never parsed. Example: "a < b < c" fails at
	    // the second "<" as unexpected text.
	    if (text.startsWith(opNames[op], cursor)) {
		cursor += opNames[op].length();
		return new Relational(-1, op, left, parseOperand());
	    }
	}
	return left;
    }

    private Expr parseOperand() throws QueryException {
	skipBlanks();
	int start = cursor;
	// Strings have no escapes, so the literal ends at the next quote. Example: "ab" in quotes
	// gives ab.
	if (cursor < text.length() && text.charAt(cursor) == '"') {
	    int end = text.indexOf('"', cursor + 1);
	    if (end < 0) {
		throw error("Unterminated string");
	    }
	    cursor = end + 1;
	    return new Literal(text.substring(start + 1, end));
	}
	// Only unsigned decimal integers are read. A value above 2147483647 makes Integer.valueOf
	// throw NumberFormatException, not QueryException.
	if (cursor < text.length() && Character.isDigit(text.charAt(cursor))) {
	    while (cursor < text.length() && Character.isDigit(text.charAt(cursor))) {
		cursor++;
	    }
	    return new Literal(Integer.valueOf(text.substring(start, cursor)));
	}
	String name = identifier();
	// null is checked before field names and free variables.
	if (name.equals("null")) {
	    return new Literal(null);
	}
	// A field name takes precedence over a free variable of the same name.
	if (findField(elementType, name) != null) {
	    return parsePath(name);
	}
	for (int i = 0; freeVariables != null && i < freeVariables.length; i++) {
	    if (freeVariables[i].equals(name)) {
		return new FreeVariable(name);
	    }
	}
	throw error("Unknown name " + name);
    }

    /** Parse the rest of a path of fields whose first name has been read */
    private Expr parsePath(String name) throws QueryException {
	Vector fields = new Vector();
	// Each name is looked up in the declared type of the field before it, not in the runtime type.
	Class type = elementType;
	while (true) {
	    Field field = findField(type, name);
	    if (field == null) {
		throw error("No field " + name + " in " + type.getName());
	    }
	    // This lets Path read private fields.
	    field.setAccessible(true);
	    fields.addElement(field);
	    type = field.getType();
	    skipBlanks();
	    // Blanks may come before the dot, and identifier skips the blanks after it, so "a . b"
	    // parses.
	    if (cursor == text.length() || text.charAt(cursor) != '.') {
		return new Path(fields);
	    }
	    cursor++;
	    name = identifier();
	}
    }

    private String identifier() throws QueryException {
	skipBlanks();
	int start = cursor;
	while (cursor < text.length() && Character.isJavaIdentifierPart(text.charAt(cursor))) {
	    cursor++;
	}
	// This is reached at the end of the text or at a symbol. Example: "a <" fails here.
	if (cursor == start) {
	    throw error("Name expected");
	}
	return text.substring(start, cursor);
    }

    private void skipBlanks() {
	while (cursor < text.length() && Character.isWhitespace(text.charAt(cursor))) {
	    cursor++;
	}
    }

    /** Return the field name declared in type or a superclass, or null */
    private static Field findField(Class type, String name) {
	// The search climbs the superclasses to Object, and interfaces are not searched. The first
	// class that declares the name wins, so a subclass field hides one of the same name higher up.
	for (Class c = type; c != null; c = c.getSuperclass()) {
	    try {
		return c.getDeclaredField(name);
	    } catch (NoSuchFieldException e) {
	    }
	}
	return null;
    }

    private QueryException error(String message) {
	return new QueryException(message + " at " + cursor + " in \"" + text + "\"");
    }

    /* ================ Expressions ================ */

    /** A node of the tree */
    public abstract class Expr {
	/** Return the tree this node belongs to */
	public QPT qpt() {
	    return QPT.this;
	}

	/** Print this on one line */
	public void print(PrintWriter pw, int indent) {
	    pw.println(PrintableNode.indentedString(indent, toString()));
	}

	/** Return the value of this for element, with the free variables of bindings */
	abstract Object evaluate(Object element, FreeVariableBindings bindings);
    }

    /** A comparison (relop 1 to 6) of two values, or (relop 7) both of two predicates */
    public class Relational extends QPT.Expr {
	private byte relop;
	private Expr left, right;

	/** pos, the position in the query text, is not kept */
	public Relational(int pos, byte relop, QPT.Expr left, QPT.Expr right) {
	    this.relop = relop;
	    this.left = left;
	    this.right = right;
	}

	Object evaluate(Object element, FreeVariableBindings bindings) {
	    boolean result;
	    if (relop == 7) {
		// && short-circuits, so right is not evaluated when left is false.
		result = ((Boolean)left.evaluate(element, bindings)).booleanValue() &&
		    ((Boolean)right.evaluate(element, bindings)).booleanValue();
	    } else {
		int c = IndexFilterEvalNode.compareKeys(left.evaluate(element, bindings),
							right.evaluate(element, bindings));
		// relop 1 to 5 match opNames, and 6 or any other value acts as !=.
		switch (relop) {
		case 1: result = c < 0; break;
		case 2: result = c > 0; break;
		case 3: result = c <= 0; break;
		case 4: result = c >= 0; break;
		case 5: result = c == 0; break;
		default: result = c != 0;
		}
	    }
	    return result ? Boolean.TRUE : Boolean.FALSE;
	}

	public String toString() {
	    // relop 7 prints as &&.
	    return left + " " + opNames[relop] + " " + right;
	}
    }

    /** The smaller (op 21) or larger (op 22) of two values */
    public class MinOrMax extends QPT.Expr {
	private byte op;
	private Expr left, right;

	/** pos, the position in the query text, is not kept */
	public MinOrMax(int pos, byte op, QPT.Expr left, QPT.Expr right) {
	    this.op = op;
	    this.left = left;
	    this.right = right;
	}

	/** Return a literal of the value when both operands are literals, else this */
	public QPT.Expr getFoldedExpr() {
	    // Only two direct literals fold; an operand that could fold itself is left as it is.
	    if (left instanceof Literal && right instanceof Literal) {
		// null element and bindings are enough, because literals ignore both.
		return new Literal(evaluate(null, null));
	    }
	    return this;
	}

	Object evaluate(Object element, FreeVariableBindings bindings) {
	    Object l = left.evaluate(element, bindings);
	    Object r = right.evaluate(element, bindings);
	    int c = IndexFilterEvalNode.compareKeys(l, r);
	    // On a tie the left value is returned for both min and max. Any op other than 21 acts as
	    // max.
	    return (op == 21 ? c <= 0 : c >= 0) ? l : r;
	}

	public String toString() {
	    return (op == 21 ? "min(" : "max(") + left + ", " + right + ")";
	}
    }

    /** A constant */
    class Literal extends Expr {
	private Object value;

	Literal(Object value) {
	    this.value = value;
	}

	Object evaluate(Object element, FreeVariableBindings bindings) {
	    return value;
	}

	public String toString() {
	    // Strings print in quotes, and quotes inside them are not escaped.
	    return value instanceof String ? "\"" + value + "\"" : String.valueOf(value);
	}
    }

    /** A free variable, whose value is given when the query is bound */
    class FreeVariable extends Expr {
	private String name;

	FreeVariable(String name) {
	    this.name = name;
	}

	Object evaluate(Object element, FreeVariableBindings bindings) {
	    // A null bindings throws NullPointerException, and an unbound name evaluates to null.
	    return bindings.get(name);
	}

	public String toString() {
	    return name;
	}
    }

    /** A path of fields read from the element */
    class Path extends Expr {
	private Vector fields;

	Path(Vector fields) {
	    this.fields = fields;
	}

	Object evaluate(Object element, FreeVariableBindings bindings) {
	    // A null element or a null value partway along the path makes Field.get throw
	    // NullPointerException, unless the field read is static.
	    Object value = element;
	    try {
		for (int i = 0; i < fields.size(); i++) {
		    value = ((Field)fields.elementAt(i)).get(value);
		}
	    } catch (IllegalAccessException e) {
		// parsePath made every field accessible, so this marks an internal error.
		throw new FatalInternalException(e.toString());
	    }
	    return value;
	}

	public String toString() {
	    StringBuffer sb = new StringBuffer();
	    for (int i = 0; i < fields.size(); i++) {
		// Example: fields a then b print as a.b.
		sb.append(i == 0 ? "" : ".").append(((Field)fields.elementAt(i)).getName());
	    }
	    return sb.toString();
	}
    }
}
