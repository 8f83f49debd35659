package COM.zenvenix.util.query;

import COM.zenvenix.FatalInternalException;
import java.io.PrintWriter;

/**
 * The parse tree of a query over an element class.
 */
public class QPT {

    public QPT(Class elementType, String query, Object p3, int p4) throws QueryException {
	throw new FatalInternalException("not written yet");
    }

    public QPT.Expr getRoot() {
	throw new FatalInternalException("not written yet");
    }

    public abstract class Expr {
        public QPT qpt() {
	throw new FatalInternalException("not written yet");
    }
        public void print(PrintWriter pw, int indent) {
	throw new FatalInternalException("not written yet");
    }
    }

    public class Relational extends QPT.Expr {
        public Relational(int p1, byte relop, QPT.Expr left, QPT.Expr right) {
	throw new FatalInternalException("not written yet");
    }
    }

    public class MinOrMax extends QPT.Expr {
        public MinOrMax(int p1, byte op, QPT.Expr left, QPT.Expr right) {
	throw new FatalInternalException("not written yet");
    }
        public QPT.Expr getFoldedExpr() {
	throw new FatalInternalException("not written yet");
    }
    }
}
