package COM.zenvenix.util.query;

import java.io.PrintWriter;

/**
 * A query node that can print itself.
 */
public abstract class PrintableNode {

    /** Print this on one line */
    abstract String toPrintString();

    /** Print this on one line or, when too long, over several indented lines */
    public abstract void print(PrintWriter pw, int indent);

    /** Return s preceded by two blanks for each level of indentation */
    static String indentedString(int indent, String s) {
	StringBuffer sb = new StringBuffer();
	for (int i = 0; i < indent; i++) {
	    // Each level adds two blanks. Example: indent 3 puts six blanks before s.
	    sb.append("  ");
	}
	return sb.append(s).toString();
    }
}
