package COM.zenvenix.imp;

import COM.zenvenix.FatalInternalException;

/**
 * Encodes and decodes references and values in object images.
 */
public class ObjectAccess {

    public boolean isNull(byte[] image, int offset) {
	throw new FatalInternalException("not written yet");
    }

    public boolean isImmediateObject(byte[] image, int offset) {
	throw new FatalInternalException("not written yet");
    }

    public void encodeNull(byte[] image, int offset) {
	throw new FatalInternalException("not written yet");
    }

    public void encodeObjRef(byte[] image, int offset, ObjectReference objRef) {
	throw new FatalInternalException("not written yet");
    }

    public boolean isImmRefEncodable(int typeCode) {
	throw new FatalInternalException("not written yet");
    }

    public void encodeArrayContents(GenericObject objbits, Object array) {
	throw new FatalInternalException("not written yet");
    }

    public void decodeArrayContents(GenericObject objbits, Object array) {
	throw new FatalInternalException("not written yet");
    }

    public static void encodeString(byte[] image, int offset, String string) {
	throw new FatalInternalException("not written yet");
    }

    public static String decodeString(byte[] image, int offset, int encodedLength) {
	throw new FatalInternalException("not written yet");
    }

    public static int UTF8Length(String string) {
	throw new FatalInternalException("not written yet");
    }

    /** Reads a big-endian int. */
    public static int decodeInt(byte[] image, int offset) {
	return (image[offset] << 24) | ((image[offset + 1] & 0xff) << 16)
	    | ((image[offset + 2] & 0xff) << 8) | (image[offset + 3] & 0xff);
    }
}
