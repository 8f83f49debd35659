package COM.zenvenix.imp.dbms.net;

import java.io.IOException;

/**
 * Thrown when a read goes past the end of a reply record.
 */
public class ReadPastEndException extends IOException {

    /**
     * An IOException, so catch blocks for IOException handle it too.
     */
    public ReadPastEndException() {
	super("Read past the end of a reply record");
    }
}
