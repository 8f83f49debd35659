package COM.zenvenix;

import COM.zenvenix.imp.ObjectManager;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

/**
 * A session: the threads that share one server and one object table.
 */
public abstract class Session {

    /* The session of each thread that has joined one. */
    private static Hashtable threadSessions = new Hashtable();

    /**
     * Reads and writes of global, nSessions and active are guarded by the threadSessions lock.
     */
    private static Session global;

    private static int nSessions;

    private String name;

    private boolean isGlobal;

    private boolean active;

    protected Session(String name, boolean isGlobal) {
	this.name = name;
	this.isGlobal = isGlobal;
    }

    /** The session the thread belongs to, or null. */
    public static Session ofThread(Thread thread) {
	return (Session) threadSessions.get(thread);
    }

    /** The session of the current thread; throws when it has none. */
    public static ObjectManager assureCurrent() {
	Session session = ofThread(Thread.currentThread());
	if (session == null)
	    throw new ObjectStoreException("The current thread is not associated with a session.");
	// The cast holds for sessions made by create, which are always ObjectManager objects.
	return (ObjectManager) session;
    }

    /** The active global session, or null. */
    public static Session getGlobal() {
	return global;
    }

    /** A new session on the given host (null for the local server). */
    public static Session create(String host, Properties properties) {
	int n;
	synchronized (threadSessions) {
	    // Numbered under the lock, so concurrent creates get distinct names such as Session-1 and
	    // Session-2.
	    n = ++nSessions;
	}
	// Passes false, so a session made here never becomes the global one.
	return new ObjectManager(host, properties, "Session-" + n, false);
    }

    /** Joins the current thread to the session of thread, if that thread has one. */
    protected static boolean maybeJoinInternal(Thread thread) {
	Session session = ofThread(thread);
	// Returns false when that thread has no session, or when the current thread already shares it.
	if (session == null || session == ofThread(Thread.currentThread()))
	    return false;
	session.join();
	return true;
    }

    /** Joins the current thread to this session. */
    public void join() {
	assureActive("join");
	synchronized (threadSessions) {
	    Session session = ofThread(Thread.currentThread());
	    if (session == this)
		return;
	    // A thread must leave its session before it can join another.
	    if (session != null)
		throw new ObjectStoreException("Attempt to join session " + name + " from a thread that belongs to session "
					       + session.getName() + ".");
	    threadSessions.put(Thread.currentThread(), this);
	}
    }

    /** The current thread leaves this session, which then ends if terminate is true. */
    public void leaveAndMaybeTerminate(boolean terminate) {
	// Terminating removes every thread of the session, the current one included. Otherwise only
	// the current thread leaves and the session stays active.
	if (terminate)
	    terminate(false);
	else
	    threadSessions.remove(Thread.currentThread());
    }

    /**
     * Ends the session: the server is shut down while its threads still belong to it (the
     * storage finds its openers by thread), then every thread leaves it.
     */
    public void terminate(boolean force) {
	synchronized (threadSessions) {
	    // Only the first call gets past this check, so terminateInternal runs at most once, even
	    // with concurrent calls.
	    if (!active)
		return;
	    active = false;
	    if (global == this)
		global = null;
	}
	// Runs outside the lock, with the threads still mapped. The finally block removes them even if
	// this throws.
	try {
	    terminateInternal();
	} finally {
	    synchronized (threadSessions) {
		Enumeration e = threadSessions.keys();
		while (e.hasMoreElements()) {
		    Object thread = e.nextElement();
		    if (threadSessions.get(thread) == this)
			threadSessions.remove(thread);
		}
	    }
	}
    }

    public String getName() {
	return name;
    }

    /** Throws when the session has ended; operation completes "Attempt to ... session". */
    protected void assureActive(String operation) {
	// For example: "Attempt to join session Session-1, which has been terminated."
	if (!active)
	    throw new ObjectStoreException("Attempt to " + operation + " session " + name + ", which has been terminated.");
    }

    /** Makes the new session active; the last step of its construction. */
    protected void registerSession() {
	synchronized (threadSessions) {
	    // A session stays inactive until this call, so join fails on a session still being built.
	    active = true;
	    if (isGlobal)
		global = this;
	}
    }

    protected abstract void terminateInternal();

    public abstract Transaction currentTransaction();

    public abstract boolean inTransaction();
}
