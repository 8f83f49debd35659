package COM.zenvenix.util.query;

import COM.zenvenix.FatalInternalException;
import java.io.PrintWriter;

/**
 * A query node that can print itself.
 */
public abstract class PrintableNode {

    abstract String toPrintString();

    public abstract void print(PrintWriter pw, int indent);

    static String indentedString(int indent, String s) {
	throw new FatalInternalException("not written yet");
    }
}
