package COM.zenvenix.imp;

import COM.zenvenix.FatalApplicationException;
import COM.zenvenix.ObjectStoreException;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Sessions, through ObjectManager's calls.
 */
public class SessionTest {

    @After
    public void leave() {
	ObjectManager.shutdown(true);
    }

    @Test
    public void sessionLifeCycle() throws Exception {
	final ObjectManager om = BehindExpiry.initialize(null, null);
	assertTrue(ObjectManager.isInitialized());
	assertFalse(ObjectManager.initialize(null, null));
	try {
	    ObjectManager.initialize("elsewhere", null);
	    fail();
	} catch (IllegalArgumentException e) {
	}
	assertEquals(1, ObjectManager.whichProduct());
	assertEquals("Java interface Release 2.0 (build 1)", ObjectManager.languageInterfaceName());
	assertEquals("Local " + ObjectManager.languageInterfaceName(), ObjectManager.productName());
	assertEquals("local files", ObjectManager.storageSystemName());
	assertEquals(6, ObjectManager.majorRelease());

	final Thread first = Thread.currentThread();
	final Object[] seen = new Object[3];
	Thread other = new Thread() {
	    public void run() {
		seen[0] = Boolean.valueOf(ObjectManager.initialize(first));
		seen[1] = ObjectManager.assureCurrent();
		ObjectManager.shutdown(false);
		seen[2] = Boolean.valueOf(ObjectManager.isInitialized());
	    }
	};
	other.start();
	other.join();
	assertEquals(Boolean.TRUE, seen[0]);
	assertSame(om, seen[1]);
	assertEquals(Boolean.FALSE, seen[2]);
	assertFalse(om.inTransaction());

	ObjectManager.shutdown(true);
	assertFalse(ObjectManager.isInitialized());
	try {
	    om.inTransaction();
	    fail();
	} catch (ObjectStoreException e) {
	    assertTrue(e.getMessage().indexOf("terminated") > 0);
	}
    }

    @Test(expected = FatalApplicationException.class)
    public void theExpiryCheckIsInForce() {
	ObjectManager.initialize(null, null);
    }
}
