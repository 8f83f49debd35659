package COM.zenvenix.imp;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FieldTest {

    private static String encode(Field f) {
	StringBuffer buf = new StringBuffer();
	f.encode(buf, true);
	return buf.toString();
    }

    @Test
    public void encodesIndexableAndOtherFields() {
	assertEquals("Icount;I", encode(new Field("count", (byte) 4)));
	assertEquals("Iname;Ljava/lang/String;", encode(new Field("name", (byte) 9)));
	assertEquals("Iflag;Z", encode(new Field("flag", (byte) 8)));
	assertEquals("Mnext;10", encode(new Field("next", (byte) 10)));
    }

    @Test
    public void namesBasicTypesOnly() {
	assertEquals("long", new Field("a", (byte) 5).getTypeName());
	assertEquals("String", new Field("b", (byte) 9).getTypeName());
	assertEquals("", new Field("c", (byte) 10).getTypeName());
	assertEquals("", new Field("d", (byte) 0).getTypeName());
    }
}
