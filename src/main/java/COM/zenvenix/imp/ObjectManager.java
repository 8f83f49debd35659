/*
 * Manages the in-memory side of persistent objects for one session: static entry points find the
 * calling thread's session, check the transaction type, and call synchronized instance methods
 * that do the work. Each persistent object is tied to an ObjectReference in the object table OT. A
 * read barrier marks an object whose contents are not loaded, and a write barrier marks one that
 * has not been dirtied. The server sv performs the storage operations, and pooled GenericObject
 * buffers carry encoded contents between Java objects and storage. A transaction runs begin, then
 * either commitInternal and finalizeCommit, or abort; the retain type of the last one decides what
 * the next begin cleans up.
 */
package COM.zenvenix.imp;

import COM.zenvenix.BadArrayDimensionsException;
import COM.zenvenix.ClassInfo;
import COM.zenvenix.ClassNotRegisteredException;
import COM.zenvenix.DatabaseException;
import COM.zenvenix.DatabaseNotOpenException;
import COM.zenvenix.ExternalReference;
import COM.zenvenix.FatalApplicationException;
import COM.zenvenix.FatalInternalException;
import COM.zenvenix.IPersistent;
import COM.zenvenix.NoTransactionInProgressException;
import COM.zenvenix.ObjectException;
import COM.zenvenix.ObjectNotFoundException;
import COM.zenvenix.ObjectNotPersistenceCapableException;
import COM.zenvenix.ObjectNotPersistentException;
import COM.zenvenix.ObjectStore;
import COM.zenvenix.ObjectStoreConstants;
import COM.zenvenix.ObjectStoreException;
import COM.zenvenix.Persistent;
import COM.zenvenix.Placement;
import COM.zenvenix.Session;
import COM.zenvenix.UpdateReadOnlyException;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Stack;

import netscape.security.PrivilegeManager;

/**
 * Session implementation that backs the static methods
 * of the ObjectStore class.
 */
public final class ObjectManager extends Session implements
                                           TypeCodeConstants,
                                           ObjectStoreConstants {

/**
 * The current transaction.  Null means no transaction in progress.
 */
Transaction tx;


/**
 * Read-only member giving the current Server object for
 * this session.
 */
public Server sv;


/**
 * Read-only member giving the current ObjectTable for
 * this session.
 */
public ObjectTable OT;


/**
 * Read-only member giving the current SchemaManager for
 * this session.
 */
SchemaManager schemaManager;


/* Host the session was created with. */
private String serverHost;


/**
 * Encodes and decodes references, nulls, inline wrapper values and array contents inside byte
 * images. It is set together with schemaManager by setSMandOA, and most read and write paths below
 * depend on it.
 */
public ObjectAccess objectAccess;

/**
 * Pool of GenericObject instances.
 */
Pool theGOPool = new Pool(new GenericObjectFactory());


/**
 * Filled in by setStorageSystemInfo and read back, on the current session, by the static
 * productName, storageSystemName, majorRelease and minorRelease accessors.
 */
private String productNameString;


private String storageSystem;


private int storageSystemMajor;


private int storageSystemMinor;


/**
 * Product code returned by whichProduct; the constructor does not create the string pool when it
 * equals 1.
 */
public int product;


static boolean proNotAvailable = true;


/**
 * Set during commit: objects first reached through a reference
 * are then evicted right away instead of only being noted as persistent.
 */
boolean createObjectsLazily = false;


/**
 * While true, putJavaReference evicts each string it has just given a reference, using
 * RETAIN_READONLY. migrateAndEvictObjectWithStrings sets it for the length of one eviction and
 * then restores the earlier value.
 */
boolean evictStringsNow = false;


/**
 * Records Object arrays marked as lazily created during a commit, in place of the lazy flag that
 * IPersistent objects keep on themselves. It is created on the first commit, kept afterwards, and
 * cleared on abort.
 */
private Hashtable lazyArrayRefObjects;


/**
 * ObjectAndReference pairs for exported objects destroyed in the current transaction. abort pops
 * them to re-enter or detach them, and finalizeCommit empties the stack.
 */
private Stack destroyedObjects = new Stack();


/**
 * Properties consulted by getProperty before the system properties.
 */
private Properties plist;


/**
 * Retain type of the last commit or abort. begin chooses its cleanup from it, and dirty skips the
 * transaction check when it is RETAIN_UPDATE and no transaction is running.
 */
private int lastTransactionRetainType = RETAIN_STALE;


private static final String INCORRECT_SESSION = "Attempt to perform an operation on an object from another session.";


int defaultAbortRetain = 1;


/**
 * Cache of strings that already have references, consulted by associateObjectRef. It is reset at
 * begin, at finalizeCommit, on abort and when a database or segment is forgotten, and it stays
 * null when the constructor leaves it disabled.
 */
private PersistentStringPool stringPool;


public static final int ANY_ALIGNMENT = 0;


/**
 * Activity counters are only ever incremented here; getCounters reports them and can zero them.
 */
private int countFetches;


private int countDeepFetchedObjects;


private int countDirties;


private int countEvicts;


private int countCommits;


private int countAborts;


private int countObjectsFlushed;


private int countObjectsHollowed;


private int countObjectsInitialized;


/**
 * Scratch reference that resolveLazyRefInternal refills on every call. It is only touched under
 * this session's lock, and a fresh ObjectReference is built from it before any hollow object is
 * created.
 */
private ObjectReference tempObjRef;


/**
 * Read the contents of a persistent object into memory.
 * Transient objects and null are ignored, and so is the call
 * when the current thread has no session.
 *
 * @param object Any Java object, or null.
 * @see #deepFetch
 */
public static void fetch(Object object) {

	// ofThread returns null when the thread has no session, so this overload quietly does nothing,
	// while the IPersistent overload throws.
	ObjectManager objectManager = (ObjectManager) ofThread ( Thread.currentThread() );
	if (objectManager != null) objectManager.fetchObject(object);

}


/**
 * Fetch the contents of a single persistent object into memory.
 *
 * @param persistent The persistent object.
 * @see #deepFetch
 */
public static void fetch(IPersistent persistent) {

	// Unlike fetch(Object), this throws when there is no session or no transaction, or when the
	// transaction's type does not admit a READONLY request.
	ObjectManager t = ObjectManager.assureCurrent(READONLY);
	t.fetchObject(persistent);

}


/**
 * Fetch an object and, transitively, the objects it references.
 * Null and objects that are neither persistence-capable nor arrays are ignored.
 *
 * @param object The object to deep fetch.
 * @see #fetch(Object)
 */
public static void deepFetch(Object object) {

	if ( object == null ) {
		return;
	}

	// Only IPersistent objects and arrays can hold references to follow, so strings, wrappers and
	// other objects end the call here.
	if ( !(object instanceof IPersistent) &&  !(object.getClass().isArray()) ) {
		return;
	}

    ObjectManager t;

	// An IPersistent argument requires a session, whereas an array on a thread without a session
	// returns on the next check.
	if ( object instanceof IPersistent ) {
		t = assureCurrent();
	} else {
		t = (ObjectManager) ofThread ( Thread.currentThread() );
	}
	if ( t == null) return;

    // Arrays carry no reference of their own, so their persistence is looked up in the object
    // table with validation.
    boolean isPersistentObject = false;
	if (object == null) ;
	else if (object instanceof IPersistent) {
	    isPersistentObject = isPersistent((IPersistent)object);
	}
	else if (t.OT.findObjRef(object, true, true)!=null) {
	    isPersistentObject = true;
	}

	if(!isPersistentObject)
	    throw new ObjectStoreException("deepFetch for transient objects not implemented yet. Call migrate on the object first.");

	// set records objects whose references have already been walked, and moreFetches collects
	// objects reached at the distance limit. Each round starts with a budget of 100 links, which
	// keeps the recursion depth bounded. For example, a linked list of 250 nodes is walked in
	// three rounds of 100, 100 and 50 nodes, because node 100 is called with distance 0 and is
	// deferred.
	IdentitySet set = new IdentitySet(53);
	IdentitySet moreFetches = new IdentitySet(53);
	// The whole walk, across every round, holds the session lock, so no other thread changes the
	// object table between rounds.
	synchronized (t) {
		t.deepFetchObject(object, set, moreFetches, 100);
		while (!moreFetches.isEmpty()) {
			t.deepFetchObject(moreFetches.pop(), set, moreFetches, 100);
		}
	}

}


/**
 * Notify the ObjectStore system that a persistent object
 * (probably) has changed.
 * Transient objects are ignored, and so is the call
 * when the current thread has no session.
 *
 * @param object The persistent object.
 * @see Transaction
 * @see ObjectStore#getLazyWriteLocking
 */
public static void dirty(Object object) {

	// As with fetch(Object), a thread without a session makes this a no-op rather than an error.
	ObjectManager t = (ObjectManager) ofThread ( Thread.currentThread() );
	if (t != null) t.dirtyObject(object);
}


/**
 * Notify the ObjectStore system that a persistent object
 * (probably) has changed.
 *
 * @param persistent The persistent object.
 * @see Transaction
 * @see ObjectStore#getLazyWriteLocking
 */
public static void dirty(IPersistent persistent) {

	ObjectManager t = ObjectManager.assureCurrent();
	// outside a transaction that was committed with RETAIN_UPDATE
	// no transaction check is made
	if (t.tx != null || t.lastTransactionRetainType != RETAIN_UPDATE) {
		t.assureTransactionCompatible(UPDATE);
	}
	t.dirtyObject(persistent);

}


/**
 * Commit the current transaction (if any) with the given retain type,
 * then evict every object in the object table.
 *
 * @param retainType The retain type.
 */
public static void evictAll(int retainType) {
	// RETAIN_UPDATE is rejected here because checkRetain is called with false.
	checkRetain ( retainType, false);
	ObjectManager t = (ObjectManager) ObjectManager.ofThread ( Thread.currentThread() );
	if (t == null) return;
	synchronized (t) {
		boolean noTransaction = true;
		if (t.tx != null) {
			noTransaction = false;
		}
		// Inside a transaction, commitInternal first writes back the dirty objects. It is passed
		// true, so it skips the schema commit. After a RETAIN_READONLY commit the objects are left
		// as they are and nothing is evicted.
		if (!noTransaction) {
			t.commitInternal(retainType, true);
			if(retainType == RETAIN_READONLY)
				return;
		}

		// Every object in the table is then evicted. Inside a transaction this goes through
		// evictObject, which also writes pending changes. Outside one it goes through
		// evictObjectOutsideTransaction, which only hollows.
		Enumeration e = t.OT.getObjects();
		while (e.hasMoreElements()) {
			Object object = e.nextElement();
			if(noTransaction ) {
				t.evictObjectOutsideTransaction(object, retainType);
			} else {
				t.evictObject(object, retainType);
			}
		}
	}

}


/**
 * Validates a retain type. STALE, HOLLOW and READONLY always pass. RETAIN_UPDATE falls through to
 * the exception unless validFor_evictAll is true, which is what commitInternal passes. Any other
 * value is reported through retainTypeName.
 */
static void checkRetain(int retainType, boolean validFor_evictAll) {
switch(retainType) {
case RETAIN_STALE:
case RETAIN_HOLLOW:
case RETAIN_READONLY:
	return;
case RETAIN_UPDATE:
	if (validFor_evictAll) {
		return;
	}
default:
throw new IllegalArgumentException ( "Invalid retain argument: " + retainTypeName ( retainType ) );
}

}


/**
 * Unknown values come back as their decimal text; for example, 42 gives "42".
 */
public static String retainTypeName(int retainType) {
switch (retainType) {
case RETAIN_STALE:
	return "ObjectStore.RETAIN_STALE";
case RETAIN_HOLLOW:
	return "ObjectStore.RETAIN_HOLLOW";
case RETAIN_READONLY:
	return "ObjectStore.RETAIN_READONLY";
case RETAIN_UPDATE:
	return "ObjectStore.RETAIN_UPDATE";
default:
	return Integer.toString(retainType);
}

}


/**
 * Evict the contents of a persistent object from memory.
 * Objects that are not persistent are ignored.
 *
 * @param object The object to evict.
 * @param retainType The retain type.
 */
public static void evict(Object object, int retainType) {
	// IPersistent objects go to the typed overload, which requires a session. The checks below
	// handle arrays, strings and wrappers, which are found only through the object table.
	if(object instanceof IPersistent) {
		evict((IPersistent)object, retainType);
		return;
	}

	checkRetain(retainType, false);

	// Null, and any object that is not an array, a string or a primitive wrapper, is ignored
	// before the retain type matters.
	if ( (object == null) || !(object.getClass().isArray())
		&& !(object instanceof String)
		&& ( JavaPrimInfo.findByWrapperClass( object.getClass()) == null)) {
			return;
		}

    ObjectManager t = (ObjectManager) ObjectManager.ofThread ( Thread.currentThread() );
    if (t == null) return;
    synchronized (t) {
		// Outside a transaction the contents are only hollowed; inside one, pending changes are
		// written before the retain type is applied.
		if (t.tx == null) {
			t.evictObjectOutsideTransaction ( object, retainType );
		} else
			t.evictObject(object, retainType);
    }
}



public static void evict(IPersistent object, int retainType) {

	checkRetain ( retainType, false);

	// Transient objects return before the session lookup, so evicting them never fails for want of
	// a session.
	if ( !isPersistent ( object ) ) return;

	ObjectManager t = ObjectManager.assureCurrent();

	synchronized (t) {

		if (t.tx == null) {
			t.evictObjectOutsideTransaction ( object, retainType );
		} else
			t.evictObject ( object, retainType );
	}

}


/**
 * Make an object persistent in a database or segment.
 * Can only be called during an update transaction.
 * If the object is already persistent at that placement nothing
 * happens; if it is persistent elsewhere an IllegalArgumentException
 * is thrown.
 *
 * @param object The object to migrate.
 * @param placement The destination database or segment.
 * @param export Whether to export the object.
 */
public static void migrate(Object object, Placement placement, boolean export) {

	// Flags 0 asks the server for no extra creation options.
	ObjectManager.assureCurrent(UPDATE).migrateObject(object, placement, export, 0);
}


/**
 * Make an object persistent in a database or segment.
 *
 * @param object The object to migrate.
 * @param placement The destination database or segment.
 * @param export Whether to export the object.
 * @param flags Passed on to the server when the object is created.
 */
public static void migrate(Object object, Placement placement, boolean export, int flags) {

	ObjectManager.assureCurrent(UPDATE).migrateObject(object, placement, export, flags);
}


/**
 * Determine whether an object is exported.
 *
 * @param object The persistent object.
 * @see #migrate
 */
public static boolean isExported(Object object) {

	// The check requires a transaction that admits READONLY, and isExportedObject throws for an
	// object that is not persistent.
	return ObjectManager.assureCurrent(READONLY).isExportedObject(object);
}


/**
 * Request export of an object.  Can only be
 * called during an update transaction.
 * If the object is already exported nothing happens.
 *
 * @param object The persistent object.
 * @see #migrate
 */
public static void export(Object object) {

	// exportObject returns at once for an object that is already exported, so repeated calls do
	// nothing further.
	ObjectManager.assureCurrent(UPDATE).exportObject(object);
}


/**
 * Get the Java object from an ExternalReference. Can only be
 * called during a transaction.
 *
 * @param ref The external reference
 */
public static Object getExtRef(ExternalReference ref) {

	return ObjectManager.assureCurrent(READONLY).getExtRefObject(ref);
}


/**
 * Set the value of a ExternalReference within a transaction.
 *
 * @param object The Java Object to set the reference to.
 * @param ref The external reference to set.
 */
public static void setExtRef(Object object, ExternalReference ref) {

	ObjectManager.assureCurrent(READONLY).setExtRefObject(object, ref);
}


/**
 * Get the java object at a location in a segment, or null.
 *
 * @param seg The segment holding the object.
 * @param location The location of the object within seg.
 */
public static Object resolveLazyRef(COM.zenvenix.Segment seg, int location) {

	ObjectManager t = ObjectManager.assureCurrent(READONLY);
	// The segment supplies the database id and segment id. The three-argument form passes ANY_TYPE
	// and an element count of 0 as the type information.
	return t.resolveLazyRefInternal(((Database)seg.getDatabase()).getDatabaseId(), seg.getSegmentId(), location);
}


/**
 * Get the java object at a location in a segment, or null.
 *
 * @param seg The segment holding the object.
 * @param location The location of the object within seg.
 * @param AFTypeCode The type code of the referenced object.
 * @param arrayElementCount The array element count of the referenced object.
 */
public static Object resolveLazyRef(COM.zenvenix.Segment seg, int location, int AFTypeCode, int arrayElementCount) {

	ObjectManager t = ObjectManager.assureCurrent(READONLY);

	return t.resolveLazyRefInternal(((Database)seg.getDatabase()).getDatabaseId(), seg.getSegmentId(), location, AFTypeCode, arrayElementCount );
}


/**
 * Get the location of a persistent object.
 */
public static int getLazyRef(Object obj) {

	ObjectManager t = ObjectManager.assureCurrent(READONLY);
	return t.getLazyRefInternal(obj);
}


/**
 * Destroy an object.  C++ peers are deleted; null and
 * non-persistent objects are ignored.
 */
public static void destroy(Object obj) {

	// C++ peers delete themselves, and persistent IPersistent objects go through the current
	// session. A transient IPersistent object reaches the check below and is ignored, because it
	// is not an array, a string or a wrapper.
	if (obj == null) return;

	if (obj instanceof ICPlusPlus) {
		((ICPlusPlus)obj).delete();
		return;
	} else if (obj instanceof IPersistent && isPersistent((IPersistent)obj)) {
		Session.assureCurrent().destroyObject(obj);
		return;
	}

	if ( !(obj.getClass().isArray())
		&& !(obj instanceof String)
		&& ((obj == null) || ( JavaPrimInfo.findByWrapperClass( obj.getClass()) == null))) {
			return;
		}

    // Arrays, strings and wrappers are destroyed only when the thread has a session, and
    // destroyObject then ignores any that are not persistent.
    ObjectManager t = (ObjectManager) ObjectManager.ofThread ( Thread.currentThread() );
    if (t == null) return;
	t.destroyObject(obj);

}


/**
 * Destroy a peer object.
 */
public static void destroyPeer(IPersistent obj) {

	Session.assureCurrent().destroyPeerObject(obj);
}


/**
 * Answer the database containing a persistent object.
 *
 * @param object The persistent object.
 */
public static Database databaseOf(Object object) {
	// dbOf throws when the object has no reference in this session.
	ObjectManager t = ObjectManager.assureCurrent(READONLY);
	synchronized (t) {
		return t.dbOf(object);
	}
}


/**
 * Answer the segment containing a persistent object.
 * The database is opened with the auto-open mode if needed.
 *
 * @param object The persistent object.
 */
public static Segment segmentOf(Object object) {

	ObjectManager t = ObjectManager.assureCurrent(READONLY);
	synchronized (t) {
		return t.segOf(object);
	}
}


public Database getDatabase(int databaseId) {
    return sv.getDatabase(databaseId);
}


/**
 * Answer whether an object is persistent.
 *
 * @param obj The object
 */
public static boolean isPersistent ( Object obj ) {
	// IPersistent objects carry their reference themselves, so only other objects need the object
	// table, and that lookup requires a current session.
	if ( obj == null ) {
		return false;
	}
	else if ( obj instanceof IPersistent ) {
		return isPersistent((IPersistent)obj);
	}

    ObjectManager om = ObjectManager.assureCurrent ();
	if ( obj == null ) {
		return false;
	}
	else if ( obj instanceof IPersistent ) {
		return isPersistent((IPersistent)obj);
	}
 	else if  ( om.OT.findObjRef ( obj, true, true ) == null ) {
		return false;
	}

	return true;

}

/**
 * An array counts as persistent only when the object table holds a validated reference for it;
 * assureCurrent throws when there is no session.
 */
public static boolean isPersistent ( Object [] obj ) {
	if ( obj == null ) return false;

    ObjectManager om = ObjectManager.assureCurrent ();
	if ( obj == null ) return false;
 	else if  ( om.OT.findObjRef ( obj, true, true ) == null ) return false;

	return true;

}

/**
 * Answer whether an object is persistent.
 *
 * @param object The object.
 */
public static boolean isPersistent(IPersistent object) {

	if(object == null)
		return false;

	ObjectReference objRef = object.ODIgetRef();

	if ( objRef == null ) return false;

    if ( (objRef.flags & 0xc ) != 0) {
		// stale or destroyed reference: let getObjRef check it
		ObjectManager.assureCurrent().getObjRef ( object, true );
	}

	// Any non-null reference counts as persistent, provided the validating getObjRef call above
	// has returned normally.
	return true;
}


/**
 * Determines whether a persistent object is marked stale or destroyed.
 * Returns false for null and for objects that are not IPersistent.
 */
public static boolean isStale(Object object)  {
	// Mask 0xc covers the stale and destroyed flags. An object that is not IPersistent, or that
	// has no reference, is reported as not stale.
	if ( object == null ) return false;

	if ( !(object instanceof IPersistent) ) return false;

	ObjectReference ref = ((IPersistent)object).ODIgetRef();
	if ( ref == null ) return false;

	if ( ( ref.flags & 0xc ) == 0 ) return false;

	return true;

}


/**
 * Determines if the specified persistent object has been destroyed.
 */
public static boolean isDestroyed(Object object) {

	if ( object == null ) return false;

	ObjectReference ref;

	// Unlike isStale, this also looks up arrays, strings and wrappers in the object table, with
	// validation turned off. Only flag 8 counts as destroyed.
	if ( object instanceof IPersistent ) {
		ref = ((IPersistent)object).ODIgetRef();
	}
	else {

		if ( !(object.getClass().isArray())
			&& !(object instanceof String)
			&& ((object == null) || ( JavaPrimInfo.findByWrapperClass( object.getClass()) == null))) {
				return false;
			}

	    ObjectManager om = (ObjectManager) ObjectManager.ofThread ( Thread.currentThread() );
	    if (om == null) return false;

		synchronized(om) {
			ref = om.OT.findObjRef ( object, false, false);
		}

	}

	if ( ref == null ) return false;

	if ( (ref.flags & 8 ) != 8 ) {
		return false;
	}

	return true;

}


/**
 * Instance form of isDestroyed: it uses this session's table instead of the calling thread's
 * session, so it works even when the thread has no session.
 */
public boolean isObjectDestroyed(Object object) {

	if ( object == null ) return false;

	ObjectReference ref;

	if ( object instanceof IPersistent ) {
		ref = ((IPersistent)object).ODIgetRef();
	}
	else {

		if ( !(object.getClass().isArray())
			&& !(object instanceof String)
			&& ((object == null) || ( JavaPrimInfo.findByWrapperClass( object.getClass()) == null))) {
				return false;
			}


		synchronized(this) {
			ref = OT.findObjRef ( object, false, false);
		}

	}

	if ( ref == null ) return false;

	if ( (ref.flags & 8 ) != 8 ) {
		return false;
	}

	return true;

}



/**
 * Only READONLY, UPDATE, 3 and NO_AUTO_OPEN are accepted, and the check runs under the session
 * lock before the server is told.
 */
public static void setAutoOpenMode (int mode) {
	ObjectManager t = ObjectManager.assureCurrent();
	synchronized(t) {
		if (mode != READONLY && mode != UPDATE && mode != 3 && mode != NO_AUTO_OPEN)
			throw new IllegalArgumentException("Invalid auto-open mode: "+mode);
		t.sv.serverSetAutoOpenMode(mode);
	}
}


public static int getAutoOpenMode() {
	ObjectManager t = ObjectManager.assureCurrent();
	synchronized(t) {
		return t.sv.serverGetAutoOpenMode();
	}
}


/**
 * Acquire a lock on a persistent object.
 *
 * @param obj The persistent object.
 * @param lockType The lock type (6 or 7).
 * @param timeoutMillis The timeout, or -1 to wait indefinitely.
 */
public static void acquireLock(Object obj, int lockType, int timeoutMillis) {
	if(obj == null) Utilities.throwNullArgumentException("ObjectStore", "acquireLock", "object");

	checkAcquireLockArguments(lockType, timeoutMillis, "ObjectStore");
	ObjectManager t = ObjectManager.assureCurrent();
	synchronized (t) {
		t.acquireLockObject(obj, lockType, timeoutMillis);
	}
}

/**
 * For example, a timeoutMillis of -1 passes and means wait indefinitely, 0 and positive values
 * pass, and -5 throws. A lockType other than READONLY or UPDATE throws.
 */
static void checkAcquireLockArguments(int lockType, int timeoutMillis,
									  String className) {
if (lockType != READONLY
	&& lockType != UPDATE) {
	throw new IllegalArgumentException("Invalid lockType argument to "+
										   className+".acquireLock: "+lockType);
}

if ( timeoutMillis != -1
	 && timeoutMillis < 0) {
	throw new IllegalArgumentException("Invalid negative value for the timeoutMillis argument to "+
										   className+".acquireLock: "+timeoutMillis);
}

}


/**
 * The placement is either a Database, whose default segment is used for comparisons, or a Segment,
 * whose database is used. The destination database must be open for update. An object that is
 * already persistent is accepted only when its database, segment and export state all match the
 * request. For exported objects, which have a negative location, the segment id is asked from the
 * server.
 */
private synchronized void migrateObject(Object object, Placement placement, boolean export, int flags) {

	Database destDatabase;
	Segment destSegment = null;
	if (placement instanceof Database) {
		destDatabase = (Database) placement;
	} else {
		destSegment = ((Segment) placement);
		destDatabase = (Database) destSegment.getDatabase();
	}
	if (object instanceof ICPlusPlus)
		throw new ObjectException("Attempt to migrate a C++ peer object.");

	// Only a database opened in mode UPDATE passes, because the requested mode is also UPDATE.
	assureDatabaseCompatible(destDatabase, UPDATE);

	// The lookup is validated. A transient object instead gets a server placeholder, through
	// noteAsPersistent, and is entered as writable.
	ObjectReference objRef = OT.findObjRef(object, true, true);
	if (objRef != null) {
		if(destSegment == null) {
			destSegment = (Segment) destDatabase.getDefaultSegment();
		}
		if(destDatabase.getDatabaseId() != objRef.databaseId)
			throw new IllegalArgumentException("Incorrect object argument, "+object+", "+
				"supplied to ObjectStore.migrate(). The object is already persistent in "+
				"database \""+sv.getDatabase(objRef.databaseId).getPath()+
				"\", segment "+
				(objRef.location < 0 ?
				 Session.assureCurrent().sv.serverGetSegmentId(objRef) :
					objRef.segmentId)+
				 ", but the migration requested segment "+
				 destSegment.getSegmentId()+" in database \""+
				 destDatabase.getPath()+".");
		if(destSegment.getSegmentId() != (objRef.location < 0 ?
										   Session.assureCurrent().sv.serverGetSegmentId(objRef) :
										   objRef.segmentId))
			throw new IllegalArgumentException("Incorrect object argument, "+object+", "+
				"supplied to ObjectStore.migrate(). The object is already persistent in "+
				"segment "+
				(objRef.location < 0 ?
				 Session.assureCurrent().sv.serverGetSegmentId(objRef) :
				 objRef.segmentId)+" but the migration requested segment "+
				destSegment.getSegmentId()+".");

		if(export != (objRef.location < 0))
			throw new IllegalArgumentException("Incorrect export argument supplied to "+
											   "ObjectStore.migrate(). The object is already "+
											   "persistent but "+
											   (objRef.location < 0 ?
												"is currenty exported." :
												"is not currently exported."));

		return;
	} else {
if(destSegment == null)
	// -2: no segment chosen yet
	noteAsPersistent(destDatabase.getDatabaseId(), -2, export, object, flags);
else
	noteAsPersistent(destDatabase.getDatabaseId(), destSegment.getSegmentId(), export, object, flags);
}
}


/**
 * Transient objects give null from isPersistentObjectInternal and are ignored, while an
 * IPersistent object from another session's table throws. Already-loaded objects return before the
 * transaction check, so fetching them outside a transaction succeeds.
 */
private synchronized void fetchObject(Object obj) {
	ObjectReference objRef = isPersistentObjectInternal(obj);
	if (objRef == null) return;

	boolean unfetched;
	if (obj instanceof IPersistent) {
		unfetched = ((IPersistent)obj).ODIgetState() < 0;
	} else {
		unfetched = (objRef.flags & 1) != 0;
	}
	if(!unfetched) return;

	assureTransactionCompatible ( READONLY );

	// C++ peers pass the transaction check but are not loaded through this path.
	if (obj instanceof ICPlusPlus) {
		return;
	}

	countFetches++;
	// initializeObject reads the stored image, decodes it into the object and returns the buffer
	// to the pool. OT.adjustReadBarrier is then called with false, the same call made after every
	// load, while hollowing paths pass true.
	initializeObject(obj, true);

	OT.adjustReadBarrier(obj, objRef, false);

}


/**
 * Integer.MIN_VALUE is the null location, the same value getLazyRefInternal returns for null. The
 * shared tempObjRef is filled and passed to the server before the table lookup, so a hit allocates
 * no new reference. Only a miss builds a fresh ObjectReference for the new hollow object, because
 * tempObjRef is reused on the next call.
 */
public synchronized Object resolveLazyRefInternal(int databaseId, int segmentId, int location, int AFTypeCode, int arrayElementCount ) {

	if (location == Integer.MIN_VALUE) return null;
	tempObjRef.setObjectAttributes(databaseId, segmentId, location, AFTypeCode);

	tempObjRef.setArrayElementCount ( arrayElementCount );

	sv.elaborateObjectReference(tempObjRef);

	Object obj = OT.findObject(tempObjRef);
	if(obj != null) return obj;

	return createHollowObject(
		ObjectReference.create (
			tempObjRef.databaseId,
			tempObjRef.segmentId,
			tempObjRef.location,
			tempObjRef.AFTypeCode,
			tempObjRef.getArrayElementCount() ) );
}


public synchronized Object resolveLazyRefInternal(int databaseId, int segmentId, int location) {

	return resolveLazyRefInternal(databaseId, segmentId, location, ANY_TYPE, 0 );
}


/**
 * Only the location is returned, so the caller must keep track of the segment; getObjRef throws
 * for transient objects.
 */
public synchronized int getLazyRefInternal(Object obj) {

	if(obj == null)
		return Integer.MIN_VALUE;

	ObjectReference objRef = getObjRef(obj, false);
	return objRef.location;
}


/**
 * Recursive step of deepFetch. A distance of 0 defers the object to the next round. C++ peers and
 * non-array plain objects end the walk, and objects already in stopPlace are skipped. Otherwise
 * the object's image is obtained and each reference found in it is followed with the distance
 * reduced by one.
 */
private void deepFetchObject(Object object, IdentitySet stopPlace, IdentitySet nextRound,
							 int distance) {
	// out of distance: remember the object for the next round
	if (distance == 0) {
		nextRound.put(object);
		return;
	}

	if(object instanceof IPersistent) {
		if(object instanceof ICPlusPlus) {
			return;
		}
	} else {
		if(!(object.getClass().isArray()) ) {
			return;
		}
	}

	if (stopPlace.get(object) != null) return;

	countDeepFetchedObjects++;
	GenericObject objbits = fetchOrMigrateObject(object);

	distance = distance - 1;
	fetchObjectsReferencedBy(objbits, stopPlace, object, nextRound, distance);
}


/**
 * Gives the walker an encoded image of the object. An unfetched object is read from storage, which
 * also fills it in memory. A loaded object is encoded from its current fields, so references it
 * holds but has not yet saved are followed too. The caller owns the returned buffer and must
 * deallocate it.
 */
private GenericObject fetchOrMigrateObject(Object object) {
	boolean unfetched;
	GenericObject objbits = null;

 	ObjectReference objRef = getObjRef(object, true);

	if (object instanceof IPersistent) {
		unfetched = ((IPersistent)object).ODIgetState() < 0;
	} else {
		unfetched = (objRef.flags & 1) != 0;
	}
	if(unfetched) {
		assureTransactionCompatible(READONLY);
		objbits = initializeObject(object,false);
		OT.adjustReadBarrier(object, null, false);
	} else {
		// already in memory: take the contents from the Java object
		objbits = GenericObject.allocate(this, objRef);
		flushContents(object, objbits);
		objbits.objRef.AVTypeCode = objbits.AVTypeCode;
	}

	return objbits;
}


private void fetchObjectsReferencedBy(GenericObject objbits, IdentitySet stopPlace, Object object,
									  IdentitySet nextRound, int distance)
{
	// The schema supplies the offsets of references in the image. stopPlace records only objects
	// that have at least one reference. The buffer goes back to the pool in finally, even when a
	// nested fetch throws.
	ObjectReferencesEnumeration oe = schemaManager.getObjectReferencesEnumeration(objbits.objRef);
	try {
		if (oe != null && oe.hasMoreElements()) {
			stopPlace.put(object);
			while(oe.hasMoreElements()) {
				int offset = oe.nextElement();
				// Lazy references are not followed, and createObjectFromObjRef gives null for
				// nulls and inline values, so those are skipped as well.
				if(!(oe.isLazyRef())) {
					Object oo = createObjectFromObjRef(objbits.rep, offset);
					if (oo != null) {
						deepFetchObject(oo, stopPlace, nextRound, distance);
					}
				}
			}
		}
	} finally {
		objbits.deallocate();
	}

}




/**
 * Returns only objects already present in the object table. Unlike getJavaReference, it never
 * creates a hollow object, so deepFetch follows only references to objects that are already in
 * memory.
 */
Object createObjectFromObjRef(byte [] objRef, int offset) {
	if(objectAccess.isNull(objRef, offset))
		return null;
	if(objectAccess.isImmediateObject(objRef, offset))
		return null;

	return OT.findObject(objectAccess,objRef,offset);
}




/**
 * Same test as the static isPersistent, but against this session's table, so it needs no current
 * session for non-IPersistent objects.
 */
boolean isPersistentObject(Object object) {
	if(object == null)
		return false;

	if(object instanceof IPersistent) {
		return isPersistent((IPersistent)object);
	}

	if(OT.findObjRef(object, true, true) == null)
		return false;
	return true;
}


/**
 * Returns the validated reference, or null for a transient object. An IPersistent object that has
 * a reference but does not belong to this table came from another session, and it throws
 * INCORRECT_SESSION.
 */
ObjectReference isPersistentObjectInternal(Object object) {

	ObjectReference oref = OT.findObjRef(object, true, true);
	if (oref == null) return null;

	boolean is_same_table = true;

	if(object instanceof IPersistent) {
		is_same_table = OT.isPersistentThisTable(object);
		if(!is_same_table)
			throw new ObjectStoreException(INCORRECT_SESSION);
	}
	return oref;
}

public synchronized boolean isPersistentThisSession(Object object) {
	if(object == null)
		return false;

	return OT.isPersistentThisTable(object);
}


public static synchronized String describe(Object object) {

	ObjectManager h = ObjectManager.assureCurrent();
	return h.describeInternal(object);

}


/**
 * Prints the database id, segment id, location, type code, array dimensions and element count,
 * then ", RB" when the read barrier is set and ", WB" when the write barrier is set. For example,
 * database 2, segment 0, location 64, type 17, 0 dimensions and count 1 with no barriers prints
 * {2, 0, 64, 17, 0, 1}.
 */
private String describeInternal(Object object) {
	try {
		ObjectReference objRef = OT.findObjRef(object, true, true);

		if ( objRef == null ) return "transient";

		StringBuffer buffer = new StringBuffer();

		buffer.append("{").append(objRef.databaseId).append(", ")
			.append(objRef.segmentId).append(", ").append(objRef.location).append(", ")
			.append(objRef.AFTypeCode).append(", ").append(objRef.getArrayDimensions()).append(", ")
			.append(objRef.getArrayElementCount())
			.append(((object instanceof IPersistent ?
				((IPersistent)object).ODIgetState() < 0 :
				(objRef.flags & 1) != 0) ? ", RB" : "" ))
			.append(((object instanceof IPersistent ?
				(((IPersistent)object).ODIgetState() & 2) != 0 :
				(objRef.flags & 2) != 0) ? ", WB" : "" ))
			.append("}");

		return buffer.toString();
	} catch (ObjectException e) {
		// A reference that fails validation throws ObjectException during the lookup, and this is
		// reported as "stale" instead of being passed on.
		return "stale";
	}
}

/**
 * Returns a short description of an object's identity.
 *
 * @param objectp the specified object
 * @return the class name with the identity hash code, or a
 * description for strings, arrays and wrappers
 */
public static String objectIDString(Object objectp) {

   // Persistent objects use transientHashCode and other IPersistent objects the identity hash
   // code, both printed in hex after the class name. Strings are quoted, arrays use their default
   // toString, and wrappers print their class name and value. Anything else throws
   // ObjectNotPersistenceCapableException.
   if (objectp instanceof Persistent) {

      final String persistentName = objectp.getClass().getName();

      return persistentName + "@" + Integer.toHexString(((Persistent)objectp).transientHashCode());
   }
   else if (objectp instanceof IPersistent) {

      final String persistentName = objectp.getClass().getName();

      return persistentName + "@" + Integer.toHexString(System.identityHashCode(objectp));
   }
   else if (objectp instanceof String) {

      return "String \"" + objectp + "\"";
   }
   else if (objectp.getClass().isArray()) {

      return objectp.toString();
   }
   else if ((objectp == null) || (JavaPrimInfo.findByWrapperClass(objectp.getClass()) != null)) {

      final String classname = objectp.getClass().getName();

      return classname + " " + objectp;
   }
   else
      throw new ObjectNotPersistenceCapableException(objectp);
}


/**
 * Exported objects are exactly those whose reference has a negative location; the same test is
 * used in migrate, segOf and the forget methods.
 */
private synchronized boolean isExportedObject(Object object) {
	ObjectReference objRef = getObjRef(object, true);
	if(objRef.location >= 0) return false;

	return true;
}


/**
 * The server returns a new reference for the exported object. The old association is removed, and
 * the same Java object is entered under the new reference with its writable or read-barrier state
 * preserved, so callers keep their object identity.
 */
private synchronized void exportObject(Object object) {
	ObjectReference objRef = getObjRef(object, true);
	if(objRef.location < 0) return;

	if((object instanceof ICPlusPlus) && !((ICPlusPlus)object).exportable()) {
		throw new ObjectException("Attempt to export a C++ peer object.");
	}

	Database db = sv.getDatabase(objRef.databaseId);
	boolean newlyExported = true;

	// writable means the write barrier is cleared
	boolean writable;
	if(object instanceof IPersistent) {
		writable = (((IPersistent)object).ODIgetState() & 2) == 0;
	} else {
		writable = (objRef.flags & 2) == 0;
	}

	boolean readLock;
	if (object instanceof IPersistent) {
		readLock = ((IPersistent)object).ODIgetState() < 0;
	} else {
		readLock = (objRef.flags & 1) != 0;
	}

	ObjectReference oldoid = objRef;
	ObjectReference newoid = db.serverExportObject ( oldoid );

	OT.removeAssociation(object, false, false, true);
	if (writable) {
		OT.enterWritableAssociation(newoid, object);
	} else {
		OT.enterAssociation(newoid, object, readLock);
	}

	// carry the newly-persistent flag over to the exported reference
	newoid.flags = (short) ( (( oldoid.flags & 0x10 )==0 ? 0 : 1) != 0 ? newoid.flags | 0x10 : newoid.flags & (~0x10) );
	newoid.setNewlyExported ( newlyExported );

}


/**
 * A reference with no database, segment -1 and location -1 is what setExtRefObject writes for
 * null, so it reads back as null. Any other value with no database or a negative segment throws
 * ObjectNotFoundException.
 */
private Object getExtRefObject(ExternalReference ref) {
	Database database = (Database) ref.getDatabase();
	int segmentId = ref.getSegmentId ();
	int location = ref.getLocation();

	if(database == null && segmentId == -1 && location == -1) {
		return null;
	}
	if(database != null && segmentId >= 0) {
		return getObject(database, segmentId, location);
	} else {
		throw new ObjectNotFoundException("Invalid ExternalReference contents "+
										  database+" "+segmentId+" "+location);
	}
}


/**
 * The server turns the database, segment and location into an encoded reference image.
 * getJavaReference decodes it at offset 0 into the object already in memory or into a new hollow
 * object.
 */
public synchronized Object getObject(Database database, int segmentId, int location)
{
	assureTransactionCompatible(READONLY);
	database.checkCurrent();
	return getJavaReference(
			sv.serverGetExtRef(database.getDatabaseId(), segmentId, location),
			0);
}


/**
 * Null is stored as no database, segment -1 and location -1, which getExtRefObject reads back as
 * null. getObjRef already throws for objects without a reference. Segment id -3 marks a transient
 * peer, which is refused with a DatabaseException.
 */
private synchronized void setExtRefObject(Object object, ExternalReference ref) {
	if(object == null) {
		ref.setDatabase(null);
		ref.setSegmentId(-1);
		ref.setLocation(-1);
		return;
	}
	ObjectReference objRef = getObjRef(object, true);
	if(!isPersistentObject(object)) {
		throw new ObjectNotPersistentException(object);
	}

	if(objRef.segmentId == -3) {
		throw new DatabaseException("The object "+object+" is a transient peer");
	}

	Database database = sv.getDatabase(objRef.databaseId);
	ref.setDatabase(database);
	ref.setSegmentId(objRef.segmentId);
	ref.setLocation(objRef.location);
}


/**
 * Transient objects are ignored. For a persistent object the order is: require an update
 * transaction, drop it from the string pool, hollow and detach it locally, and only then ask its
 * database to destroy it in storage.
 */
private synchronized void destroyObject(Object object) {
	if(!isPersistentObject(object)) {
		return;
	}

	assureTransactionCompatible(UPDATE);
	ObjectReference objRef = getObjRef(object, true);
	if (object instanceof String &&
	    stringPool != null) {
	  stringPool.remove((String)object, objRef);
	}

	destroyObjectInternal(object, objRef);

	Database database = sv.getDatabase(objRef.databaseId);

	database.serverDestroyObject(objRef);
}


/**
 * Contents are cleared only for a loaded object that is not newly persistent (flag 0x10). The read
 * barrier is then set and the association removed whatever the object's state.
 */
private void destroyObjectInternal(Object object, ObjectReference objRef) {

	boolean hollowed;
	if(object instanceof IPersistent) {
		hollowed = ((IPersistent)object).ODIgetState() < 0;
	} else {
		hollowed = (objRef.flags & 1) != 0;
	}

	if(!hollowed) {
		if ((objRef.flags & 0x10) == 0) {
			clearContents(object);
		}
	}
	OT.adjustReadBarrier(object, objRef, /* setLock */ true);

	OT.removeAssociation(object, true, true, true);

	// remembered so that abort can restore it
	if (objRef.location < 0) {
		destroyedObjects.push(new ObjectAndReference(object, objRef));
	}

}

/**
 * Destroy a peer object.
 */
private synchronized void destroyPeerObject(IPersistent object) {

	// A transient peer, with segment id -3, may be destroyed without an update transaction. The
	// remaining steps match destroyObjectInternal, except that contents are never cleared.
	ObjectReference objRef = getObjRef ( object, true );
	if ( objRef.segmentId != -3 ) assureTransactionCompatible(UPDATE);

	OT.adjustReadBarrier(object, objRef, /* setLock */ true);
	OT.removeAssociation(object, true, true, true);

	if (objRef.location < 0) {
		destroyedObjects.push(new ObjectAndReference(object, objRef));
	}
}



/**
 * The order matters: transaction check, early return when the write barrier is already clear,
 * loading of a hollow object, the lock, and only then OT.makeWritable. C++ peers return before
 * anything is loaded or locked.
 */
private synchronized void dirtyObject(Object inmemory) {
	ObjectReference objRef = isPersistentObjectInternal(inmemory);
	if(objRef == null)
		return;

	// outside a transaction committed with RETAIN_UPDATE no transaction check is made
	boolean makeWritable = tx != null || lastTransactionRetainType != RETAIN_UPDATE;
	if(makeWritable)
		assureTransactionCompatible(UPDATE);

	boolean alreadyWritable;
	if(inmemory instanceof IPersistent) {
		alreadyWritable = (((IPersistent)inmemory).ODIgetState() & 2)
			== 0 ;
	} else {
		alreadyWritable = (objRef.flags & 2) == 0 ;
	}
	if(alreadyWritable)
		return;


	if(inmemory instanceof ICPlusPlus) {
		return;
	}

	boolean isHollow;
	if(inmemory instanceof IPersistent) {
		isHollow = ((IPersistent)inmemory).ODIgetState() < 0;
	} else {
		isHollow = (objRef.flags & 1) != 0;
	}


	if(isHollow) {
		if(!makeWritable) {
			throw new ObjectException("Calling dirty() on a hollow object outside a "+
				"transaction is not allowed.");
		}

		initializeObject(inmemory, true);
	}

	// With lazy write locking, only the database open mode is checked here. Otherwise the server
	// takes a write lock on the object before it becomes writable.
	if(ObjectStore.getLazyWriteLocking()) {
		Database database = dbOf(inmemory);
		assureDatabaseCompatible(database, UPDATE);
	} else {
			sv.serverWriteLock(objRef);
	}

	countDirties++;
	OT.makeWritable(inmemory);
}


/**
 * Writes an object's in-memory state back to storage when it has been dirtied; an object whose
 * write barrier is still set has no changes and returns at once. The buffer comes from the pool
 * and goes back in finally. A field value that is not persistence-capable gets this object's class
 * name appended to its path before the exception is rethrown.
 */
private void evictObjectChanges(Object t) {
	boolean noChangesAllowed = true;

	ObjectReference objRef = getObjRef(t, true);
	if(t instanceof IPersistent) {
		noChangesAllowed = (((IPersistent)t).ODIgetState() & 2) != 0;
	} else {
		noChangesAllowed = (objRef.flags & 2) != 0;
	}
	if (noChangesAllowed)
		return;

	GenericObject objbits = null;
	try {
		objbits = GenericObject.allocate(this, objRef);
		flushContents(t, objbits);
		objbits.store(t);
		OT.adjustReadBarrier(t, objRef, /* setLock */ false);
	} catch (ObjectNotPersistenceCapableException e) {
		e.appendPath(t.getClass().getName());
		throw e;
	} finally {
		if (objbits != null)
			objbits.deallocate();
	}
}


/**
 * Stores an object reached during a lazily creating commit straight into storage. softAllocate may
 * return null, in which case null is returned and associateObjectRef falls back to
 * noteAsPersistent. An object the table already knows has its existing reference stored again. A
 * new object gets a full stored copy and is entered without a read barrier.
 */
private final ObjectReference evictNewObject(Object t, int databaseId, int segmentId) {
	GenericObject objbits = null;
	try {
		objbits = GenericObject.softAllocate
			(this, ObjectReference.create(databaseId, segmentId, 0,
				schemaManager.getAFTypeCode(t), computeArrayElementCount(t)));
		if(objbits == null) {
			return null;
		}
		flushContents(t, objbits);
		ObjectReference existingObjRef = OT.findObjRef(t, true, true);

		ObjectReference objRef;
		if(existingObjRef != null) {
			objbits.objRef = existingObjRef;
			objbits.store(t);
			OT.adjustReadBarrier(t, existingObjRef, /* setLock */ false);
			objRef = existingObjRef;
		} else {
			objbits.createFullObject(t);
			objRef = objbits.objRef;
			OT.enterAssociation(objRef, t, false);
			// mark as newly persistent
			objRef.flags |= 0x10;
		}
		return objRef;
	} catch (ObjectNotPersistenceCapableException e) {
		e.appendPath(t.getClass().getName());
		throw e;
	} finally {
		if (objbits != null)
			objbits.deallocate();
	}
}


/**
 * Dispatches on the kind of object: IPersistent objects run preFlushContents and then
 * flushContents, strings and arrays are encoded by the access layer, and wrappers by Utilities.
 * Anything else throws. The counter is incremented before the dispatch, so failed flushes are
 * counted too.
 */
void flushContents(Object object, GenericObject objbits) {
	countObjectsFlushed++;


	if(object instanceof IPersistent) {
		IPersistent persistentObject = (IPersistent)object;
		persistentObject.preFlushContents();
		persistentObject.flushContents(objbits);
	} else {

		if(object instanceof String) {
			ObjectAccess.encodeString(objbits.rep, 0, (String) object);
		} else if(object.getClass().isArray()) {
			objectAccess.encodeArrayContents(objbits, object);
		} else if((object == null) || (JavaPrimInfo.findByWrapperClass(object.getClass()) != null)) {
			Utilities.encodeWrapperObject(objbits, object);
		} else {
			throw new ObjectNotPersistenceCapableException(object);
		}
	}
}


/**
 * Arrays are cleared in place, and IPersistent objects run their pre-clear hook first. Strings and
 * wrappers have nothing to clear. The hollowed counter is incremented even for them.
 */
private void clearContents(Object object) {
	countObjectsHollowed++;

	if(object instanceof IPersistent) {
		IPersistent persistentObject = (IPersistent)object;
		persistentObject.preClearContents();
		persistentObject.clearContents();
	} else {
		if(object.getClass().isArray()) {
			Utilities.clearArray(object);
		} else if(object instanceof String) {
			// strings have no contents to clear
		} else if((object == null) || (JavaPrimInfo.findByWrapperClass(object.getClass()) != null)) {
			return;
		} else {
			throw new ObjectNotPersistenceCapableException(object);
		}
	}
}


/**
 * Used inside a transaction. It writes pending changes with strings evicted along the way, then
 * hollows the object unless the retain type keeps contents. Under RETAIN_STALE it also drops
 * non-exported objects from the table.
 */
private void evictObject(Object object, int retainType) {
	if(!isPersistentObject(object))
		return;

	ObjectManager t = ObjectManager.assureCurrent();

	t.migrateAndEvictObjectWithStrings(object, null);

	adjustReadBarrier(object, null, retainType);
	countEvicts++;

	if(retainType == RETAIN_STALE && getObjRef(object,
		true).location >= 0) {
		OT.removeAssociation(object, false, false, true);
	}

}


/**
 * RETAIN_READONLY leaves the object untouched. Other retain types clear its contents and set the
 * read barrier, and RETAIN_STALE also drops non-exported objects from the table.
 */
private void evictObjectOutsideTransaction(Object object, int retainType) {

	if(!isPersistentObject(object))
		return;

	ObjectReference objRef = null;
	if(retainType != RETAIN_READONLY) {
		clearContents(object);
		objRef = getObjRef(object, true);

		OT.adjustReadBarrier(object, objRef, /* setLock */ true);
		if(retainType == RETAIN_STALE
			&& objRef.location >= 0) {
			OT.removeAssociation(object, false, false, true);
		}
	}

}


/**
 * Shares its name with OT.adjustReadBarrier but takes a retain type. Newly persistent objects
 * (flag 0x10) keep their contents and stay readable, while other objects are hollowed. For
 * example, under RETAIN_HOLLOW an object loaded earlier is cleared, but one migrated in this
 * transaction stays readable.
 */
private void adjustReadBarrier(Object inmemory, ObjectReference objRef, int commitMode)
{
	switch(commitMode) {
		case RETAIN_STALE:
		case RETAIN_HOLLOW:
			if(objRef == null) {
				objRef = getObjRef(inmemory, true);
			}

			// objects that are not newly persistent are hollowed
			if((objRef.flags & 0x10) == 0) {
				clearContents(inmemory);
				OT.adjustReadBarrier(inmemory, objRef, true);
			} else {
				OT.adjustReadBarrier(inmemory, objRef, false);
			}
			break;
		case RETAIN_READONLY:
		case RETAIN_UPDATE:
			break;
		default:
			throw new FatalInternalException("Invalid retainType "+commitMode+" passed to evictObjectContents");
	}

}


/**
 * Write-back followed by the retain step, the same pair commitInternal applies to each dirty
 * object.
 */
private void evictObjectContents(Object object, int commitMode) {

	evictObjectChanges(object);

	adjustReadBarrier(object, null, commitMode);

}


Database dbOf(Object object) {
	ObjectReference objRef = getObjRef(object, true);
	return sv.getDatabase(objRef.databaseId);
}


/**
 * For exported objects the segment id comes from the server rather than from the reference. A
 * closed database is opened in the auto-open mode, or NO_AUTO_OPEN makes it a
 * DatabaseNotOpenException.
 */
Segment segOf(Object object) {
	ObjectReference objRef = getObjRef(object, true);
	int segId = objRef.location < 0 ?
		Session.assureCurrent().sv.serverGetSegmentId(objRef) : objRef.segmentId;

	Database db = sv.getDatabase(objRef.databaseId);
	if ( !db.isOpen() ) {
		int openMode = getAutoOpenMode();

		// Auto-open mode NO_AUTO_OPEN means a closed database is an error rather than being opened.
		if ( openMode == NO_AUTO_OPEN ) {
			throw new DatabaseNotOpenException(db);
		}
		else db.open ( openMode );
	}

	return (Segment) db.getSegmentInternal(segId);
}


private void acquireLockObject(Object object, int lockRequest, int timeoutMillis)
{
	// The transaction must allow the lock type, so an UPDATE lock needs an update transaction.
	assureTransactionCompatible(lockRequest);
	ObjectReference objRef = null;
	try {
		objRef = getObjRef(object, true);
	} catch (ObjectNotPersistenceCapableException e) {
		throw new ObjectNotPersistentException(object);
	}

	if (lockRequest == READONLY) {
		// a read lock is only requested for objects not yet fetched
		boolean unfetched;
		if(object instanceof IPersistent) {
			unfetched = ((IPersistent)object).ODIgetState() < 0;
		} else {
			unfetched = (objRef.flags & 1) != 0;
		}
		if(!unfetched)
			return;
	}
	sv.serverAcquireLock(objRef, lockRequest, timeoutMillis);
}


/**
 * Inline values are decoded straight from the image. Other encodings become a new ObjectReference
 * and then a hollow object.
 */
private Object createHollowObject(byte[] imageBytes, int offset) {
	if(objectAccess.isImmediateObject(imageBytes, offset)) {
		return decodeImmediateObject(imageBytes, offset);
	} else {
		ObjectReference objRef;
		objRef = ObjectReference.create ( objectAccess, imageBytes, offset );
		return createHollowObject ( objRef );
	}

}


/**
 * Class instances and arrays are created empty, with the read barrier set, and are filled on the
 * first fetch. For an unregistered class an UnregisteredType stands in, unless the
 * trapUnregisteredType property is "true". A string or wrapper that cannot be found yields null
 * and is not entered in the table.
 */
private Object createHollowObject(ObjectReference objRef) {
	Object object;
	boolean readBarrier;
	int AFTypeCode = objRef.AFTypeCode;
	if (AFTypeCode != STRING_AF_TYPE && (AFTypeCode < 102 || AFTypeCode > 116)) {
		try {
			if ( objRef.getArrayDimensions() > 0 )
				object = createHollowArray ( objRef );
			else
				object = schemaManager.getClassInfo(AFTypeCode).
					create();
		} catch (ClassNotRegisteredException e) {
			// Setting COM.zenvenix.trapUnregisteredType to "true" makes an unknown class fatal.
			// Otherwise an UnregisteredType stands in for the object.
			if ( Boolean.valueOf(this.getProperty ( "COM.zenvenix.trapUnregisteredType", "false").toString() ).booleanValue() ) {
				throw new FatalApplicationException ( "Class information for class "+e.getClassName() + " is not available" );
			}
			else {
				object = new UnregisteredType ( objRef );
			}
		}
		readBarrier = true;
	} else {
		// strings and wrappers are fetched right away
		try {
			object = fetchStringOrWrapper(objRef, AFTypeCode);
			readBarrier = false;
		} catch (ObjectNotFoundException e) {
			return null;
		}
	}
	OT.enterAssociation(objRef, object, readBarrier);
	return object;
}


private Object decodeImmediateObject(byte [] internalobj, int offset) {
	return Utilities.decodeWrapperObject(objectAccess, internalobj, offset);
}


void encodeImmediateObject(byte [] internalobj, int offset, Object object) {
	Utilities.encodeWrapperObject(objectAccess, internalobj, offset, object);
}



/**
 * For strings, the element count is the encoded length that computeArrayElementCount recorded when
 * the string was created. The buffer always goes back to the pool.
 */
private Object fetchStringOrWrapper(ObjectReference objRef, int AFTypeCode) {

	GenericObject objbits = null;
	Object object = null;
	try {
		objbits = GenericObject.allocate(this, objRef);
		objbits.fetch();
		if(AFTypeCode == STRING_AF_TYPE) {
			int encodedLength = objbits.objRef.getArrayElementCount();
			object = ObjectAccess.decodeString(objbits.rep, 0, encodedLength);
		} else {
			object = Utilities.decodeWrapperObject(objbits, AFTypeCode);
		}
	} finally {
		if (objbits != null)
			objbits.deallocate();
	}
	return object;
}


/**
 * Creates an empty array of the stored element type and length for a hollow reference. The low 16
 * bits of the type code select the element type. For example, INT_TYPE with 2 dimensions and
 * element count 5 gives new int[5][], with the inner arrays still null.
 */
Object createHollowArray(ObjectReference objRef) {
	int AFTypeCode = objRef.AFTypeCode;
	int arrayElementCount = objRef.getArrayElementCount();
	int arrayDimensions = objRef.getArrayDimensions();

	int typeCode = AFTypeCode & 0xffff;

	// Built-in element types support only 1 to 3 dimensions, and other values throw before the
	// switch.
	if (typeCode < FIRST_CLASS_TYPE && ( arrayDimensions < 1 || arrayDimensions > 3)) throw new BadArrayDimensionsException ( arrayDimensions );

	// an unmatched dimension falls through to the next case
	switch (typeCode) {
case BYTE_TYPE:
		switch ( arrayDimensions ) {
			case 1: return new byte [arrayElementCount];
			case 2: return new byte [arrayElementCount][];
			case 3: return new byte [arrayElementCount][][];
		}
case CHAR_TYPE:
		switch ( arrayDimensions ) {
			case 1: return new char [arrayElementCount];
			case 2: return new char [arrayElementCount][];
			case 3: return new char [arrayElementCount][][];
		}
case SHORT_TYPE:
		switch ( arrayDimensions ) {
			case 1: return new short [arrayElementCount];
			case 2: return new short [arrayElementCount][];
			case 3: return new short [arrayElementCount][][];
		}
case INT_TYPE:
		switch ( arrayDimensions ) {
			case 1: return new int [arrayElementCount];
			case 2: return new int [arrayElementCount][];
			case 3: return new int [arrayElementCount][][];
		}
case LONG_TYPE:
		switch ( arrayDimensions ) {
			case 1: return new long [arrayElementCount];
			case 2: return new long [arrayElementCount][];
			case 3: return new long [arrayElementCount][][];
		}
case FLOAT_TYPE:
		switch ( arrayDimensions ) {
			case 1: return new float [arrayElementCount];
			case 2: return new float [arrayElementCount][];
			case 3: return new float [arrayElementCount][][];
		}
case DOUBLE_TYPE:
		switch ( arrayDimensions ) {
			case 1: return new double [arrayElementCount];
			case 2: return new double [arrayElementCount][];
			case 3: return new double [arrayElementCount][][];
		}
case BOOLEAN_TYPE:
		switch ( arrayDimensions ) {
			case 1: return new boolean [arrayElementCount];
			case 2: return new boolean [arrayElementCount][];
			case 3: return new boolean [arrayElementCount][][];
		}
case STRING_TYPE:
		switch ( arrayDimensions - 1 ) {
			case 1: return new String [arrayElementCount];
			case 2: return new String [arrayElementCount][];
			case 3: return new String [arrayElementCount][][];
		}
case OBJECT_TYPE:
		switch ( arrayDimensions ) {
			case 1: return new Object [arrayElementCount];
			case 2: return new Object [arrayElementCount][];
			case 3: return new Object [arrayElementCount][][];
		}
case PERSISTENT_TYPE:
		switch ( arrayDimensions ) {
			case 1: return new Persistent [arrayElementCount];
			case 2: return new Persistent [arrayElementCount][];
			case 3: return new Persistent [arrayElementCount][][];
		}
case BOOLEAN_WRAPPER_TYPE:
		switch ( arrayDimensions ) {
			case 1: return new Boolean [arrayElementCount];
			case 2: return new Boolean [arrayElementCount][];
			case 3: return new Boolean [arrayElementCount][][];
		}
case BYTE_WRAPPER_TYPE:
		switch ( arrayDimensions ) {
			case 1: return new Byte [arrayElementCount];
			case 2: return new Byte [arrayElementCount][];
			case 3: return new Byte [arrayElementCount][][];
		}
case CHARACTER_WRAPPER_TYPE:
		switch ( arrayDimensions ) {
			case 1: return new Character [arrayElementCount];
			case 2: return new Character [arrayElementCount][];
			case 3: return new Character [arrayElementCount][][];
		}
case SHORT_WRAPPER_TYPE:
		switch ( arrayDimensions ) {
			case 1: return new Short [arrayElementCount];
			case 2: return new Short [arrayElementCount][];
			case 3: return new Short [arrayElementCount][][];
		}
case INTEGER_WRAPPER_TYPE:
		switch ( arrayDimensions ) {
			case 1: return new Integer [arrayElementCount];
			case 2: return new Integer [arrayElementCount][];
			case 3: return new Integer [arrayElementCount][][];
		}
case LONG_WRAPPER_TYPE:
		switch ( arrayDimensions ) {
			case 1: return new Long [arrayElementCount];
			case 2: return new Long [arrayElementCount][];
			case 3: return new Long [arrayElementCount][][];
		}
case FLOAT_WRAPPER_TYPE:
		switch ( arrayDimensions ) {
			case 1: return new Float [arrayElementCount];
			case 2: return new Float [arrayElementCount][];
			case 3: return new Float [arrayElementCount][][];
		}
case DOUBLE_WRAPPER_TYPE:
		switch ( arrayDimensions ) {
			case 1: return new Double [arrayElementCount];
			case 2: return new Double [arrayElementCount][];
			case 3: return new Double [arrayElementCount][][];
		}
		break;
default:
		return schemaManager.
					 getClassInfo(typeCode).
					 createArray(arrayDimensions, arrayElementCount);
	}
	// Reached through the break when no dimension matched in the last wrapper case; the class info
	// builds the array.
	return schemaManager.getClassInfo(typeCode).
				 createArray(arrayDimensions, arrayElementCount);
}


/**
 * If the database is closed, it is opened in the auto-open mode and the fetch is retried once,
 * while NO_AUTO_OPEN rethrows. The stored AV type code is copied onto the reference before
 * decoding. When release is false, the caller owns the returned buffer and must deallocate it.
 */
private GenericObject initializeObject(Object object, boolean release) {
	ObjectReference objRef = getObjRef(object, true);
	GenericObject objbits = GenericObject.allocate(this, objRef);
	try {
		objbits.fetch();
	} catch (DatabaseNotOpenException e) {
		int openMode = getAutoOpenMode();
		if (openMode == NO_AUTO_OPEN) {
			throw e;
		}
		sv.getDatabase(objbits.objRef.databaseId).open(openMode);
		objbits.fetch();
	}
	objRef.AVTypeCode = objbits.AVTypeCode;
	initializeContents(object, objbits);
	if (release) {
		objbits.deallocate();
		return null;
	}
	return objbits;
}


/**
 * Strings and wrappers are built already loaded by fetchStringOrWrapper, so reaching the end with
 * one throws FatalInternalException. Other objects that are not persistence-capable throw
 * ObjectNotPersistenceCapableException.
 */
private void initializeContents(Object object, GenericObject objbits) {
	countObjectsInitialized++;

	if(object instanceof IPersistent) {
		IPersistent persistentObject = (IPersistent)object;
		persistentObject.initializeContents(objbits);
		persistentObject.postInitializeContents();
		return;
	}
	if(object.getClass().isArray()) {
		objectAccess.decodeArrayContents(objbits, object);
		return;
	}
	if(!(object instanceof String)
		&& ((object == null) || (JavaPrimInfo.findByWrapperClass(object.getClass()) == null))) {
		throw new ObjectNotPersistenceCapableException(object);
	}
	throw new FatalInternalException("Strings and primitive wrapppers are always pre-fetched and should not require initialization.");
}


/**
 * Decodes an object stored inline in another object's image. The bytes at offset are copied into a
 * pooled embedded buffer sized for the object's AV type and decoded into the given object, and
 * then the buffer is returned.
 */
IPersistent getEmbeddedObject(byte [] data, int offset, IPersistent object) {
	GenericObject objbits = GenericObject.allocateEmbedded(this, null, schemaManager.getAVTypeCode(object));
	System.arraycopy(data, offset, objbits.getData(), 0, Math.min(data.length, objbits.getData().length));
	initializeContents(object, objbits);
	objbits.deallocate();
	return object;
}


/**
 * Reverse of getEmbeddedObject: the object is encoded into a pooled embedded buffer tied to the
 * container's reference, and its bytes are copied into the container's data at offset.
 */
void setEmbeddedObject(GenericObject container, int offset, IPersistent object) {
	int AVTypeCode = schemaManager.getAVTypeCode(object);
	GenericObject objbits = GenericObject.allocateEmbedded(this, container.objRef, AVTypeCode);
	flushContents(object, objbits);
	byte [] data = container.getData();
	System.arraycopy(objbits.getData(), 0, data, offset, Math.min(data.length, objbits.getData().length));
	objbits.deallocate();
}


/**
 * The server creates an empty object of the right types and element count. The reference is
 * flagged newly persistent and entered as writable, so a later evictObjectChanges will store the
 * object's contents.
 */
private ObjectReference noteAsPersistent(int databaseId, int segmentId, boolean export, Object object, int flags) {
	ObjectReference objRef = createPersistentPlaceHolder(databaseId, segmentId, export, object, flags);
	objRef.flags |= 0x10;
	OT.enterWritableAssociation(objRef, object);
	if (export) {
		objRef.setNewlyExported(true);
	}
	return objRef;
}


/**
 * Registers a peer whose reference image the caller already has. It is marked newly persistent and
 * entered without a read barrier, since its contents are already present.
 */
public void notePeerAsPersistent(byte [] image, IPersistent object) {
	ObjectReference objRef = ObjectReference.create(objectAccess, image, 0);
	objRef.flags |= 0x10;
	OT.enterAssociation(objRef, object, false);
}


/**
 * Gives a reference to a transient object met while another object is being encoded. A pooled
 * string in the same database and segment is reused. During a commit the object is marked lazy, so
 * a cycle leading back to it does not store it again, and it is written at once with
 * evictNewObject. Otherwise, or when no buffer was available, noteAsPersistent creates a
 * placeholder.
 */
private final ObjectReference associateObjectRef(Object object, int databaseId, int segmentId) {
	ObjectReference objRef = null;
	String string = null;
	if (stringPool != null && object instanceof String) {
		string = (String) object;
		objRef = stringPool.find(string, databaseId, segmentId);
	}
	if (objRef == null && createObjectsLazily && !isLazyObject(object)) {
		try {
			noteLazyObject(object);
			objRef = evictNewObject(object, databaseId, segmentId);
			if (string != null) {
				stringPool.put(string, objRef);
			}
		} finally {
			if (tx != null) {
				forgetLazyObject(object);
			}
		}
	}
	if (objRef == null) {
		return noteAsPersistent(databaseId, segmentId, false, object, 0);
	}
	return objRef;
}


/**
 * A null encoding gives null. An object already in the table is returned as it is, so one stored
 * reference maps to one Java object; otherwise a hollow object or decoded inline value is made.
 */
public Object getJavaReference(byte [] image, int offset) {
	if (objectAccess.isNull(image, offset)) {
		return null;
	}
	Object object = OT.findObject(objectAccess, image, offset);
	if (object == null) {
		return createHollowObject(image, offset);
	}
	return object;
}


/**
 * The choices run in order: null encoding, an existing unvalidated reference, an inline wrapper
 * value, then a new reference through associateObjectRef. While evictStringsNow is set, a newly
 * referenced string is evicted at once.
 */
public void putJavaReference(byte [] image, int offset, Object object, int databaseId, int segmentId) {
	if (object == null) {
		objectAccess.encodeNull(image, offset);
		return;
	}
	ObjectReference objRef = OT.findObjRef(object, false, true);
	if (objRef == null) {
		if (isImmediateObject(object)) {
			Utilities.encodeWrapperObject(objectAccess, image, offset, object);
			return;
		}
		objRef = associateObjectRef(object, databaseId, segmentId);
		if (evictStringsNow && object instanceof String) {
			evictObject(object, RETAIN_READONLY);
		}
	}
	objectAccess.encodeObjRef(image, offset, objRef);
}


/**
 * True only for wrappers whose type code the access layer can encode inline; those need no object
 * of their own.
 */
boolean isImmediateObject(Object object) {
	JavaPrimInfo info = JavaPrimInfo.findByWrapperClass(object.getClass());
	if (info != null && objectAccess.isImmRefEncodable(info.typeCode)) {
		return true;
	}
	return false;
}


/**
 * Arrays, strings and primitive wrappers are the kinds whose references are found only through the
 * object table, since they cannot carry a reference themselves.
 */
static boolean isOTObject(Object object) {
	if (object.getClass().isArray() || object instanceof String) {
		return true;
	}
	if (object == null) {
		return false;
	}
	return JavaPrimInfo.findByWrapperClass(object.getClass()) != null;
}


static boolean isPrefetchedObject(Object object) {
	if (object instanceof String) {
		return true;
	}
	if (object == null) {
		return false;
	}
	return JavaPrimInfo.findByWrapperClass(object.getClass()) != null;
}


/**
 * Same type test as createHollowObject: STRING_AF_TYPE and codes 102 to 116 are read immediately
 * instead of being left hollow.
 */
static boolean isPrefetched(int AFTypeCode) {
	if (AFTypeCode != STRING_AF_TYPE && (AFTypeCode < 102 || AFTypeCode > 116)) {
		return false;
	}
	return true;
}


ObjectReference findObjRef(Object object) {
	return OT.findObjRef(object, true, true);
}


ObjectReference findObjRef(Object object, boolean validate) {
	return OT.findObjRef(object, validate, true);
}


Object findObject(ObjectReference objRef) {
	return OT.findObject(objRef);
}


/**
 * Requires a transaction that admits READONLY, and throws for objects that are not persistent.
 */
public static ObjectReference _getObjRef(Object object) {
	return assureCurrent(READONLY).getObjRef(object, true);
}


public final ObjectReference getObjRef(Object object) {
	return getObjRef(object, true);
}


/**
 * A miss is reported by kind. For an IPersistent object ClassInfo.get is called on its class name
 * and then it is reported as not persistent. Arrays, strings and wrappers are also reported as not
 * persistent, and anything else as not persistence-capable.
 */
public ObjectReference getObjRef(Object object, boolean validate) {
	ObjectReference objRef = OT.findObjRef(object, validate, true);
	if (objRef == null) {
		if (object instanceof IPersistent) {
			ClassInfo.get(object.getClass().getName());
			throw new ObjectNotPersistentException(object);
		}
		if ( !(object.getClass().isArray())
			&& !(object instanceof String)
			&& ((object == null) || ( JavaPrimInfo.findByWrapperClass( object.getClass()) == null))) {
			throw new ObjectNotPersistenceCapableException(object);
		}
		throw new ObjectNotPersistentException(object);
	}
	return objRef;
}


public static ObjectReference getObjectReference(Object object) {
	ObjectManager t = ObjectManager.assureCurrent();
	synchronized (t) {
		return t.getObjRef(object, true);
	}
}


/**
 * Maps a class name to its AF type code and that code to the default AV type code, under the
 * session lock.
 */
public static int getDefaultClassAVTypeCode(String className) {
	ObjectManager t = ObjectManager.assureCurrent();
	synchronized (t) {
		int AFTypeCode = t.schemaManager.getClassAFTypeCode(className);
		return t.schemaManager.getDefaultAVTypeCode(AFTypeCode);
	}
}


public synchronized int getClassAFTypeCode(String className) {
	return schemaManager.getClassAFTypeCode(className);
}


void begin(Transaction tx) {
	this.tx = tx;
	if (stringPool != null) {
		stringPool.reset();
	}
	// The cleanup depends on how the previous transaction ended. RETAIN_UPDATE first hollows the
	// objects written under it and then falls through to RETAIN_READONLY's validity check.
	switch (lastTransactionRetainType) {
	case RETAIN_STALE:
	case RETAIN_HOLLOW:
		OT.readableObjectCleanup(true);
		break;
	case RETAIN_UPDATE:
		resetDirtiedObjects();
	case RETAIN_READONLY:
		if (!sv.allowCrossTransactionObjectCaching()) {
			resetReadBarriers();
			OT.readableObjectCleanup(true);
		}
		break;
	default:
		break;
	}
	// Dirty bookkeeping left from the previous transaction is cleared last, whatever the retain
	// type.
	OT.dirtyObjectCleanup(true);
}


/**
 * Only this path counts a commit; evictAll calls commitInternal directly.
 */
void commit(int retainType) {
	countCommits++;
	commitInternal(retainType, false);
}


/**
 * Pops dirty objects until the null marker, writing each back and applying the retain type. The
 * first time the marker is met the schema is committed, unless the caller already did that, and
 * the loop carries on until it meets the marker again. completed is set only after a full pass, so
 * a failure passes false to dirtyObjectCleanup.
 */
void commitInternal(int retainType, boolean schemaCommitted) {
	checkRetain(retainType, true);
	boolean completed = false;
	try {
		enableLazyObjectCreation();
		boolean schemaDone = schemaCommitted;
		OT.initDirtyStack();
		while (true) {
			Object object = OT.dirtyStack.pop();
			if (object == null) {
				// null marks the end of the dirty objects
				OT.dirtyStack.push(null);
				if (!schemaDone) {
					schemaManager.commitTransaction();
					schemaDone = true;
					continue;
				}
				completed = true;
				break;
			}
			evictObjectChanges(object);
			adjustReadBarrier(object, null, retainType);
		}
	} finally {
		// Whatever remains, including the marker, is discarded and lazy creation is switched off,
		// even when the loop threw.
		while (!OT.dirtyStack.empty()) {
			OT.dirtyStack.pop();
		}
		disableLazyObjectCreation();
		OT.dirtyObjectCleanup(completed);
	}
}


public Enumeration getBuckets() {
	return OT.getBuckets();
}


public void validateOT() {
	OT.validate(this);
}


/**
 * Under RETAIN_STALE every object is visited, otherwise only readable ones. Destroyed-object
 * records are dropped, since after a commit abort no longer needs them. RETAIN_STALE falls through
 * to run the RETAIN_HOLLOW cleanup as well. tx is cleared last.
 */
void finalizeCommit(int lastTransactionRetainType) {
	WeakCache.WeakCacheEnumeration e = lastTransactionRetainType == RETAIN_STALE ? OT.getObjects()
		: OT.getReadableObjects();
	while (e.hasMoreElements()) {
		finalizeObject(e.nextElement(), lastTransactionRetainType, (ObjectReference) e.currentKey());
	}
	destroyedObjects.removeAllElements();
	switch (lastTransactionRetainType) {
	case RETAIN_STALE:
		OT.forgetStaleObjects();
	case RETAIN_HOLLOW:
		OT.readableObjectCleanup(true);
		break;
	default:
		break;
	}
	this.lastTransactionRetainType = lastTransactionRetainType;
	tx = null;
	if (stringPool != null) {
		stringPool.reset();
	}
}


/**
 * Clears the newly persistent flag and applies the retain type. Under RETAIN_STALE, non-exported
 * objects other than transient peers are removed from the table. Exported ones stay, and their
 * newly exported mark is cleared when flag 0x20 is set.
 */
private void finalizeObject(Object object, int retainType, ObjectReference objRef) {
	if ((objRef.flags & 0x10) != 0) {
		objRef.flags &= ~0x10;
	}
	adjustReadBarrier(object, objRef, retainType);
	if (retainType == RETAIN_STALE) {
		if (objRef.location >= 0) {
			if (objRef.segmentId != -3) {
				OT.removeAssociation(object, false, false, true);
			}
		} else if ((objRef.flags & 0x20) != 0) {
			objRef.setNewlyExported(false);
		}
	}
}


/**
 * retainAsTransient requires the last commit to have kept contents, that is RETAIN_UPDATE or
 * RETAIN_READONLY. Matching IPersistent objects then get state 0 and no reference, so they become
 * plain transient objects. With destroy, the local destroy steps run instead of a plain removal.
 */
void forgetObjectsInDatabase(int databaseId, boolean destroy, boolean retainAsTransient) {
	if (stringPool != null) {
		stringPool.reset();
	}
	if (retainAsTransient && lastTransactionRetainType != RETAIN_UPDATE && lastTransactionRetainType != RETAIN_READONLY) {
		throw new ObjectStoreException("Attempt to call Database.close(retainAsTransient), but\nthe most recent call to Transaction.commit() did not\nspecify ObjectStore.RETAIN_UPDATE or ObjectStore.RETAIN_READONLY.");
	}
	WeakCache.WeakCacheEnumeration e = OT.getObjects();
	while (e.hasMoreElements()) {
		Object object = e.nextElement();
		ObjectReference objRef = (ObjectReference) e.currentKey();
		if (objRef.databaseId == databaseId) {
			if (destroy) {
				destroyObjectInternal(object, objRef);
			} else {
				OT.removeAssociation(object, false, false, !retainAsTransient);
			}
			if (retainAsTransient && object instanceof IPersistent) {
				IPersistent persistentObject = (IPersistent) object;
				persistentObject.ODIsetState((byte) 0);
				persistentObject.ODIsetRef(null);
			}
		}
	}
}


/**
 * Called by begin when objects may not be cached across transactions. Each readable object is
 * checked against the server, and those it reports invalid are hollowed. A readable entry that
 * still has a read barrier throws FatalInternalException.
 */
private void resetReadBarriers() {
	WeakCache.WeakCacheEnumeration e = OT.getReadableObjects();
	while (e.hasMoreElements()) {
		Object object = e.nextElement();
		ObjectReference objRef = (ObjectReference) e.currentKey();
		if (hasReadBarrier(object, objRef)) {
			throw new FatalInternalException(String.valueOf(object) + " is on readable list but is not readable");
		}
		if (!sv.objectValid(objRef)) {
			clearContents(object);
			OT.adjustReadBarrier(object, objRef, true);
		}
	}
}


/**
 * Hollows every object left writable by a RETAIN_UPDATE commit, so that the new transaction reads
 * them from storage again.
 */
private void resetDirtiedObjects() {
	WeakCache.WeakCacheEnumeration e = OT.getWritableObjects();
	while (e.hasMoreElements()) {
		Object object = e.nextElement();
		clearContents(object);
		OT.adjustReadBarrier(object, (ObjectReference) e.currentKey(), true);
	}
}


/**
 * First, objects that existed before the transaction, and all C++ peers, lose in-memory state
 * according to the retain type. STALE and HOLLOW clear loaded contents and set the read barrier
 * unless both barriers are already set, while READONLY discards only dirtied objects. Then
 * exported objects without flag 0x20 get the retain step. Other non-peers either get it too, when
 * old and not STALE, or are removed, and newly persistent IPersistent objects become transient
 * again.
 */
private void abortObject(Object object, ObjectReference objRef, int retainType) {
	boolean newlyPersistent = (objRef.flags & 0x10) != 0;
	if (!newlyPersistent || object instanceof ICPlusPlus) {
		switch (retainType) {
		case RETAIN_STALE:
		case RETAIN_HOLLOW: {
			boolean readBarrier = hasReadBarrier(object, objRef);
			if (!readBarrier) {
				clearContents(object);
			}
			if (!(hasWriteBarrier(object, objRef) && readBarrier)) {
				OT.adjustReadBarrier(object, objRef, true);
			}
			break;
		}
		case RETAIN_READONLY:
			if (!hasWriteBarrier(object, objRef)) {
				clearContents(object);
				OT.adjustReadBarrier(object, objRef, true);
			}
			break;
		default:
			break;
		}
	}
	if (objRef.location < 0 && (objRef.flags & 0x20) == 0) {
		adjustReadBarrier(object, objRef, retainType);
		return;
	}
	if (objRef.segmentId != -3) {
		if (!newlyPersistent && retainType != RETAIN_STALE) {
			adjustReadBarrier(object, objRef, retainType);
		} else {
			OT.removeAssociation(object, false, false, true);
		}
		if (newlyPersistent && object instanceof IPersistent) {
			IPersistent persistentObject = (IPersistent) object;
			Persistent.setReadBarrier(persistentObject, false);
			Persistent.setWriteBarrier(persistentObject, false);
			persistentObject.ODIsetRef(null);
		}
	}
}


void abort(int lastTransactionRetainType) {
	// Read first because tx is cleared below. The readable cleanup is then passed true only when
	// no commit or checkpoint was under way.
	boolean commitOrCheckpointInProgress = tx.commitOrCheckpointInProgress;
	countAborts++;
	if (stringPool != null) {
		stringPool.reset();
	}
	WeakCache.WeakCacheEnumeration e = OT.getObjects();
	while (e.hasMoreElements()) {
		abortObject(e.nextElement(), (ObjectReference) e.currentKey(), lastTransactionRetainType);
	}
	// restore objects destroyed in the aborted transaction
	while (!destroyedObjects.empty()) {
		ObjectAndReference destroyed = (ObjectAndReference) destroyedObjects.pop();
		Object object = destroyed.obj;
		// Objects that were persistent before the transaction go back into the table hollow, with
		// the destroyed flag cleared. Ones created in the transaction become transient instead.
		if ((destroyed.ref.flags & 0x10) == 0) {
			OT.enterAssociation(destroyed.ref, object, true);
			destroyed.ref.flags &= ~8;
			continue;
		}
		if (object instanceof IPersistent) {
			IPersistent persistentObject = (IPersistent) object;
			Persistent.setReadBarrier(persistentObject, false);
			Persistent.setWriteBarrier(persistentObject, false);
			persistentObject.ODIsetRef(null);
		}
	}
	tx = null;
	if (lastTransactionRetainType != RETAIN_UPDATE) {
		OT.dirtyObjectCleanup(true);
	}
	if (lastTransactionRetainType == RETAIN_STALE || lastTransactionRetainType == RETAIN_HOLLOW) {
		OT.readableObjectCleanup(!commitOrCheckpointInProgress);
	}
	if (lazyArrayRefObjects != null) {
		lazyArrayRefObjects.clear();
	}
	this.lastTransactionRetainType = lastTransactionRetainType;
}


/**
 * After a RETAIN_STALE commit nothing is retained, so the count is 0 and the table is not scanned.
 */
public int forgetRetainedObjectsInSegment(int databaseId, int segmentId) {
	if (lastTransactionRetainType == RETAIN_STALE) {
		return 0;
	}
	return forgetObjectsInSegment(databaseId, segmentId, false);
}


/**
 * Counts objects in the given segment. Without destroy, only non-exported objects are counted and
 * detached. With destroy, exported objects are included, with their segment asked from the server.
 * For example, two loaded objects and one exported object in segment 4 give 2, or 3 with destroy.
 */
int forgetObjectsInSegment(int databaseId, int segmentId, boolean destroy) {
	if (stringPool != null) {
		stringPool.reset();
	}
	Enumeration e = OT.getObjects();
	int count = 0;
	while (e.hasMoreElements()) {
		Object object = e.nextElement();
		ObjectReference objRef = OT.findObjRef(object, true, true);
		if (objRef != null && objRef.databaseId == databaseId && (destroy || objRef.location >= 0)
			&& (objRef.location < 0 ? Session.assureCurrent().sv.serverGetSegmentId(objRef)
				: objRef.segmentId) == segmentId) {
			count++;
			if (destroy) {
				destroyObjectInternal(object, objRef);
				continue;
			}
			OT.removeAssociation(object, false, false, true);
		}
	}
	return count;
}


public static void migrateAndEvictWithStrings(Object object, COM.zenvenix.Segment segment) {
	assureCurrent(UPDATE).migrateAndEvictObjectWithStrings(object, segment);
}


public static void evictWithStrings(Object object) {
	Session.assureCurrent().migrateAndEvictObjectWithStrings(object, null);
}


private synchronized void migrateAndEvictObjectWithStrings(Object object, COM.zenvenix.Segment segment) {
	// A nested call, for a string evicted while this object is flushed, leaves the flag set.
	boolean evictingStrings = evictStringsNow;
	try {
		// The flag is restored in finally, so a failure does not leave later puts evicting strings.
		evictStringsNow = true;
		if (segment == null) {
			evictObjectChanges(object);
		} else {
			Segment seg = (Segment) segment;
			evictNewObject(object, ((Database) seg.getDatabase()).getDatabaseId(), seg.getSegmentId());
		}
	} finally {
		evictStringsNow = evictingStrings;
	}
}


boolean hasReadBarrier(Object object, ObjectReference objRef) {
	if (object instanceof IPersistent) {
		return ((IPersistent) object).ODIgetState() < 0;
	}
	return (objRef.flags & 1) != 0;
}


boolean hasWriteBarrier(Object object, ObjectReference objRef) {
	if (object instanceof IPersistent) {
		return (((IPersistent) object).ODIgetState() & 2) != 0;
	}
	return (objRef.flags & 2) != 0;
}


/**
 * The placeholder's element count comes from computeArrayElementCount, and its segment may be -2
 * when no segment was chosen.
 */
private ObjectReference createPersistentPlaceHolder(int databaseId, int segmentId, boolean export, Object object, int flags) {
	return sv.serverCreateEmptyObject(databaseId, segmentId, schemaManager.getAVTypeCode(object),
		schemaManager.getAFTypeCode(object), computeArrayElementCount(object), export, flags);
}


/**
 * Gives -1 for objects that are neither arrays nor strings. For strings, ObjectAccess.UTF8Length
 * replaces the character count.
 */
private final int computeArrayElementCount(Object object) {
	int count = object.getClass().isArray() ? Utilities.getArrayElementCount(object) : -1;
	if (object instanceof String) {
		count = ObjectAccess.UTF8Length((String) object);
	}
	return count;
}


/**
 * The steps run in this order: the scratch reference, the check against Version.expires,
 * privileges for file and property access, the server, the object table, and registration. The
 * string pool size is read after plist is assigned, so plist can set it; a size of 0, or product
 * 1, leaves the pool off.
 */
public ObjectManager(String serverHost, Properties plist, String name, boolean isGlobal) {
	super(name, isGlobal);
	int dimensions = 1;
	int typeCode = 17;
	if (typeCode == 12648463) {
		dimensions++;
		typeCode = 15;
	}
	tempObjRef = ObjectReference.create(0, 0, 0, 0xc00000 | typeCode | dimensions << 16, 1);
	if (System.currentTimeMillis() > Version.expires) {
		throw new FatalApplicationException("\nThis release of ObjectStore PSE for Java has expired.\n");
	}
	PrivilegeManager.enablePrivilege("UniversalFileAccess");
	PrivilegeManager.enablePrivilege("UniversalPropertyRead");
	this.serverHost = serverHost;
	this.plist = plist;
	sv = Server.create(this, serverHost);
	OT = new ObjectTable(this);
	registerSession();
	int poolSize = Integer.parseInt(getProperty("COM.zenvenix.stringPoolSize", "100"));
	if (product != 1 && poolSize != 0) {
		stringPool = new PersistentStringPool(poolSize);
	}
}


/**
 * An open transaction is marked aborted and dropped without running the abort cleanup. Then the
 * server is shut down and pooled buffers are released.
 */
protected void terminateInternal() {
	if (tx != null) {
		tx.aborted = true;
		tx = null;
	}
	sv.shutdown(this);
	schemaManager = null;
	theGOPool.clear();
}


/**
 * Must run before objects are read or written, since most encoding and decoding paths use both
 * objects.
 */
public void setSMandOA(SchemaManager schemaManager, ObjectAccess objectAccess) {
	this.schemaManager = schemaManager;
	this.objectAccess = objectAccess;
}


public static int whichProduct() {
	return Session.assureCurrent().product;
}


public static String productName() {
	return Session.assureCurrent().productNameString;
}


public static String storageSystemName() {
	return Session.assureCurrent().storageSystem;
}


public static int majorRelease() {
	return Session.assureCurrent().storageSystemMajor;
}


public static int minorRelease() {
	return Session.assureCurrent().storageSystemMinor;
}


/**
 * Also copies the release numbers into the static fields of ObjectStore, so the last call from any
 * session determines those fields.
 */
public void setStorageSystemInfo(String productNameString, String storageSystem, int storageSystemMajor,
		int storageSystemMinor) {
	this.productNameString = productNameString;
	this.storageSystem = storageSystem;
	this.storageSystemMajor = storageSystemMajor;
	ObjectStore.majorRelease = storageSystemMajor;
	this.storageSystemMinor = storageSystemMinor;
	ObjectStore.minorRelease = storageSystemMinor;
}


public static String languageInterfaceName() {
	return "Java interface " + Version.name + " (" + Version.build + ")";
}


public static int languageInterfaceMajorRelease() {
	return 2;
}


public static int languageInterfaceMinorRelease() {
	return 0;
}


/**
 * Returns true when a new session was created and joined, and false when the thread already has a
 * session with the same host; two null hosts count as the same. A different host throws.
 */
public static boolean initialize(String host, Properties properties) {
	if (Session.getGlobal() != null) {
		throw new ObjectStoreException("Attempt to call ObjectStore.initialize() from a thread that is not associated with a session while there is an active global session.");
	}
	ObjectManager t = (ObjectManager) Session.ofThread(Thread.currentThread());
	if (t == null) {
		Session.create(host, properties).join();
		return true;
	}
	if (host == null && t.serverHost == null
		|| host != null && t.serverHost != null && host.equals(t.serverHost)) {
		return false;
	}
	throw new IllegalArgumentException("Attempt to call ObjectStore.initialize() from a thread that is already associated with a session that was created with a different host.  The host argument was "
		+ host + " but session " + t.getName() + " was created with host " + t.serverHost + ".");
}


public static boolean initialize(Thread thread) {
	return Session.maybeJoinInternal(thread);
}


public static void shutdown(boolean terminate) {
	Session session = (ObjectManager) Session.ofThread(Thread.currentThread());
	if (session != null) {
		session.leaveAndMaybeTerminate(terminate);
	}
}


public void terminate(boolean force) {
	super.terminate(force);
}


public static final boolean isInitialized() {
	if ((ObjectManager) Session.ofThread(Thread.currentThread()) == null) {
		return false;
	}
	return true;
}


public static ObjectManager assureCurrent() {
	return Session.assureCurrent();
}


/**
 * Type 0 skips the transaction check and returns the session whether or not a transaction is
 * running.
 */
static ObjectManager assureCurrent(int transactionType) {
	ObjectManager t = Session.assureCurrent();
	if (transactionType == 0) {
		return t;
	}
	t.assureTransactionCompatible(transactionType);
	return t;
}


private static ObjectManager findCurrent() {
	return (ObjectManager) Session.ofThread(Thread.currentThread());
}


/**
 * Joins the calling thread to this session when it has none; a thread bound to another session
 * throws.
 */
public ObjectManager checkCurrent() {
	assureActive("perform an operation on an object from");
	Session session = (ObjectManager) Session.ofThread(Thread.currentThread());
	if (session == null) {
		join();
	} else if (session != this) {
		throw new ObjectStoreException("Attempt to perform an operation from session " + session.getName()
			+ " on an object from session " + getName() + ".");
	}
	return this;
}


public synchronized COM.zenvenix.Transaction currentTransaction() {
	assureActive("get the current transaction of");
	if (tx == null) {
		throw new NoTransactionInProgressException("There is no transaction in progress for session "
			+ getName() + ".");
	}
	return tx;
}


public synchronized boolean inTransaction() {
	assureActive("check for transaction in progress in");
	if (tx == null) {
		return false;
	}
	return true;
}


void assureTransactionCompatible(int transactionType) {
	if (tx == null) {
		throw new NoTransactionInProgressException();
	}
	// Transaction types UPDATE and 4 allow every request. Types READONLY and 5 allow READONLY
	// requests only. Any other type must match the request exactly. For example, a READONLY
	// transaction with an UPDATE request throws UpdateReadOnlyException.
	if (tx.type != UPDATE && tx.type != 4 && (tx.type != READONLY && tx.type != 5 || transactionType != READONLY)
		&& tx.type != transactionType) {
		throw new UpdateReadOnlyException("Attempt to make database modifications in a read-only transaction.");
	}
}


void assureDatabaseCompatible(Database database, int openMode) {
	int databaseOpenMode = database.getOpenMode();
	// Open mode UPDATE satisfies any request. Other open modes must equal the requested mode.
	if (databaseOpenMode != UPDATE && databaseOpenMode != openMode) {
		throw new UpdateReadOnlyException("Attempt to modify a read-only database.");
	}
}


/**
 * The hash table is created once and kept across commits; abort clears it.
 */
private void enableLazyObjectCreation() {
	createObjectsLazily = true;
	if (lazyArrayRefObjects == null) {
		lazyArrayRefObjects = new Hashtable(53);
	}
}


private void disableLazyObjectCreation() {
	createObjectsLazily = false;
}


/**
 * Only IPersistent objects and Object arrays can be marked lazy; every other object reports false.
 */
private boolean isLazyObject(Object object) {
	if (object instanceof IPersistent) {
		return Persistent.isLazyObject((IPersistent) object);
	}
	if (object instanceof Object[]) {
		return lazyArrayRefObjects.containsKey(object);
	}
	return false;
}


private void noteLazyObject(Object object) {
	if (object instanceof IPersistent) {
		Persistent.setLazyObject((IPersistent) object, true);
		return;
	}
	if (object instanceof Object[]) {
		lazyArrayRefObjects.put(object, object);
	}
}


private void forgetLazyObject(Object object) {
	if (object instanceof IPersistent) {
		Persistent.setLazyObject((IPersistent) object, false);
		return;
	}
	if (object instanceof Object[]) {
		lazyArrayRefObjects.remove(object);
	}
}


/**
 * plist takes precedence over system properties, and a system read refused by a SecurityException
 * falls back to the default.
 */
public String getProperty(String key, String defaultValue) {
	if (plist != null) {
		String value = plist.getProperty(key);
		if (value != null) {
			return value;
		}
	}
	try {
		PrivilegeManager.enablePrivilege("UniversalPropertyRead");
		return System.getProperty(key, defaultValue);
	} catch (SecurityException e) {
		return defaultValue;
	}
}


/**
 * Each counter is stored under the common prefix followed by its name, such as Fetches. When reset
 * is true, all nine counters are zeroed after being read.
 */
final void getCounters(Properties properties, boolean reset) {
	StringBuffer prefix = new StringBuffer("COM.zenvenix.imp.ObjectManager.count");
	Utilities.putIntegerProperty(properties, prefix, "Fetches", countFetches);
	Utilities.putIntegerProperty(properties, prefix, "DeepFetchedObjects", countDeepFetchedObjects);
	Utilities.putIntegerProperty(properties, prefix, "Dirties", countDirties);
	Utilities.putIntegerProperty(properties, prefix, "Evicts", countEvicts);
	Utilities.putIntegerProperty(properties, prefix, "Commits", countCommits);
	Utilities.putIntegerProperty(properties, prefix, "Aborts", countAborts);
	Utilities.putIntegerProperty(properties, prefix, "ObjectsFlushed", countObjectsFlushed);
	Utilities.putIntegerProperty(properties, prefix, "ObjectsHollowed", countObjectsHollowed);
	Utilities.putIntegerProperty(properties, prefix, "ObjectsInitialized", countObjectsInitialized);
	if (reset) {
		countFetches = 0;
		countDeepFetchedObjects = 0;
		countDirties = 0;
		countEvicts = 0;
		countCommits = 0;
		countAborts = 0;
		countObjectsFlushed = 0;
		countObjectsHollowed = 0;
		countObjectsInitialized = 0;
	}
}


/**
 * Compared without regard to case, and false when the property is absent.
 */
public final boolean getGCAssertNoRetainedReferences() {
	return getProperty("COM.zenvenix.GC.assertNoRetainedReferences", "false").equalsIgnoreCase("true");
}


/**
 * Compared without regard to case, and true when the property is absent.
 */
public final boolean getMigrateUnexportedStrings() {
	return getProperty("COM.zenvenix.migrateUnexportedStrings", "true").equalsIgnoreCase("true");
}


	/**
	 * Set of objects compared by identity.
	 */
	public static class IdentitySet
	{
		/**
		 * Separate-chaining hash table keyed by System.identityHashCode, so equals and hashCode of
		 * the stored objects are never called.
		 */
		private IdentitySetEntry[] table;
		private int count;
		private int threshold;
		private float loadFactor;

		public IdentitySet(int initialCapacity, float loadFactor)
		{
			if ((initialCapacity <= 0) || (loadFactor <= 0.0))
				throw(new IllegalArgumentException());
			this.loadFactor = loadFactor;
			this.table = new IdentitySetEntry[initialCapacity];
			// For example, a capacity of 53 with 0.75 gives a threshold of 39, so adding a 40th
			// entry triggers the first rehash.
			threshold = (int) (initialCapacity * loadFactor);
		}

		public IdentitySet(int initialCapacity)
		{
			this(initialCapacity, 0.75f);
		}

		public IdentitySet()
		{
			this(101, 0.75f);
		}

		public int size()
		{
			return count;
		}

		public boolean isEmpty()
		{
			return count == 0;
		}

		public Object get(Object o)
		{
			IdentitySetEntry tab[] = table;
			int hash = System.identityHashCode(o);
			// The sign bit is masked so that the index is never negative.
			int index = (hash & 0x7FFFFFFF) % tab.length;
			for (IdentitySetEntry e = tab[index]; e != null; e = e.next)
			{
				if (e.object == o)
					return o;
			}
			return null;
		}

		/**
		 * Removes the head of the first non-empty bucket, scanning from index 0, so the order is
		 * arbitrary and each call costs up to the table length. It returns null when the set is
		 * empty.
		 */
		public Object pop()
		{
			IdentitySetEntry tab[] = table;
			for (int i = 0; i < tab.length; i++)
			{
				if (tab[i] != null)
				{
					IdentitySetEntry e = tab[i];
					tab[i] = e.next;
					count--;
					return e.object;
				}
			}
			return null;
		}

		/**
		 * Returns the object when it was already present and null when it was added.
		 */
		public Object put(Object o)
		{
			// Makes sure the object is not already in the set.
			IdentitySetEntry tab[] = table;
			int hash = System.identityHashCode(o);
			int index = (hash & 0x7FFFFFFF) % tab.length;
			for (IdentitySetEntry e = tab[index]; e != null; e = e.next)
			{
				if (e.object == o)
					return o;
			}

			if (count >= threshold)
			{
				// Rehash the table if the threshold is exceeded
				rehash();
				// After the rehash the bucket index has changed, so the insertion starts over on
				// the larger table.
				return put(o);
			}

			// Creates the new entry.
			IdentitySetEntry e = new IdentitySetEntry();
			e.object = o;
			e.next = tab[index];
			tab[index] = e;
			count++;
			return null;
		}

		/**
		 * Capacity n becomes 2n+1; for example, 53 becomes 107 with a threshold of 80. Each entry
		 * is moved to its new bucket.
		 */
		protected void rehash()
		{
			int oldCapacity = table.length;
			IdentitySetEntry oldTable[] = table;

			int newCapacity = oldCapacity * 2 + 1;
			IdentitySetEntry newTable[] = new IdentitySetEntry[newCapacity];

			threshold = (int) (newCapacity * loadFactor);
			table = newTable;

			for (int i = oldCapacity; i-- > 0;)
			{
				for (IdentitySetEntry old = oldTable[i]; old != null;)
				{
					IdentitySetEntry e = old;
					old = old.next;

					int index = (System.identityHashCode(e.object) & 0x7FFFFFFF) % newCapacity;
					e.next = newTable[index];
					newTable[index] = e;
				}
			}
		}

		/**
		 * IdentitySetEntry is a linked list of hashtable entries.
		 */
		static class IdentitySetEntry
		{
			Object object;
			IdentitySetEntry next;

			IdentitySetEntry()
			{
			}
		}
	}

} // class ObjectManager
