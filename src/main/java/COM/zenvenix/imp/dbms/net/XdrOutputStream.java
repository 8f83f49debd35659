package COM.zenvenix.imp.dbms.net;

import COM.zenvenix.FatalInternalException;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes XDR records with RFC 1831 record marking.
 */
public class XdrOutputStream {

    public XdrOutputStream(OutputStream out, int bufferSize) throws IOException {
	throw new FatalInternalException("not written yet");
    }

    public void writeInt(int v) throws IOException {
	throw new FatalInternalException("not written yet");
    }

    public void writeString(String s) throws IOException {
	throw new FatalInternalException("not written yet");
    }

    public void writeBoolean(boolean b) throws IOException {
	throw new FatalInternalException("not written yet");
    }

    public void endOfRecord() throws IOException {
	throw new FatalInternalException("not written yet");
    }
}
