package COM.zenvenix;

import COM.zenvenix.imp.ObjectManager;
import java.util.Properties;

/**
 * A session: the threads that share one server and one object table.
 */
public abstract class Session {

    protected Session(String name, boolean isGlobal) {
	throw new FatalInternalException("not written yet");
    }

    public static Session ofThread(Thread thread) {
	throw new FatalInternalException("not written yet");
    }

    public static ObjectManager assureCurrent() {
	throw new FatalInternalException("not written yet");
    }

    public static Session getGlobal() {
	throw new FatalInternalException("not written yet");
    }

    public static Session create(String host, Properties properties) {
	throw new FatalInternalException("not written yet");
    }

    protected static boolean maybeJoinInternal(Thread thread) {
	throw new FatalInternalException("not written yet");
    }

    public void join() {
	throw new FatalInternalException("not written yet");
    }

    public void leaveAndMaybeTerminate(boolean terminate) {
	throw new FatalInternalException("not written yet");
    }

    public void terminate(boolean force) {
	throw new FatalInternalException("not written yet");
    }

    public String getName() {
	throw new FatalInternalException("not written yet");
    }

    protected void assureActive(String operation) {
	throw new FatalInternalException("not written yet");
    }

    protected void registerSession() {
	throw new FatalInternalException("not written yet");
    }

    protected abstract void terminateInternal();

    public abstract Transaction currentTransaction();

    public abstract boolean inTransaction();
}
