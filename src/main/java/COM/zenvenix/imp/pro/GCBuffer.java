package COM.zenvenix.imp.pro;

/**
 * A scratch buffer of the garbage collector.
 */
public class GCBuffer {

    private byte[] data;

    GCBuffer(int size) {
	data = new byte[size];
    }

    /**
     * The array itself. Its length is the size the pool gave.
     */
    public byte[] getData() {
	return data;
    }
}
