package COM.zenvenix;

/**
 * A database: created, opened, closed and destroyed by the user.
 */
public abstract class Database implements Placement {

    public static Database create(String name, int openMode) {
	throw new FatalInternalException("not written yet");
    }

    public static Database open(String name, int openMode) {
	throw new FatalInternalException("not written yet");
    }

    public abstract void close();

    public abstract void destroy();

    public abstract String getPath();

    public abstract int getOpenMode();
}
