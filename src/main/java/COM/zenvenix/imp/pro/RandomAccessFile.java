package COM.zenvenix.imp.pro;

import COM.zenvenix.DatabaseException;
import COM.zenvenix.Session;
import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A random access file with cross-process and per-transaction locks.
 * With shouldLock, the sessions of this process lock it for each transaction: an exclusive
 * write lock shuts out other exclusive writers, an exclusive read lock every other holder.
 * Other processes are shut out by the lock file of getExclusiveLock.
 */
public class RandomAccessFile extends java.io.RandomAccessFile {

    private String name;
    private boolean shouldLock;
    /** The sessions holding a lock, each with its int mask: 1 exclusive write, 2 exclusive read. */
    private Hashtable holders = new Hashtable();

    public RandomAccessFile(String name, String mode, boolean shouldLock) throws IOException {
	super(name, mode);
	this.name = name;
	this.shouldLock = shouldLock;
    }

    /**
     * Creates the lock file of a database file for this process; whoever deletes it lets
     * other processes in again.
     */
    public static File getExclusiveLock(String canonicalPath) throws IOException {
	File lock = new File(canonicalPath + ".lck");
	// createNewFile either creates the file or fails in one step, so only one process gets the
	// lock.
	if (!lock.createNewFile())
	    throw new DatabaseException("The database file " + canonicalPath
					+ " is in use by another process (the lock file " + lock + " exists).");
	return lock;
    }

    /** Writes everything to the disk. */
    public void forceOutput() throws IOException {
	// Syncs the file descriptor, so written data reaches the disk before this returns.
	getFD().sync();
    }

    public void close(Session session) throws IOException {
	// The session is not used here.
	close();
    }

    /** Waits until the current session may hold the lock asked for, and takes it. */
    public synchronized void lock(boolean exclusiveWrite, boolean exclusiveRead) {
	if (!shouldLock)
	    return;
	// The mask is 0 when neither flag is set. Such a holder is only shut out by an exclusive
	// reader.
	Session session = Session.ofThread(Thread.currentThread());
	int mask = (exclusiveWrite ? 1 : 0) | (exclusiveRead ? 2 : 0);
	// Checked again after each wakeup, since a release may not clear every conflict.
	while (conflicts(session, mask)) {
	    try {
		wait();
	    } catch (InterruptedException e) {
		// An interrupt ends the wait without taking the lock.
		throw new DatabaseException("Interrupted while waiting for a lock on " + name);
	    }
	}
	// A session asking again replaces its own mask.
	holders.put(session, Integer.valueOf(mask));
    }

    private boolean conflicts(Session session, int mask) {
	for (Enumeration e = holders.keys(); e.hasMoreElements(); ) {
	    Object holder = e.nextElement();
	    // A session never conflicts with itself.
	    if (holder == session)
		continue;
	    int other = ((Integer) holders.get(holder)).intValue();
	    // Exclusive read on either side conflicts with any other holder. Two exclusive writers
	    // conflict.
	    if (((mask | other) & 2) != 0 || (mask & other & 1) != 0)
		return true;
	}
	return false;
    }

    /** Releases the lock of a session, if it holds one. */
    public synchronized void unlock(Session session) {
	if (shouldLock && holders.remove(session) != null)
	    notifyAll();
    }
}
