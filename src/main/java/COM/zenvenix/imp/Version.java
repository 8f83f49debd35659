package COM.zenvenix.imp;

/**
 * The release of this library and the instant it expires.
 */
public class Version {

    /** The release expired at the end of 1999 (milliseconds since 1970). */
    public static final long expires = 946684799000L;

    /**
     * The release is labelled by name and build together.
     */
    public static final String name = "Release 2.0";

    public static final String build = "build 1";
}
