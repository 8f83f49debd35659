package COM.zenvenix;

/**
 * Settings and release numbers shared by all sessions.
 */
public class ObjectStore {

    public static int majorRelease;

    public static int minorRelease;

    public static boolean getLazyWriteLocking() {
	throw new FatalInternalException("not written yet");
    }
}
