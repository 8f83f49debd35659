package COM.zenvenix.imp.dbms.net;

import COM.zenvenix.FatalInternalException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads XDR records with RFC 1831 record marking.
 */
public class XdrInputStream {

    public XdrInputStream(InputStream in, int bufferSize) throws IOException {
	throw new FatalInternalException("not written yet");
    }

    public int readInt() throws IOException {
	throw new FatalInternalException("not written yet");
    }

    public String readString() throws IOException {
	throw new FatalInternalException("not written yet");
    }

    public byte[] readBytes() throws IOException {
	throw new FatalInternalException("not written yet");
    }

    public void skipRecord() throws IOException {
	throw new FatalInternalException("not written yet");
    }
}
