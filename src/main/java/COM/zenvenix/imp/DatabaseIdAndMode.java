package COM.zenvenix.imp;

/**
 * The id and open mode of a database that the server has opened.
 */
public class DatabaseIdAndMode {

    public int databaseId;

    public int openMode;

    /**
     * Filled in by the server; Database.open reads openMode from it afterwards.
     */
    public void set(int databaseId, int openMode) {
	this.databaseId = databaseId;
	this.openMode = openMode;
    }
}
