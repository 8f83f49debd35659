package COM.zenvenix.util.query;

import COM.zenvenix.FatalInternalException;
import COM.zenvenix.util.Collection;
import COM.zenvenix.util.Iterator;
import COM.zenvenix.util.Set;

/**
 * A node of a query evaluation tree.
 */
public abstract class QueryEvalNode extends PrintableNode {

    /** Estimates of the least and greatest number of elements of the result */
    int minSize;

    int maxSize;

    /** 1 before binding, 2 once bound to a collection */
    byte state = 1;

    /** Throw unless the node is in the given state */
    void assertState(byte state) {
	// Every public step checks the state, so a node used out of order fails at once.
	if (this.state != state) {
	    throw new FatalInternalException("Query node in state " + this.state +
					     ", expected " + state);
	}
    }

    /** Add the slots this node evaluates to the Methods being generated */
    void computeMethods(MethodsGenerator mg) {
	// Slots are added only while the node is unbound.
	assertState((byte) 1);
	computeMethodsInternal(mg);
    }

    /**
     * Return a node bound to the collection, evaluating its slots with
     * methods and the free variables with bindings
     */
    QueryEvalNode bind(FreeVariableBindings bindings, Collection collection, Methods methods) {
	assertState((byte) 1);
	// The bindings are set before bindInternal, so slots evaluated during binding see them. They
	// are shared by every node using these Methods.
	methods.bindings = bindings;
	QueryEvalNode node = bindInternal(bindings, collection, methods);
	// The state is set on the returned node, which may be a different object. In that case this
	// node stays in state 1.
	node.state = 2;
	return node;
    }

    /** Test whether the result of a bound node holds element */
    boolean contains(Object element) {
	// Only a bound node can answer; an unbound node throws FatalInternalException.
	assertState((byte) 2);
	return containsInternal(element);
    }

    /** Return an iterator over the result of a bound node */
    public Iterator iterator() {
	assertState((byte) 2);
	return iteratorInternal();
    }

    protected abstract void computeMethodsInternal(MethodsGenerator mg);

    protected abstract QueryEvalNode bindInternal(FreeVariableBindings bindings, Collection collection, Methods methods);

    protected abstract void estimateSize();

    /** Add the statistics of this node to those of the tree */
    protected abstract void collectStatisticsInternal(QueryEvalTree etree);

    protected abstract boolean hasFastContainsInternal();

    protected abstract boolean containsInternal(Object element);

    protected abstract Iterator iteratorInternal();

    protected abstract Set computeSet();
}
