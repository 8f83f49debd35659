package COM.zenvenix;

/**
 * A field of a persistence-capable class: its name and type code.
 */
public class Field {

    protected String name;

    /** 1 byte, 2 char, 3 short, 4 int, 5 long, 6 float, 7 double, 8 boolean, 9 String. */
    protected byte type;

    public Field(String name, byte type) {
	this.name = name;
	this.type = type;
    }

    /** A field can be indexed when it holds a primitive value or a String. */
    public boolean isIndexable() {
	// Codes 1 to 9 pass. Zero, negative codes and 11 (reference) do not.
	return type > 0 && type < 10;
    }
}
