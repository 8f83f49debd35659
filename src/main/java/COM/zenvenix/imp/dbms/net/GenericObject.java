package COM.zenvenix.imp.dbms.net;

import COM.zenvenix.imp.ObjectManager;
import COM.zenvenix.imp.ObjectReference;

import java.io.IOException;

/**
 * An object image of the network server, read and written by commands to it.
 */
public class GenericObject extends COM.zenvenix.imp.GenericObject implements ProtocolConstants {

    public GenericObject(ObjectManager om) {
	this.om = om;
    }

    /** Reads the object's image into the one allocate sized; AVTypeCode becomes its stored type. */
    public void fetch() {
	Server sv = (Server) om.sv;
	try {
	    sendReference(sv, FETCH_OBJECT);
	    sv.sendCommand();
	    // The stored type code precedes the image in the reply.
	    AVTypeCode = sv.xin.readInt();
	    byte[] image = sv.xin.readBytes();
	    // A longer image is cut to rep's length; a shorter one leaves rep's tail as it was.
	    System.arraycopy(image, 0, rep, 0, Math.min(image.length, rep.length));
	} catch (IOException e) {
	    sv.IOfailure(e);
	}
    }

    public void store(Object object) {
	Server sv = (Server) om.sv;
	try {
	    sendReference(sv, STORE_OBJECT);
	    // object is not sent; only the image in rep goes to the server.
	    sv.xout.writeBytes(rep);
	    sv.sendCommand();
	} catch (IOException e) {
	    sv.IOfailure(e);
	}
    }

    /** Stores the image as a new object of objRef's database; objRef becomes its reference. */
    public void createFullObject(Object object) {
	Server sv = (Server) om.sv;
	try {
	    sv.startCommand(CREATE_OBJECT);
	    sv.xout.writeInt(objRef.databaseId);
	    sv.xout.writeInt(objRef.segmentId);
	    // Database and segment are sent but no location; the reply gives the location.
	    sv.xout.writeInt(AVTypeCode);
	    sv.xout.writeInt(objRef.getArrayElementCount());
	    sv.xout.writeBytes(rep);
	    sv.sendCommand();
	    int location = sv.xin.readInt();
	    int segmentId = sv.xin.readInt();
	    ObjectReference created = ObjectReference.create(sv.xin.readInt(), segmentId, location,
							     objRef.AFTypeCode, objRef.getArrayElementCount());
	    created.AVTypeCode = AVTypeCode;
	    // objRef changes only after the whole reply is read; on failure it keeps the old
	    // reference.
	    objRef = created;
	} catch (IOException e) {
	    sv.IOfailure(e);
	}
    }

    /** Starts a command about the object, as net.Server sends a reference. */
    private void sendReference(Server sv, int commandCode) throws IOException {
	sv.startCommand(commandCode);
	sv.xout.writeInt(objRef.getLocation());
	sv.xout.writeInt(objRef.getRawSegmentId());
	sv.xout.writeInt(objRef.getDatabaseId());
    }
}
