package COM.zenvenix.util.query;

import COM.zenvenix.FatalInternalException;

/**
 * A node of a query evaluation tree.
 */
public abstract class QueryEvalNode extends PrintableNode {

    int minSize;

    int maxSize;

    void assertState(byte state) {
	throw new FatalInternalException("not written yet");
    }

    public COM.zenvenix.util.Iterator iterator() {
	throw new FatalInternalException("not written yet");
    }

    protected abstract void computeMethodsInternal(MethodsGenerator mg);

    protected abstract QueryEvalNode bindInternal(FreeVariableBindings bindings, COM.zenvenix.util.Collection collection, Methods methods);

    protected abstract void estimateSize();

    protected abstract void collectStatisticsInternal(QueryEvalTree etree);

    protected abstract boolean hasFastContainsInternal();

    protected abstract boolean containsInternal(Object element);

    protected abstract COM.zenvenix.util.Iterator iteratorInternal();

    protected abstract COM.zenvenix.util.Set computeSet();
}
