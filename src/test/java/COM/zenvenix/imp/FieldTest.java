package COM.zenvenix.imp;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Encoding fields for the schema with imp.Field, and naming their types.
 */
public class FieldTest {

    private static String encode(Field f) {
	StringBuffer buf = new StringBuffer();
	f.encode(buf, true);
	return buf.toString();
    }

    @Test
    public void encodesFieldsAndNamesTypes() {
	assertEquals("Icount;I", encode(new Field("count", (byte) 4)));
	assertEquals("Iname;Ljava/lang/String;", encode(new Field("name", (byte) 9)));
	assertEquals("Mnext;10", encode(new Field("next", (byte) 10)));
	assertEquals("long", new Field("a", (byte) 5).getTypeName());
	assertEquals("", new Field("b", (byte) 10).getTypeName());
    }
}
