package COM.zenvenix.imp;

/**
 * Type codes of stored objects and references.
 */
public interface TypeCodeConstants {

    /** Element codes of builtin arrays, in the low 16 bits of an array type code. */
    int BYTE_TYPE = 2;
    int SHORT_TYPE = 4;
    int INT_TYPE = 6;
    int LONG_TYPE = 8;
    int BOOLEAN_TYPE = 11;
    int CHAR_TYPE = 12;
    int FLOAT_TYPE = 13;
    int DOUBLE_TYPE = 14;
    int STRING_TYPE = 15;
    /** A reference of unknown type. */
    int ANY_TYPE = 17;
    /**
     * Codes from 100 up to FIRST_CLASS_TYPE are reference types.
     */
    int OBJECT_TYPE = 100;
    int PERSISTENT_TYPE = 101;
    /**
     * Each wrapper code is its element code plus 101, e.g. INTEGER_WRAPPER_TYPE 107 = INT_TYPE 6 +
     * 101.
     */
    int BYTE_WRAPPER_TYPE = 103;
    int SHORT_WRAPPER_TYPE = 105;
    int INTEGER_WRAPPER_TYPE = 107;
    int LONG_WRAPPER_TYPE = 109;
    int BOOLEAN_WRAPPER_TYPE = 112;
    int CHARACTER_WRAPPER_TYPE = 113;
    int FLOAT_WRAPPER_TYPE = 114;
    int DOUBLE_WRAPPER_TYPE = 115;
    /** Class type codes are given from here on. */
    int FIRST_CLASS_TYPE = 200;

    /** Flag bits of an array type code; the dimension count is in bits 16 to 21. */
    int ARRAY_TYPE_FLAGS = 0xc00000;
    /** The type code of java.lang.String: a one-dimensional array of element code 15. */
    int STRING_AF_TYPE = ARRAY_TYPE_FLAGS | 1 << 16 | STRING_TYPE;
}
