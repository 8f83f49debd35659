package COM.zenvenix;

import java.lang.reflect.Array;
import java.util.Hashtable;

/**
 * The persistence information of a class: its fields and how to make instances.
 * A persistence-capable class registers one instance of a subclass, usually in a static
 * initializer: <code>ClassInfo.register(new MyClassInfo())</code>.
 * <p>
 * The image of an object holds the fields of each registered class from the topmost
 * persistent superclass down, each class's fields in the order getFields gives them,
 * with no padding: byte and boolean take 1 byte, char and short 2, int and float 4, long
 * and double 8, and a String field (type 9) or a reference field takes the reference slot
 * of the session's format. A reference field has type 11 and holds a persistent object,
 * an array, a String or a primitive wrapper. Fields are numbered from 1 within their class.
 */
public abstract class ClassInfo {

    /**
     * Keyed by class name. A second registration for the same class replaces the first.
     */
    private static Hashtable registry = new Hashtable();

    /** The reference size the cached layout below was computed for, 0 for none. */
    private int layoutReferenceSize;

    /** The offsets of this class's fields in an image. */
    private int[] offsets;

    private int imageSize;

    private int[] referenceOffsets;

    /** The class described. */
    public abstract Class getPersistentClass();

    /** The fields the class declares, its superclasses' not included. */
    public abstract Field[] getFields();

    /** A new hollow instance, made with the class's constructor taking this ClassInfo. */
    public abstract Object create();

    /** A new array of the class with that many dimensions and elements. */
    public Object createArray(int arrayDimensions, int arrayElementCount) {
	Class c = getPersistentClass();
	// Wraps the class arrayDimensions - 1 times to get the component type. For example, 3
	// dimensions give the component C[][] and the result C[][][]. Dimensions of 1 or less give a
	// plain C[].
	for (int i = 1; i < arrayDimensions; i++)
	    c = Array.newInstance(c, 0).getClass();
	return Array.newInstance(c, arrayElementCount);
    }

    /** Records the info of its class and returns it. */
    public static ClassInfo register(ClassInfo info) {
	// The key is the name that get looks up, so a class must register under its own name.
	registry.put(info.getPersistentClass().getName(), info);
	return info;
    }

    /**
     * The info registered for a class, loading and initializing the class first when
     * needed. Throws ClassNotRegisteredException when there is none.
     */
    public static ClassInfo get(String className) {
	ClassInfo info = (ClassInfo) registry.get(className);
	if (info == null) {
	    try {
		// Loading runs the static initializer, which is where classes usually register. A missing
		// class is ignored here so that it ends in ClassNotRegisteredException below.
		Class.forName(className);
	    } catch (ClassNotFoundException e) {
	    }
	    info = (ClassInfo) registry.get(className);
	    if (info == null)
		throw new ClassNotRegisteredException(className);
	}
	return info;
    }

    /** The info of the nearest registered superclass, or null. */
    private ClassInfo superInfo() {
	// Unregistered superclasses are skipped, so their fields take no room in the image.
	for (Class c = getPersistentClass().getSuperclass(); c != null; c = c.getSuperclass()) {
	    ClassInfo info = (ClassInfo) registry.get(c.getName());
	    if (info != null)
		return info;
	}
	return null;
    }

    private static int fieldSize(Field field, int referenceSize) {
	// Codes 1 to 8 have fixed sizes. Any other code, such as 9 (String) or 11 (reference), takes a
	// reference slot. This must agree with the reference test in layout.
	switch (field.type) {
	case 1: case 8:
	    return 1;
	case 2: case 3:
	    return 2;
	case 4: case 6:
	    return 4;
	case 5: case 7:
	    return 8;
	default:
	    return referenceSize;
	}
    }

    private void layout(int referenceSize) {
	// The layout is cached for one reference size only. Asking for another size recomputes it and
	// replaces the arrays.
	if (layoutReferenceSize == referenceSize)
	    return;
	ClassInfo superInfo = superInfo();
	// This class's fields start where the superclass image ends. For example, with a 12-byte super
	// image, a 4-byte reference and fields int then String, the offsets are 12 and 16, the image
	// is 20 bytes, and 16 is added to the super's reference offsets.
	int offset = superInfo == null ? 0 : superInfo.getImageSize(referenceSize);
	int[] superReferences = superInfo == null ? new int[0] : superInfo.getReferenceOffsets(referenceSize);
	Field[] fields = getFields();
	// Sized for the worst case, where every field is a reference, then trimmed below.
	int[] refs = new int[superReferences.length + fields.length];
	System.arraycopy(superReferences, 0, refs, 0, superReferences.length);
	int nRefs = superReferences.length;
	offsets = new int[fields.length];
	for (int i = 0; i < fields.length; i++) {
	    offsets[i] = offset;
	    // Same rule as fieldSize: anything outside 1 to 8 is a reference slot.
	    if (fields[i].type > 8 || fields[i].type < 1)
		refs[nRefs++] = offset;
	    offset += fieldSize(fields[i], referenceSize);
	}
	imageSize = offset;
	referenceOffsets = new int[nRefs];
	System.arraycopy(refs, 0, referenceOffsets, 0, nRefs);
	// Set last, so a layout that fails part way is recomputed on the next call.
	layoutReferenceSize = referenceSize;
    }

    /** The offset in an image of the field numbered fieldIndex (from 1) of this class. */
    synchronized int fieldOffset(int fieldIndex, int referenceSize) {
	layout(referenceSize);
	// Field numbers start at 1. A number of 0, or above the field count, throws
	// ArrayIndexOutOfBoundsException.
	return offsets[fieldIndex - 1];
    }

    /** The size of the image of an instance, with references of referenceSize bytes. */
    public synchronized int getImageSize(int referenceSize) {
	layout(referenceSize);
	return imageSize;
    }

    /** The offsets of the reference slots (String and reference fields) of an image. */
    public synchronized int[] getReferenceOffsets(int referenceSize) {
	layout(referenceSize);
	// Returns the cached array itself, which later layouts of subclasses copy; callers must not
	// change it.
	return referenceOffsets;
    }

    /** Appends the schema form of the fields the class declares. */
    public void encode(StringBuffer buf) {
	// Only the declared fields are encoded; each superclass's fields come from its own info.
	Field[] fields = getFields();
	for (int i = 0; i < fields.length; i++)
	    new COM.zenvenix.imp.Field(fields[i].name, fields[i].type).encode(buf, true);
    }
}
