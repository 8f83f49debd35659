package COM.zenvenix.imp.dbms;

import COM.zenvenix.ClassInfo;
import COM.zenvenix.imp.Utilities;

import java.util.Hashtable;

/**
 * The schema of a session on the network server.
 * The server gives the class codes, the same in every session: a class is added
 * to the server when first met, and a code met in a stored object is looked up
 * there; the stored layout code of a class is the server's too.
 */
public class SchemaManager extends COM.zenvenix.imp.SchemaManager {

    /* The server that gives the class codes. */
    private Server server;

    /* The class names (String) by class code (Integer). */
    private Hashtable names = new Hashtable();

    public SchemaManager(Server server) {
	this.server = server;
    }

    /** The class's code from the server. */
    protected int addClass(String className) {
	int code = server.serverAddClass(className);
	// The code is kept both ways so later lookups need no server call.
	names.put(new Integer(code), className);
	classCodes.put(className, new Integer(code));
	return code;
    }

    /** The registered info of a class code, whose name the server gives when not met yet. */
    public ClassInfo getClassInfo(int typeCode) {
	Integer code = new Integer(typeCode);
	String className = (String) names.get(code);
	// Codes below FIRST_CLASS_TYPE are never asked of the server; the base class resolves them.
	if (className == null && typeCode >= FIRST_CLASS_TYPE) {
	    // Kept below so the next lookup of this code needs no server call.
	    className = server.serverGetGTSClassName(typeCode);
	    names.put(code, className);
	    classCodes.put(className, code);
	}
	if (className == null)
	    return super.getClassInfo(typeCode);
	return ClassInfo.get(className);
    }

    /** The stored layout code of a class is the server's; other codes are their own. */
    public int getDefaultAVTypeCode(int AFTypeCode) {
	// Array codes also exceed 200, e.g. 0xc1000f, so they are left out and map to themselves.
	if (AFTypeCode >= FIRST_CLASS_TYPE && !Utilities.isArrayTypeCode(AFTypeCode))
	    return server.serverGetAVTypeCode(AFTypeCode);
	return AFTypeCode;
    }
}
