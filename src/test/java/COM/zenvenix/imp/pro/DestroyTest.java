package COM.zenvenix.imp.pro;

import COM.zenvenix.ExternalReference;
import COM.zenvenix.ObjectNotFoundException;
import COM.zenvenix.Transaction;
import COM.zenvenix.UpdateReadOnlyException;
import COM.zenvenix.imp.BehindExpiry;
import COM.zenvenix.imp.Item;
import COM.zenvenix.imp.ObjectManager;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

/**
 * A destroyed object is gone once committed, and the online GC reclaims its OID.
 */
public class DestroyTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @After
    public void leave() {
	// Runs after every test, even a failed one, so the next test's initialize does not meet this
	// test's ObjectManager.
	ObjectManager.shutdown(true);
    }

    @Test
    public void destroyedObjectIsGoneAndItsOIDReclaimed() throws Exception {
	BehindExpiry.initialize(null, null);
	COM.zenvenix.Database db = COM.zenvenix.Database.create(new File(dir.getRoot(), "d.odb").getPath(), 7);
	Transaction tx = Transaction.begin(7);
	Item[] items = new Item[14];
	for (int i = 0; i < items.length; i++) {
	    items[i] = new Item(i, null, null, null, null);
	    ObjectManager.migrate(items[i], db, false);
	}
	ExternalReference ref = new ExternalReference();
	ObjectManager.setExtRef(items[0], ref);
	tx.commit(2);
	// A type 6 transaction refuses the destroy with UpdateReadOnlyException, so items[0] survives
	// this commit and is destroyed only below.
	tx = Transaction.begin(6);
	try {
	    ObjectManager.destroy(items[0]);
	    fail();
	} catch (UpdateReadOnlyException e) {
	}
	tx.commit(2);

	tx = Transaction.begin(7);
	// Twelve of the fourteen stored items are destroyed, which is enough to start a collection.
	for (int i = 0; i < 12; i++)
	    ObjectManager.destroy(items[i]);
	assertTrue(ObjectManager.isDestroyed(items[0]));
	tx.commit(2);
	// The cast works because db is the pro.Database, and this test shares its package, so
	// objectTable is reachable.
	ObjectTable ot = ((Database) db).objectTable;
	// After the commit the entry stays as a dead object until the collection reaches it.
	assertEquals(ObjectTable.OT_DEAD_OBJECT, ot.getOTEType(ref.getLocation()));
	tx = Transaction.begin(6);
	try {
	    ObjectManager.getExtRef(ref);
	    fail();
	} catch (ObjectNotFoundException e) {
	}
	tx.commit(2);
	// 12 dead objects started a collection; each commit that writes takes it one step on
	for (int n = 0; n < 50 && ot.getCleanupState() != ObjectTable.CL_QUIESCENT; n++) {
	    tx = Transaction.begin(7);
	    ObjectManager.migrate(new Item(n, null, null, null, null), db, false);
	    tx.commit(2);
	}
	assertEquals(ObjectTable.OT_UNUSED, ot.getOTEType(ref.getLocation()));
	assertEquals(0, ot.getNDeadOTEs());
    }
}
