package COM.zenvenix;

/**
 * Settings and release numbers shared by all sessions.
 */
public class ObjectStore {

    public static int majorRelease;

    public static int minorRelease;

    /**
     * A static setting shared by every session, so changing it affects all of them at once. False
     * means dirty takes the server write lock.
     */
    private static boolean lazyWriteLocking = false;

    /** Whether dirty skips the server write lock and only checks the database is open for update. */
    public static boolean getLazyWriteLocking() {
	return lazyWriteLocking;
    }

    public static void setLazyWriteLocking(boolean lazy) {
	lazyWriteLocking = lazy;
    }
}
