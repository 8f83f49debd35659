package COM.zenvenix;

/**
 * The stored image of one object, read and written field by field.
 */
public abstract class GenericObject {

    public Object getArrayField(int fieldIndex, ClassInfo classInfo) {
	throw new FatalInternalException("not written yet");
    }

    public int getIntField(int fieldIndex, ClassInfo classInfo) {
	throw new FatalInternalException("not written yet");
    }

    public Object getClassField(int fieldIndex, ClassInfo classInfo) {
	throw new FatalInternalException("not written yet");
    }

    public void setArrayField(int fieldIndex, Object value, ClassInfo classInfo) {
	throw new FatalInternalException("not written yet");
    }

    public void setIntField(int fieldIndex, int value, ClassInfo classInfo) {
	throw new FatalInternalException("not written yet");
    }

    public void setClassField(int fieldIndex, Object value, ClassInfo classInfo) {
	throw new FatalInternalException("not written yet");
    }
}
