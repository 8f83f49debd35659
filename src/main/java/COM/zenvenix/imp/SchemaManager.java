package COM.zenvenix.imp;

import COM.zenvenix.ClassInfo;
import COM.zenvenix.FatalInternalException;

/**
 * The schema of a session: type codes of classes and the layout of their images.
 */
public class SchemaManager {

    public ObjectReferencesEnumeration getObjectReferencesEnumeration(ObjectReference objRef) {
	throw new FatalInternalException("not written yet");
    }

    public int getAFTypeCode(Object object) {
	throw new FatalInternalException("not written yet");
    }

    public int getAVTypeCode(Object object) {
	throw new FatalInternalException("not written yet");
    }

    public ClassInfo getClassInfo(int typeCode) {
	throw new FatalInternalException("not written yet");
    }

    public int getClassAFTypeCode(String className) {
	throw new FatalInternalException("not written yet");
    }

    public int getDefaultAVTypeCode(int AFTypeCode) {
	throw new FatalInternalException("not written yet");
    }

    public void commitTransaction() {
	throw new FatalInternalException("not written yet");
    }

    /**
     * Appends the schema form of a field type: the JVM descriptor of types 1 to 9
     * (byte to String), the type number otherwise.
     */
    public static void encodePrimitiveType(byte type, StringBuffer buf) {
	if (type > 0 && type < 9)
	    buf.append("BCSIJFDZ".charAt(type - 1));
	else if (type == 9)
	    buf.append("Ljava/lang/String;");
	else
	    buf.append(type);
    }
}
