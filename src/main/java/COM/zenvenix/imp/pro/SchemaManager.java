package COM.zenvenix.imp.pro;

import COM.zenvenix.ClassInfo;
import COM.zenvenix.DatabaseException;
import COM.zenvenix.Session;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * The schema of the local server: the class codes of the open database.
 * The classes are recorded in the database header object, a byte array holding for
 * each class code from 200 on the class name and the encoding of the fields the class
 * declares (imp.Field.encode), each as a UTF string. The codes are read back from it the
 * first time they are needed for a database, and the classes given codes since are
 * recorded at commit in a new header object.
 */
public class SchemaManager extends COM.zenvenix.imp.SchemaManager {

    /** The type code of the header object: a one-dimensional byte array. */
    static final int HEADER_TYPE = ARRAY_TYPE_FLAGS | 1 << 16 | BYTE_TYPE;

    /** The field encodings, in step with classNames. */
    private Vector classFields = new Vector();

    /** Whether the classes are those of the database below. */
    private boolean loaded;

    private int loadedDatabaseID;

    private int loadedHeader;

    /** How many of the classes are recorded in the header object. */
    private int recorded;

    /** The storage of the current session's open database. */
    private ObjectTable objectTable() {
	return ((Server) Session.assureCurrent().sv).objectTable;
    }

    /** Reads the classes recorded in the open database, unless they are those known. */
    private void load() {
	ObjectTable ot = objectTable();
	int header = ot.databaseGetHeader();
	// The cached classes are reused only for the same database and the same header object.
	if (loaded && ot.databaseID == loadedDatabaseID && header == loadedHeader)
	    return;
	classNames.removeAllElements();
	classCodes.clear();
	classFields.removeAllElements();
	// A header of -1 means no header object, so there are no classes.
	if (header != -1) {
	    try {
		// For a byte array the element count is its length in bytes.
		byte[] image = new byte[ot.getArrayElementCount(header, HEADER_TYPE)];
		ot.readObject(header, image, image.length);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(image));
		// Name and field encoding pairs follow until the image ends.
		while (in.available() > 0) {
		    // super.addClass keeps the stored encoding. This class's addClass would append a
		    // second, freshly made one.
		    super.addClass(in.readUTF());
		    classFields.addElement(in.readUTF());
		}
	    } catch (IOException e) {
		throw new DatabaseException(e.toString());
	    }
	}
	// Everything just read is already recorded in the header object.
	recorded = classNames.size();
	loadedDatabaseID = ot.databaseID;
	loadedHeader = header;
	loaded = true;
    }

    public ClassInfo getClassInfo(int typeCode) {
	load();
	return super.getClassInfo(typeCode);
    }

    public int getClassAFTypeCode(String className) {
	load();
	return super.getClassAFTypeCode(className);
    }

    protected int addClass(String className) {
	StringBuffer fields = new StringBuffer();
	ClassInfo.get(className).encode(fields);
	// Appended with the name so classFields stays in step with classNames.
	classFields.addElement(fields.toString());
	return super.addClass(className);
    }

    /** Records the classes given codes since the header object was written. */
    public void commitTransaction() {
	load();
	// No class was given a code since the header object was written.
	if (recorded == classNames.size())
	    return;
	ObjectTable ot = objectTable();
	try {
	    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	    DataOutputStream out = new DataOutputStream(bytes);
	    // The new header object holds every class, not only the new ones.
	    for (int i = 0; i < classNames.size(); i++) {
		out.writeUTF((String) classNames.elementAt(i));
		out.writeUTF((String) classFields.elementAt(i));
	    }
	    byte[] image = bytes.toByteArray();
	    int old = ot.databaseGetHeader();
	    int header = ot.createObject(HEADER_TYPE, image.length, 0);
	    ot.writeObject(header, HEADER_TYPE, image, image.length, 0);
	    // The new header is set before the old one is deleted, so the database never names a
	    // missing or partial header.
	    ot.databaseSetHeader(header);
	    if (old != -1)
		ot.deleteObject(old, true);
	    // Records the header just written, so load does not read it back.
	    loadedHeader = header;
	    recorded = classNames.size();
	} catch (IOException e) {
	    throw new DatabaseException(e.toString());
	}
    }
}
