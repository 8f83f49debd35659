package COM.zenvenix.imp;

import COM.zenvenix.Session;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.BitSet;
import java.util.Properties;
import java.util.Stack;

import netscape.security.PrivilegeManager;

/**
 * Test helper: a session and a pro.ObjectTable made behind the expiry checks of their
 * constructors. The objects are allocated without running those constructors; then exactly
 * what each constructor does after its check is done here.
 */
public class BehindExpiry {

    private static int sessions;

    /** A new session for host, joined by the current thread as ObjectManager.initialize does. */
    public static ObjectManager initialize(String host, Properties props) throws Exception {
	ObjectManager om = (ObjectManager) allocate(ObjectManager.class,
	    Session.class.getDeclaredConstructor(new Class[] { String.class, boolean.class }),
	    new Object[] { "BehindExpiry-" + (++sessions), Boolean.FALSE });
	// the field initialisers
	om.theGOPool = new Pool(new GenericObjectFactory());
	om.createObjectsLazily = false;
	om.evictStringsNow = false;
	set(om, "destroyedObjects", new Stack());
	set(om, "lastTransactionRetainType", Integer.valueOf(1));
	om.defaultAbortRetain = 1;
	// the constructor body around its check
	set(om, "tempObjRef", ObjectReference.create(0, 0, 0, 0xc00000 | 17 | 1 << 16, 1));
	PrivilegeManager.enablePrivilege("UniversalFileAccess");
	PrivilegeManager.enablePrivilege("UniversalPropertyRead");
	set(om, "serverHost", host);
	set(om, "plist", props);
	if (host == null && om.getProperty("COM.zenvenix.host", null) == null) {
	    Server sv = new COM.zenvenix.imp.pro.Server() {
		protected COM.zenvenix.imp.pro.ObjectTable makeObjectTable() {
		    try {
			return objectTable();
		    } catch (Exception e) {
			throw new RuntimeException(e.toString());
		    }
		}
	    };
	    sv.initialize(om, host);
	    om.sv = sv;
	} else {
	    om.sv = Server.create(om, host);
	}
	om.OT = new ObjectTable(om);
	invoke(om, "registerSession");
	int poolSize = Integer.parseInt(om.getProperty("COM.zenvenix.stringPoolSize", "100"));
	if (om.product != 1 && poolSize != 0)
	    set(om, "stringPool", new PersistentStringPool(poolSize));
	om.join();
	return om;
    }

    /** A pro.ObjectTable with its field initialisers done, as its constructor leaves it. */
    public static COM.zenvenix.imp.pro.ObjectTable objectTable() throws Exception {
	Class c = COM.zenvenix.imp.pro.ObjectTable.class;
	Object ot = allocate(c, Object.class.getDeclaredConstructor(new Class[0]), new Object[0]);
	set(ot, "modifiedSectors", new BitSet());
	Constructor sparse = Class.forName(c.getName() + "$SparseIntVector").getDeclaredConstructor(new Class[] { c });
	sparse.setAccessible(true);
	set(ot, "deferredFreeList", sparse.newInstance(new Object[] { ot }));
	set(ot, "buffer", new COM.zenvenix.imp.pro.ByteArrayDataOutputStream(512));
	set(ot, "savedCleanupPointer", Integer.valueOf(-1));
	set(ot, "commitWritingOT", Boolean.FALSE);
	set(ot, "imAPro", Boolean.FALSE);
	set(ot, "debugWorkThreshold", Integer.getInteger("COM.zenvenix.OTGCWorkThreshold", -1));
	set(ot, "debugForceGC", Integer.getInteger("COM.zenvenix.OTGCForceGC", -1));
	set(ot, "gcDisabled", Boolean.valueOf(Boolean.getBoolean("COM.zenvenix.disableOTGC")));
	set(ot, "debugVerboseGC", Boolean.valueOf(Boolean.getBoolean("COM.zenvenix.OTGCVerboseGC")));
	set(ot, "maxGCStackDepth", Integer.valueOf(1000));
	set(ot, "upgradeInProgress", Boolean.FALSE);
	set(ot, "gcLowerLimit", Integer.valueOf(Integer.MAX_VALUE));
	// the constructor body after its check
	set(ot, "imAPro", Boolean.FALSE);
	return (COM.zenvenix.imp.pro.ObjectTable) ot;
    }

    private static Object allocate(Class c, Constructor superConstructor, Object[] args) throws Exception {
	Constructor make = sun.reflect.ReflectionFactory.getReflectionFactory()
	    .newConstructorForSerialization(c, superConstructor);
	return make.newInstance(args);
    }

    private static void set(Object o, String name, Object value) throws Exception {
	Class c = o instanceof ObjectManager ? ObjectManager.class : COM.zenvenix.imp.pro.ObjectTable.class;
	Field f = c.getDeclaredField(name);
	f.setAccessible(true);
	f.set(o, value);
    }

    private static void invoke(Object o, String name) throws Exception {
	java.lang.reflect.Method m = Session.class.getDeclaredMethod(name, new Class[0]);
	m.setAccessible(true);
	m.invoke(o, new Object[0]);
    }
}
