package COM.zenvenix.util.query;

import static org.junit.Assert.*;

import COM.zenvenix.FatalInternalException;
import COM.zenvenix.util.Collection;
import COM.zenvenix.util.Iterator;
import COM.zenvenix.util.OSHashSet;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.Test;

/**
 * Index-range query nodes over a transient indexed set.
 */
public class IndexFilterEvalNodeTest {

    private static QPT.Expr expr(String text) throws QueryException {
	// The query is over Item, with one free variable named lim.
	return new QPT(Item.class, text, new String[] { "lim" }, 1).getRoot();
    }

    private static IndexFilterEvalNode node(String path, String text, int relop) throws QueryException {
	// The relop codes, as the expected results below show, are 1 <, 2 >, 3 <=, 4 >=, 5 == and 6
	// !=.
	return new IndexFilterEvalNode(Item.class, path, expr(text), (byte) relop);
    }

    /** Items 1b 2c 3d 4e 5f and 3- (s null), indexed on n before they are added and on s after */
    private static OSHashSet set() {
	// Elements are added from 5 down to 1, so output in key order shows the index order and not
	// insertion order. The index on s is added to a full set, so it must take in the existing
	// elements.
	OSHashSet set = new OSHashSet(10);
	set.addIndex(Item.class, "n");
	for (int i = 5; i >= 1; i--)
	    set.add(new Item(i, String.valueOf((char)('a' + i))));
	set.add(new Item(3, null));
	set.addIndex(Item.class, "s");
	return set;
    }

    private static QueryEvalNode bind(IndexFilterEvalNode node, Collection set, FreeVariableBindings b) {
	MethodsGenerator mg = new MethodsGenerator();
	// computeMethods must run before bind, which takes the generated methods.
	node.computeMethods(mg);
	return node.bind(b, set, mg.getMethods());
    }

    private static String list(QueryEvalNode bound) {
	StringBuffer sb = new StringBuffer();
	for (Iterator i = bound.iterator(); i.hasNext();)
	    sb.append(i.next()).append(' ');
	return sb.toString().trim();
    }

    private static String run(IndexFilterEvalNode node, OSHashSet set) {
	return list(bind(node, set, null));
    }

    @Test
    public void rangesInKeyOrder() throws Exception {
	OSHashSet set = set();
	assertEquals("1b 2c", run(node("n", "3", 1), set));
	assertEquals("4e 5f", run(node("n", "3", 2), set));
	// 3d and 3- share key 3, and 3d, which was added first, comes out first.
	assertEquals("1b 2c 3d 3-", run(node("n", "3", 3), set));
	assertEquals("3d 3- 4e 5f", run(node("n", "3", 4), set));
	assertEquals("3d 3-", run(node("n", "3", 5), set));
	assertEquals("1b 2c 4e 5f", run(node("n", "3", 6), set));
	// null sorts below every string
	assertEquals("3- 1b 2c", run(node("s", "\"d\"", 1), set));
	assertEquals("3-", run(node("s", "null", 5), set));
	assertEquals("4e 5f", run(node("s", "\"d\"", 2), set));

	QueryEvalNode bound = bind(node("n", "3", 5), set, null);
	Iterator i = bound.iterator();
	// A second hasNext must not move the iterator on.
	assertTrue(i.hasNext() && i.hasNext());
	assertTrue(bound.contains(i.next()));
	assertEquals("3-", i.next().toString());
	assertFalse(i.hasNext());
	assertFalse(bound.contains(new Item(4, "e")));	// key outside the range
	assertFalse(bound.contains(new Item(9, "z")));	// key not in the index
	assertFalse(bound.contains("3"));		// not an element
	// a removed element leaves the indexes
	assertTrue(set.remove(bind(node("n", "5", 5), set, null).iterator().next()));
	assertEquals("4e", run(node("n", "3", 2), set));
	assertEquals("4e", run(node("s", "\"d\"", 2), set));
	assertFalse(set.remove(new Item(9, "z")));
    }

    @Test
    public void combinedRanges() throws Exception {
	OSHashSet set = set();
	IndexFilterEvalNode node = node("n", "2", 3);
	// addAll makes a union, here <= 2 or >= 4.
	node.addAll(node("n", "4", 4));
	assertEquals("1b 2c 4e 5f", run(node, set));
	// Overlapping ranges give each element once
	node = node("n", "3", 3);
	node.addAll(node("n", "2", 4));
	assertEquals("1b 2c 3d 3- 4e 5f", run(node, set));

	node = node("n", "1", 2);
	// retainAll intersects, here > 1 and < 5.
	node.retainAll(node("n", "5", 1));
	assertEquals("2c 3d 3- 4e", run(node, set));
	// Each of the two ranges of != is cut by the other node
	node = node("n", "3", 6);
	node.retainAll(node("n", "5", 1));
	// != 3 prints as the two ranges < 3 and > 3, and < 5 cuts only the upper one to 4.
	assertEquals("1b 2c 4e", run(node, set));

	node = node("n", "1", 4);
	node.retainAll(expr("4"), (byte) 3);
	assertEquals("1b 2c 3d 3- 4e", run(node, set));
	// a strict bound equal to an inclusive one excludes its value, in either order
	node = node("n", "3", 4);
	node.retainAll(expr("3"), (byte) 2);
	assertEquals("4e 5f", run(node, set));
	node = node("n", "4", 1);
	node.retainAll(node("n", "4", 3));
	assertEquals("1b 2c 3d 3-", run(node, set));

	node = node("n", "2", 4);
	// A predicate on another field filters without an index. 3- stays because null is not "d".
	node.retainAll(expr("s != \"d\""));
	assertEquals("2c 3- 4e 5f", run(node, set));
	node = node("n", "2", 4);
	node.retainAll(expr("s != \"d\""));
	node.retainAll(expr("s != null"));
	QueryEvalNode bound = bind(node, set, null);
	assertEquals("2c 4e 5f", list(bound));
	// contains also applies the filter s != null.
	assertFalse(bound.contains(new Item(3, null)));
    }

    @Test
    public void freeVariablePrintAndLookups() throws Exception {
	OSHashSet set = set();
	StringWriter out = new StringWriter();
	PrintWriter pw = new PrintWriter(out);
	node("n", "3", 6).print(pw, 0);

	IndexFilterEvalNode node = node("n", "3", 3);
	// Before binding, the bound prints as min(3, lim). With lim bound to 2 below, < 3 and <= 2
	// come to <= 2.
	node.retainAll(expr("lim"), (byte) 3);
	node.retainAll(expr("s != null"));
	node.print(pw, 0);

	FreeVariableBindings b = new FreeVariableBindings();
	b.bind("lim", Integer.valueOf(2));
	QueryEvalNode bound = bind(node, set, b);
	assertEquals("1b 2c", list(bound));
	bound.print(pw, 1);
	pw.flush();
	// Expected text uses the platform line separator that PrintWriter writes.
	String nl = System.getProperty("line.separator");
	assertEquals("{index filter on COM.zenvenix.util.query.Item.n for {< 3}, {> 3}}" + nl
		     + "{index filter on COM.zenvenix.util.query.Item.n" + nl
		     + "for" + nl
		     + "  {< min(3, lim), <= min(3, lim), where s != null}" + nl
		     + "}" + nl
		     + "  {index filter on COM.zenvenix.util.query.Item.n" + nl
		     + "  for" + nl
		     + "    {<= 2, where s != null}" + nl
		     + "  lookups=3" + nl
		     + "  }" + nl, out.toString());

	QueryEvalTree tree = new QueryEvalTree();
	bound.collectStatisticsInternal(tree);
	assertEquals(3, tree.indexLookups);
    }

    @Test
    public void compareKeys() {
	// The order is UNBOUND_LOW, then null, then other keys, then UNBOUND_HIGH. A null is only
	// comparable against strings.
	Object low = IndexFilterEvalNode.UNBOUND_LOW, high = IndexFilterEvalNode.UNBOUND_HIGH;
	assertEquals(0, IndexFilterEvalNode.compareKeys(low, low));
	assertEquals(-1, IndexFilterEvalNode.compareKeys(low, null));
	assertEquals(-1, IndexFilterEvalNode.compareKeys(null, high));
	assertEquals(1, IndexFilterEvalNode.compareKeys(high, Integer.valueOf(5)));
	assertEquals(-1, IndexFilterEvalNode.compareKeys(null, "a"));
	assertEquals(1, IndexFilterEvalNode.compareKeys("a", null));
	assertEquals(-1, IndexFilterEvalNode.compareKeys(Long.valueOf(1), Long.valueOf(2)));
	assertEquals(1, IndexFilterEvalNode.compareKeys(Double.valueOf(2), Double.valueOf(1)));
	try { IndexFilterEvalNode.compareKeys(null, Integer.valueOf(5)); fail(); }
	catch (FatalInternalException e) { assertEquals("Null in non-string query node", e.getMessage()); }
	try { IndexFilterEvalNode.compareKeys("a", Integer.valueOf(5)); fail(); }
	catch (ClassCastException e) { }
    }

    @Test
    public void errors() throws Exception {
	IndexFilterEvalNode node = node("n", "3", 1);
	try { node.addAll(node("s", "\"a\"", 1)); fail(); }
	catch (FatalInternalException e) { assertEquals("Node uses different index", e.getMessage()); }
	try { node.retainAll(node("s", "\"a\"", 1)); fail(); }
	catch (FatalInternalException e) { assertEquals("Node uses different index", e.getMessage()); }
	try { node("n", "3", 7); fail(); }
	catch (FatalInternalException e) { assertEquals("Bad operation: 7", e.getMessage()); }
	try { node.retainAll(expr("3"), (byte) 6); fail(); }
	catch (FatalInternalException e) { assertEquals("Bad operation: 6", e.getMessage()); }
	// An anonymous Collection has no indexes at all.
	try { bind(node, new Collection() { }, null); fail(); }
	catch (FatalInternalException e) { assertEquals("Collection is not indexed", e.getMessage()); }
	OSHashSet set = new OSHashSet(1);
	set.addIndex(Item.class, "s");
	// The set is indexed on s only, so a node on n finds no index.
	try { bind(node("n", "3", 1), set, null); fail(); }
	catch (FatalInternalException e) { assertEquals("Index not found", e.getMessage()); }
	try { node("x", "3", 1).computeMethods(new MethodsGenerator()); fail(); }
	catch (FatalInternalException e) { assertTrue(e.getMessage().indexOf("No field x") >= 0); }
	// An unbound node cannot be iterated.
	try { node.iterator(); fail(); }
	catch (FatalInternalException e) { }
	QueryEvalNode bound = bind(node("s", "\"a\"", 2), set, null);
	// A bound node takes no further ranges.
	try { ((IndexFilterEvalNode)bound).addAll(node("s", "\"a\"", 1)); fail(); }
	catch (FatalInternalException e) { }
	// Item has no field t, so the parse fails.
	try { expr("t < 3"); fail(); }
	catch (QueryException e) { }
    }
}

/** An element of the queried sets */
class Item {
    int n;
    String s;

    Item(int n, String s) {
	this.n = n;
	this.s = s;
    }

    public String toString() {
	return n + (s == null ? "-" : s);
    }
}
