package COM.zenvenix;

/**
 * The persistence information of a class: its fields and how to make instances.
 */
public abstract class ClassInfo {

    public static ClassInfo register(ClassInfo info) {
	throw new FatalInternalException("not written yet");
    }

    public static ClassInfo get(String className) {
	throw new FatalInternalException("not written yet");
    }

    public Object create() {
	throw new FatalInternalException("not written yet");
    }

    public Object createArray(int arrayDimensions, int arrayElementCount) {
	throw new FatalInternalException("not written yet");
    }
}
