package COM.zenvenix.imp;

import COM.zenvenix.ClassInfo;
import COM.zenvenix.Field;
import COM.zenvenix.GenericObject;
import COM.zenvenix.Persistent;

/**
 * A small persistence-capable class for the tests: an int, a String, an int array,
 * a wrapper or other object, and a reference to an Item.
 */
public class Item extends Persistent {

    private int n;
    private String s;
    private int[] a;
    private Object w;
    private Item next;

    static final ClassInfo INFO = ClassInfo.register(new ClassInfo() {
	public Class getPersistentClass() {
	    return Item.class;
	}

	public Field[] getFields() {
	    return new Field[] { new Field("n", (byte) 4), new Field("s", (byte) 9), new Field("a", (byte) 11),
				 new Field("w", (byte) 11), new Field("next", (byte) 11) };
	}

	public Object create() {
	    return new Item(this);
	}
    });

    public Item(int n, String s, int[] a, Object w, Item next) {
	this.n = n;
	this.s = s;
	this.a = a;
	this.w = w;
	this.next = next;
    }

    Item(ClassInfo info) {
    }

    /** Whether the object's read barrier is set. */
    static boolean hollow(Object object) {
	return ObjectManager.describe(object).indexOf(", RB") > 0;
    }

    private void read() {
	if (ODIgetState() < 0)
	    ObjectManager.fetch(this);
    }

    int n() { read(); return n; }
    String s() { read(); return s; }
    int[] a() { read(); ObjectManager.fetch((Object) a); return a; }
    Object w() { read(); return w; }
    Item next() { read(); return next; }

    void setN(int n) {
	if ((ODIgetState() & 2) != 0)
	    ObjectManager.dirty(this);
	this.n = n;
    }

    void setS(String s) {
	if ((ODIgetState() & 2) != 0)
	    ObjectManager.dirty(this);
	this.s = s;
    }

    public void initializeContents(GenericObject go) {
	n = go.getIntField(1, INFO);
	s = go.getStringField(2, INFO);
	a = (int[]) go.getArrayField(3, INFO);
	w = go.getClassField(4, INFO);
	next = (Item) go.getClassField(5, INFO);
    }

    public void flushContents(GenericObject go) {
	go.setIntField(1, n, INFO);
	go.setStringField(2, s, INFO);
	go.setArrayField(3, a, INFO);
	go.setClassField(4, w, INFO);
	go.setClassField(5, next, INFO);
    }

    public void clearContents() {
	n = 0;
	s = null;
	a = null;
	w = null;
	next = null;
    }
}
