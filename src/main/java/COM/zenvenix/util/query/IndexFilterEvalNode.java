package COM.zenvenix.util.query;

import COM.zenvenix.FatalInternalException;
import COM.zenvenix.util.Collection;
import COM.zenvenix.util.IndexIterator;
import COM.zenvenix.util.IndexMap;
import COM.zenvenix.util.IndexedCollection;
import COM.zenvenix.util.Iterator;
import COM.zenvenix.util.OSHashSet;
import COM.zenvenix.util.Set;

import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * Query evaluation node that selects elements through the ranges of an index
 */
public final class IndexFilterEvalNode extends QueryEvalNode
{
    /** The ranges of the node: unbound ranges before binding, bound ranges after */
    Vector ranges = new Vector();

    /** Unbounded range endpoint indicators: TECHNICAL */
    static final Object UNBOUND_HIGH = new UnboundRangeEndpoint();
    static final Object UNBOUND_LOW = new UnboundRangeEndpoint();

    /** The type of element of the collection being queried */
    private Class elementType;

    /** The path for the index */
    private String indexPath;

    String getIndexPath() { return indexPath; }

    /** The index we are using */
    IndexMap index;

    /** Index of the "field" in the getField method that given an element of
     *  the collection returns the value of the path
     */
    private int fieldIndex = -1;

    /** The methods for reading the index. TECHNICAL. */
    Methods methods;

    /** The query parse tree we came from */
    QPT qpt;

    /** Number of index lookups */
    int lookups;

    /**
     * Create a tree node from the top-level expression of
     * a range, and a relop outlining the structure of the range
     */
    public IndexFilterEvalNode(Class elementType, String indexPath,
			       QPT.Expr range, byte relop)
    {
	this.elementType = elementType;
	this.indexPath = indexPath;
	this.qpt = range.qpt();		// For constructing work exprs
	
	// Operation 6 is split into two ranges: one below and one above
	// the value.
	if (relop == 6) {
	    // A value other than the operand is either below it or above it, so the node keeps the
	    // union of a < range and a > range.
	    ranges.addElement(new UnboundRange(range, (byte) 1));
	    ranges.addElement(new UnboundRange(range, (byte) 2));
	} else {
	    ranges.addElement(new UnboundRange(range, relop));
	}
    }

    /**
     * Add all the ranges in the given node, destructively
     * changes this node
     */
    public void addAll(IndexFilterEvalNode with)
    {
	// The casts in these methods need ranges that are still UnboundRange, so they must run before
	// binding.
	assertState((byte) 1);
	with.assertState((byte) 1);
	if (with.elementType != elementType || !with.indexPath.equals(indexPath)) {
	    throw new FatalInternalException("Node uses different index");
	}
	for (Enumeration e = with.ranges.elements(); e.hasMoreElements();) {
	    ranges.addElement(e.nextElement());
	}
    }

    /**
     * Retain only those elements that are in the other node,
     * destructively modifies this node.
     */
    public void retainAll(IndexFilterEvalNode with)
    {
	assertState((byte) 1);
	with.assertState((byte) 1);
	if (with.elementType != elementType || !with.indexPath.equals(indexPath)) {
	    throw new FatalInternalException("Node uses different index");
	}
	// Brute force: crossproduct, retaining common elements
	Vector newRanges = new Vector();
	for (Enumeration e1 = with.ranges.elements(); e1.hasMoreElements();) {
	    UnboundRange withRange = (UnboundRange)e1.nextElement();
	    for (Enumeration e2 = ranges.elements(); e2.hasMoreElements();) {
		// Each pair yields one range, because (A or B) and (C or D) is AC, AD, BC, BD. For
		// example, 2 ranges against 3 give 6. A shallow clone is enough because retainAll only
		// reassigns the clone's fields.
		UnboundRange range = (UnboundRange)((UnboundRange)e2.nextElement()).clone();
		range.retainAll(withRange);
		newRanges.addElement(range);
	    }
	}
	ranges = newRanges;
    }

    /**
     * Retain only those elements satisfying the relational
     * expression, destructively modifies this node.
     */
    public void retainAll(QPT.Expr expr, byte relop)
    {
	assertState((byte) 1);
	for (Enumeration e2 = ranges.elements(); e2.hasMoreElements();) {
	    ((UnboundRange)e2.nextElement()).retainAll(expr, relop);
	}
    }

    /**
     * Retain only those elements satisfying the boolean
     * predicate, destructively modifies this node.
     */
    public void retainAll(QPT.Expr expr)
    {
	assertState((byte) 1);
	for (Enumeration e2 = ranges.elements(); e2.hasMoreElements();) {
	    ((UnboundRange)e2.nextElement()).retainAll(expr);
	}
    }


    /**
     * Compute the getField method used for reading the index.
     * TECHNICAL.
     */
    protected void computeMethodsInternal(MethodsGenerator mg)
    {
	// Parse the index path to build the accessor for the indexed field
	QPT.Expr indexExpr;
	try {
	    indexExpr = new QPT(this.elementType, this.indexPath, null, 2).getRoot();
	} catch (QueryException e) {
	    throw new FatalInternalException(e.toString());
	}
	// bindInternal copies this slot number into the bound node, where getKey reads the field.
	fieldIndex = mg.addGetField(indexExpr);
	for (Enumeration e = ranges.elements(); e.hasMoreElements();) {
	    ((UnboundRange)e.nextElement()).computeMethods(mg);
	}
    }

    /**
     * Bind a node in an evaluation tree,
     * TECHNICAL.
     */
    protected QueryEvalNode bindInternal(FreeVariableBindings bindings,
					 Collection collection, Methods methods)
    {
	return new IndexFilterEvalNode(this, bindings, collection, methods);
    }


    /**
     * Return the minimum and maximum size of the result
     * TECHNICAL
     */
    protected void estimateSize()
    {
	// The ranges may match nothing or every entry, and no finer estimate is made.
	minSize = 0;
	maxSize = index.size();
    }

    /**
     * Collect appropriate statistics for the evaluation.
     */
    protected void collectStatisticsInternal(QueryEvalTree etree) {
	etree.indexLookups += lookups;
    }

    /**
     * Find out whether the contains method will be efficient.
     */
    protected boolean hasFastContainsInternal() {
	return true;
    }

    /**
     * Test containment
     * TECHNICAL
     */
    protected boolean containsInternal(Object element)
    {
	// getField can read only elements of the indexed type, so other objects are rejected before
	// their key is read.
	if (!elementType.isInstance(element)) return false;
	Object key = getKey(element);
	lookups++;
	// A key missing from the index cannot be in any range. This check skips evaluating the ranges.
	if (!index.containsKey(key)) return false;
	for (Enumeration e = ranges.elements(); e.hasMoreElements();) {
	    BoundRange range = (BoundRange)e.nextElement();
	    // The ranges form a union, so one matching range is enough.
	    if (range.contains(key, element)) {
		return true;
	    }
	}
	return false;
    }

    /**
     * Returns an iterator over the entries; no auto-forget
     * TECHNICAL
     */
    protected Iterator iteratorInternal()
    {
	return new NodeIterator();
    }

    /**
     * Returns a materialized view of the contents.
     */
    protected Set computeSet()
    {
	OSHashSet set = new OSHashSet(1);
	// Fill in the set
	for (Iterator i = iterator(); i.hasNext();) {
	    set.add(i.next());
	}
	return set;
    }

    /* TECHNICAL */
    static int compareKeys(Object key1, Object key2)
    {
	// Equality is checked first, so an unbound endpoint compared with itself gives 0 and not -1.
	if (key1 == key2 || (key1 != null && key1.equals(key2))) return 0;
	// Unbound endpoints sort below or above every key
	if (key1 == UNBOUND_LOW || key2 == UNBOUND_HIGH) return -1;
	if (key1 == UNBOUND_HIGH || key2 == UNBOUND_LOW) return 1;
	
	// From here on, neither are UNBOUND_*, but either can be
	// null.
	if (key1 == null) {
	    // Eg q == "foo" or q < "foo"
	    if (!(key2 instanceof String)) {
		throw new FatalInternalException("Null in non-string query node");
	    }
	    // null sorts below every non-null string key.
	    return -1;
	}
	if (key2 == null) {
	    // Eg "foo" == q or "foo" < q
	    if (!(key1 instanceof String)) {
		throw new FatalInternalException("Null in non-string query node");
	    }
	    return 1;
	}

	if (key1 instanceof String) {
	    // key2 is cast to key1's type, so mixing key types raises ClassCastException.
	    return (((String)key1).compareTo((String)key2));
	} else if (key1 instanceof Integer) {
	    int ic = ((Integer)key1).intValue();
	    int io = ((Integer)key2).intValue();
	    return (ic<io ? -1 : ic>io ? 1 : 0);
	} else if (key1 instanceof Long) {
	    long lc = ((Long)key1).longValue();
	    long lo = ((Long)key2).longValue();
	    return (lc<lo ? -1 : lc>lo ? 1 : 0);
	} else if (key1 instanceof Float) {
	    float lc = ((Float)key1).floatValue();
	    float lo = ((Float)key2).floatValue();
	    // Using < and > means a NaN compares as 0 against any value, as does -0.0 against 0.0.
	    return (lc<lo ? -1 : lc>lo ? 1 : 0);
	} else if (key1 instanceof Double) {
	    double lc = ((Double)key1).doubleValue();
	    double lo = ((Double)key2).doubleValue();
	    return (lc<lo ? -1 : lc>lo ? 1 : 0);
	}
        // Keys of other types are treated as larger
	return 1;
    }

    /* TECHNICAL */
    private IndexFilterEvalNode(IndexFilterEvalNode old,
				FreeVariableBindings bindings,
				Collection collection, Methods methods)
    {
	this.elementType = old.elementType;
	this.indexPath = old.indexPath;
	if (!(collection instanceof IndexedCollection)) {
	    throw new FatalInternalException("Collection is not indexed");
	}
	

	boolean isIndexed = (this.elementType.isPrimitive() ||
			     this.elementType == (stringClass != null ? stringClass : 
						      (stringClass = classForName("java.lang.String"))));
	this.index = ((IndexedCollection)collection).getIndex(this.elementType,
							      this.indexPath,
							      isIndexed);
	if (this.index == null) {
	    throw new FatalInternalException("Index not found");
	}
	this.fieldIndex = old.fieldIndex;
	// Must be set before the loop below, because the BoundRange constructor evaluates its bounds
	// through the outer methods field.
	this.methods = methods;
	this.qpt = old.qpt;
	for (Enumeration e = old.ranges.elements(); e.hasMoreElements();) {
	    UnboundRange r = (UnboundRange)e.nextElement();
	    ranges.addElement(new BoundRange(r));
	}

	// Sort ranges
	for (int i=0; i < ranges.size()-1; i++) {
	    for (int j=ranges.size()-1; j > i; j--) {
		BoundRange rj = (BoundRange)ranges.elementAt(j);
		BoundRange rjm1 = (BoundRange)ranges.elementAt(j-1);
		if (rj.compareTo(rjm1) < 0) {
		    ranges.setElementAt(rj, j-1);
		    ranges.setElementAt(rjm1, j);
		}
	    }
	}
    }

    /** TECHNICAL */
    private Object getKey(Object element)
    {
	return methods.getField(fieldIndex, element);
    }
    
    /* ================ Utility methods ================ */

    /** Print this on one line */
    String toPrintString() {
        StringBuffer sb = new StringBuffer();
	sb.append("{index filter on ");
	sb.append(elementType.getName()).append(".").append(indexPath);
	sb.append(" for ");
	String sep = "";
	for (Enumeration e = ranges.elements(); e.hasMoreElements();) {
	  PrintableNode pnode = (PrintableNode)e.nextElement();
	  sb.append(sep).append(pnode.toPrintString());
	  sep = ", ";
	}
	if (lookups != 0) {
	    sb.append(", lookups=").append(lookups);
	}
	sb.append("}");
	return sb.toString();
    }

    /**
     * Print this expression or bounded range,
     * either on one line (in the case of a leaf),
     * or with sub-nodes indented.
     * TECHNICAL.
     */
    public void print(PrintWriter pw, int indent) {
	String linestring = indentedString(indent, toPrintString());
	// Lines longer than 80 characters are split so that each range prints on its own lines.
	if (linestring.length() <= 80) {
	    pw.println(linestring);
	} else {
	    pw.println(indentedString(indent, "{index filter on "+
				      elementType.getName()+"."+
				      indexPath));
	    pw.println(indentedString(indent, "for"));
	    for (Enumeration e = ranges.elements(); e.hasMoreElements();) {
	      PrintableNode pnode = (PrintableNode)e.nextElement();
	      pnode.print(pw, indent+1);
	    }
	    if (lookups != 0) {
		pw.println(indentedString(indent, "lookups="+lookups));
	    }
	    pw.println(indentedString(indent, "}"));
	}
    }

    // Utilities

    static Class stringClass; /* cached */
    
    static Class classForName(String name) {
      try {
        return Class.forName(name);
      } catch (ClassNotFoundException cnf) {
        // The checked exception is turned into an Error so callers need not declare it.
        throw new NoClassDefFoundError(cnf.getMessage());
      }
    }

    // Inner classes

    final class UnboundRange extends PrintableNode
	implements Cloneable
    {
	/**
	 * Initialize the range with an indication of whether
	 * the inclusive bounds etc.
	 */
	UnboundRange(QPT.Expr range, byte relop)
	{
	    switch (relop) {
	    case 1: // <
		highExclusive = high = range;
	      break;
	    case 2: // >
		lowExclusive = low = range;
	      break;
	    case 3: // <=
		highInclusive = high = range;
	      break;
	    case 4: // >=
		lowInclusive = low = range;
	      break;
	    case 5: // ==
		low = lowInclusive = highInclusive = high = range;
	      break;
	    default:
  		throw new FatalInternalException("Bad operation: "+relop);
	    }
	  
	}

	/** Sharpen the interpretation using another unbound range */
	void retainAll(UnboundRange with) {
	    // A tighter lower bound is the larger of two, and a tighter upper bound is the smaller.
	    // Each endpoint is merged separately so that the inclusive/exclusive rule above still
	    // holds.
	    if (with.low != null) {
		low = low == null ? with.low :
		  createMax(low, with.low);
	    }
	    if (with.lowInclusive != null) {
		lowInclusive = lowInclusive == null ? with.lowInclusive :
		  createMax(lowInclusive, with.lowInclusive);
	    }
	    if (with.lowExclusive != null) {
		lowExclusive = lowExclusive == null ? with.lowExclusive :
		  createMax(lowExclusive, with.lowExclusive);
	    }
	    if (with.high != null) {
		high = high == null ? with.high :
		  createMin(high, with.high);
	    }
	    if (with.highInclusive != null) {
		highInclusive = highInclusive == null ? with.highInclusive :
		  createMin(highInclusive, with.highInclusive);
	    }
	    if (with.highExclusive != null) {
		highExclusive = highExclusive == null ? with.highExclusive :
		  createMin(highExclusive, with.highExclusive);
	    }
	    if (with.predicate != null) {
	      retainAll(with.predicate);
	    }
	}

	/**
	 * Sharpen the interpretation using an interval
	 * and a relational operator
	 */
	void retainAll(QPT.Expr range, byte relop)
	{
	    switch (relop) {
	    case 1: // <
		highExclusive = highExclusive == null ? range :
		  createMin(highExclusive, range);
		high = high == null ? range :
		  createMin(high, range);
		break;
	    case 2: // >
		lowExclusive = lowExclusive == null ? range :
		  createMax(lowExclusive, range);
		low = low == null ? range :
		  createMax(low, range);
		break;
	    // high always holds the tightest upper bound overall. highInclusive holds the tightest
	    // bound that came from <=, highExclusive the tightest from <. BoundRange treats the bound
	    // as inclusive only when high and highInclusive evaluate equal and highExclusive does not.
	    // Example: <= 7 and then < 5 gives high 5 and highInclusive 7, which means exclusive 5;
	    // <= 5 and then < 5 gives exclusive 5 too.
	    case 3: // <=
		highInclusive = highInclusive == null ? range :
		  createMin(highInclusive, range);
		high = high == null ? range :
		  createMin(high, range);
		break;
	    case 4: // >=
		lowInclusive = lowInclusive == null ? range :
		  createMax(lowInclusive, range);
		low = low == null ? range :
		  createMax(low, range);
		break;
	    default:
		throw new FatalInternalException("Bad operation: "+relop);
	    }
	}

	/**
	 * Sharpen the interpretation using a boolean expression
	 */
	void retainAll(QPT.Expr expr)
	{
	  // A later predicate is combined with the earlier one into a single Relational node instead
	  // of replacing it.
	  predicate = predicate == null ?
	    expr :
	    expr.qpt().new Relational(-1, (byte) 7,
				      predicate, expr);
	}

	/** Build up the methods to be used */
	void computeMethods(MethodsGenerator mg)
	{
	  // Expression indexes stay -1 for absent parts. BoundRange and containsValue rely on -1 to
	  // mean "none".
	  if (predicate != null) {
	    predicateIndex = mg.addPredicate(predicate);
	  }
	    if (low != null) lowIndex = mg.addExpression(low);
	    if (lowInclusive != null) lowInclusiveIndex = mg.addExpression(lowInclusive);
	    if (high != null) highIndex = mg.addExpression(high);
	    if (highInclusive != null) highInclusiveIndex = mg.addExpression(highInclusive);
	    if (lowExclusive != null) lowExclusiveIndex = mg.addExpression(lowExclusive);
	    if (highExclusive != null) highExclusiveIndex = mg.addExpression(highExclusive);
	}

	/** Bind this range into a bound range */
	BoundRange bind(IndexFilterEvalNode node)
	{
	    return node.new BoundRange(this);
	}

        /** Print this on one line */
	String toPrintString() {
	    StringBuffer sb = new StringBuffer();
	    sb.append("{");
	    String sep = "";
	    if (low != null) {
		sb.append("> ").append(low);
		sep = ", ";
	    }
	    if (lowInclusive != null) {
		sb.append(sep).append(">= ").append(lowInclusive);
		sep = ", ";
	    }
	    if (high != null) {
		sb.append(sep).append("< ").append(high);
		sep = ", ";
	    }
	    if (highInclusive != null) {
		sb.append(sep).append("<= ").append(highInclusive);
		sep = ", ";
	    }
	    if (predicate != null) {
		sb.append(sep).append("where ").append(predicate);
	    }
	    sb.append("}");
	    return sb.toString();
	}

	/**
	 * Print this expression or bounded range,
	 * either on one line (in the case of a leaf),
	 * or with sub-nodes indented.
	 * TECHNICAL.
	 */
	public void print(PrintWriter pw, int indent) {
	    String linestring = indentedString(indent, toPrintString());
	    if (linestring.length() <= 80) {
		pw.println(linestring);
	    } else {
		pw.println(indentedString(indent, "{"));
		if (low != null) {
		    pw.println(indentedString(indent, "> "));
		    low.print(pw, indent+1);
		}
		if (lowInclusive != null) {
		    pw.println(indentedString(indent, ">= "));
		    lowInclusive.print(pw, indent+1);
		}
		if (high != null) {
		    pw.println(indentedString(indent, "< "));
		    high.print(pw, indent+1);
		}
		if (highInclusive != null) {
		    pw.println(indentedString(indent, "<= "));
		    highInclusive.print(pw, indent+1);
		}
		if (predicate != null) {
		    pw.println(indentedString(indent, "where "));
		    predicate.print(pw, indent+1);
		}
		pw.println(indentedString(indent, "}"));
	    }
	}

	/** Built EvalTree Expr for creating MAX and MIN */
	private QPT.Expr createMin(QPT.Expr e1, QPT.Expr e2) {
	  return (e1 == null ? e2 :
		  qpt.new MinOrMax(-1, (byte) 21, e1, e2).
		  getFoldedExpr());
	}
	private QPT.Expr createMax(QPT.Expr e1, QPT.Expr e2) {
	  return (e1 == null ? e2 :
		  qpt.new MinOrMax(-1, (byte) 22, e1, e2).
		  getFoldedExpr());
	}

	/** Unbound range: unbound range endpoints indicated by null */
	private QPT.Expr low, lowInclusive, high, highInclusive;
	/** The tightest bounds that came from < and > alone */
	private QPT.Expr lowExclusive, highExclusive;
	/** The boolean expression tested in the range */
	QPT.Expr predicate;

	/** Index in Method structure */
	int lowIndex = -1;
	int highIndex = -1;
	int lowInclusiveIndex = -1;
	int highInclusiveIndex = -1;
	int lowExclusiveIndex = -1;
	int highExclusiveIndex = -1;
	int predicateIndex = -1;

        public synchronized Object clone()
        {
            try {
                return super.clone();
            } catch (CloneNotSupportedException e) {
                throw new FatalInternalException("Attempt to clone Methods failed");
            }
        }
    }

    /**
     * Represents the ranges of the index corresponding to a single
     * unbounded range, plus a filter for the objects that satisfies
     * the range predicate.
     */
    class BoundRange extends PrintableNode {
	/* Keys are compared with compareKeys() */
	Object low = UNBOUND_LOW;
	private Object high = UNBOUND_HIGH;
	private boolean includeLow;
	private boolean includeHigh;
	private QPT.Expr predicate;
	int predicateIndex;

	/** Convert an unbound range into a bound range */
	BoundRange(UnboundRange range) {
	    // The bound is inclusive only if the overall and inclusive expressions yield the same
	    // value (null equal to null) and no < or > bound yields it too. An index of -1 leaves the
	    // endpoint unbound.
	    if (range.lowIndex >= 0) {
		low = methods.expression(range.lowIndex);
		if (range.lowInclusiveIndex >= 0) {
		    Object lowInclusive = methods.expression(range.lowInclusiveIndex);
		    if ((low == null ? low == lowInclusive : low.equals(lowInclusive))
			&& (range.lowExclusiveIndex < 0 || compareKeys(methods.expression(range.lowExclusiveIndex), low) != 0)) {
			includeLow = true;
		    }
		}
	    }
	    if (range.highIndex >= 0) {
		high = methods.expression(range.highIndex);
		if (range.highInclusiveIndex >= 0) {
		    Object highInclusive = methods.expression(range.highInclusiveIndex);
		    if ((high == null ? high == highInclusive : high.equals(highInclusive))
			&& (range.highExclusiveIndex < 0 || compareKeys(methods.expression(range.highExclusiveIndex), high) != 0)) {
			includeHigh = true;
		    }
		}
	    }
	    predicate = range.predicate;
	    predicateIndex = range.predicateIndex;
	}

	/** Test containment */
	boolean contains(Object key, Object element) {
	    if (compareKey(key) == 0 && containsValue(element)) return true;
	    return false;
	}

    /** Test values */
	boolean containsValue(Object element) {
	  // If no predicate
	    if (predicateIndex == -1) return true;
	    return methods.predicate(predicateIndex, element);
	}
	
	/**
	 * Compare a key with the key range between low and high;
	 * return 1 if larger, -1 if smaller, 0 if inside
	 */
	int compareKey(Object key) {
	    int comparison = compareKeys(key, low);
	    if (comparison < 0) return -1;
	    // A key equal to an exclusive low bound counts as below the range.
	    if (comparison == 0) return includeLow ? 0 : -1;

	    comparison = compareKeys(key, high);
	    if (comparison > 0) return 1;
	    if (comparison == 0) return includeHigh ? 0 : 1;

	    // Otherwise, inside
	    return 0;
	}

	/** Test whether key equals the lower bound */
	boolean equalsLowKey(Object key) {
	  // An unbound low never equals a key, and a null low equals only a null key.
	  if (low == UNBOUND_LOW) return false;
	  if (low == null) return (key == null);
	  return low.equals(key);
	}

	/**
	 * Compare one range with another, return
	 * -1, 0 and 1 if this smaller, equal, larger
	 */
	int compareTo(BoundRange with) {
	    // Only the low bound decides the order; high bounds are ignored.
	    int comparison = compareKeys(low, with.low);
	    if (comparison != 0) {
		return comparison;
	    } else if (includeLow == with.includeLow) {
		return 0;
	    } else {
		return includeLow ? -1 : 1;
	    }
	}

        /** Print this on one line */
	String toPrintString() {
	    StringBuffer sb = new StringBuffer();
	    sb.append("{");
	    String sep = "";
	    if (low != UNBOUND_LOW) {
		sb.append(includeLow ? ">= " : "> ").append(low);
		sep = ", ";
	    }
	    if (high != UNBOUND_HIGH) {
		sb.append(sep).append(includeHigh ? "<= " : "< ").append(high);
		sep = ", ";
	    }
	    if (predicate != null) {
		sb.append(sep).append("where ").append(predicate);
	    }
	    sb.append("}");
	    return sb.toString();
	}
	
	/**
	 * Print this expression or bounded range,
	 * either on one line (in the case of a leaf),
	 * or with sub-nodes indented.
	 * TECHNICAL.
	 */
	public void print(PrintWriter pw, int indent) {
	    String linestring = indentedString(indent, toPrintString());
	    if (linestring.length() <= 80) {
		pw.println(linestring);
	    } else {
		pw.println(indentedString(indent, "{"));
		if (low != UNBOUND_LOW) {
		    pw.println(indentedString(indent, (includeLow ? ">= " : "> ")+low));
		}
		if (high != UNBOUND_HIGH) {
		    pw.println(indentedString(indent, (includeHigh ? "<= " : "< ")+high));
		}
		if (predicate != null) {
		    pw.println(indentedString(indent, "where"));
		    predicate.print(pw, indent+1);
		}
		pw.println(indentedString(indent, "}"));
	    }
	}
    }


    /**
     * The NodeIterator is created when an iterator is requested.
     * It iterates over the ranges in order.
     * TECHNICAL
     */
    public final class NodeIterator implements Iterator
    {
	/**
	 * Initialize the iterator over a copy of the sorted bound
	 * ranges, starting the index iteration at the low key of
	 * the first range.
	 */
	NodeIterator()
	{
	  // Copy the vector, because hasNext removes exhausted ranges and the node's own list must
	  // stay whole for containsInternal and later iterators. The BoundRange objects are shared but
	  // are never changed.
	  ranges = (Vector)IndexFilterEvalNode.this.ranges.clone();
	  // There is always at least one range: the constructors add one or two, and combining never
	  // empties the list.
	  Object firstLowKey = ((BoundRange)ranges.elementAt(0)).low;
	  indexIterator = firstLowKey == UNBOUND_LOW ?
	    index.iterator() :
	    index.iterator(firstLowKey);
	}

	public boolean hasNext() {
	  // next == this means no element is buffered. An element found by an earlier hasNext call is
	  // handed out before the index is advanced again, so calling hasNext repeatedly does not skip
	  // elements.
	  if (next != this) return true;
	  // Advance to next element
	  while (indexIterator.hasNext() && !ranges.isEmpty()) {
	    indexIterator.advance();
	    lookups++;
	    Object key = indexIterator.currentKey();
	    boolean equalToLow = false;
	    for (int rix=0; rix < ranges.size(); rix++) {
	      BoundRange range = (BoundRange)ranges.elementAt(rix);
	      int comparison = range.compareKey(key);
	      if (comparison > 0) {
		// Key is larger than top; eliminate, try next range
		ranges.removeElementAt(rix);
		// Step back so that the range which slid into this slot is tested against the same key.
		rix--;
	      } else if (comparison < 0) {
		// Key is smaller than bottom; no more interest in this range
		if (range.equalsLowKey(key)) equalToLow = true;
		// Later ranges have equal or higher low bounds, so the key is below them too.
		break;
	      } else {
		Object element = indexIterator.currentValue();
		if (range.containsValue(element)) {
		  // The first matching range wins, so an element that lies in several overlapping ranges
		  // is returned only once.
		  next = element;
		  return true;
		} else {
		  // The key lies inside this range, so the index position is correct even though the
		  // predicate rejected the element. Later ranges may still accept it.
		  equalToLow = true;
		}
	      }
	    }
	    // At this point, there are no ranges that accept
	    // the key. If the current low range equals the key, we
	    // continue. Otherwise we may have skipped some elements,
	    // so we reset the index iterator.
	    if (ranges.size() == 0) return false;
	    // The key fell below the first remaining range without touching its low bound. Jump the
	    // index straight to that range's low key. Example: with ranges [1,2] and [5,9], key 3
	    // drops [1,2], is below [5,9] and is not its low, so iteration restarts at 5 and skips 3
	    // and 4. If the key equals a low bound or matched a range, the iterator is already in
	    // place and just advances.
	    if (!equalToLow) {
	      // Restart iteration at the low key of the first remaining range.
	      BoundRange range = (BoundRange)ranges.elementAt(0);
	      indexIterator = index.iterator(range.low);
	    }
	  }
	  return false;
	}

	public Object next() {
	    // This fills the buffer if it is empty. The buffer is then cleared so the next call
	    // advances.
	    if (!hasNext()) throw new NoSuchElementException("No next element");
	    Object retval = next;
	    next = this;
	    return retval;
	}

	public void remove() {
	    throw new COM.zenvenix.util.UnsupportedOperationException();
	}

	/* TECHNICAL: No next object */
	private Object next = this;

	/* TECHNICAL: the current iterator patched on */
	private IndexIterator indexIterator;

	/* TECHNICAL: The ranges that still may capture elements */
	private Vector ranges;
    }
}
