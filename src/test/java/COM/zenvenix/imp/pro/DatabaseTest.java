package COM.zenvenix.imp.pro;

import COM.zenvenix.Database;
import COM.zenvenix.DatabaseAlreadyExistsException;
import COM.zenvenix.DatabaseNotFoundException;
import COM.zenvenix.NoTransactionInProgressException;
import COM.zenvenix.Transaction;
import COM.zenvenix.TransactionInProgressException;
import COM.zenvenix.UpdateReadOnlyException;
import COM.zenvenix.imp.BehindExpiry;
import COM.zenvenix.imp.ObjectManager;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

/**
 * Local databases and transactions through the public calls.
 */
public class DatabaseTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @After
    public void leave() {
	ObjectManager.shutdown(true);
    }

    @Test
    public void databaseLifeCycle() throws Exception {
	ObjectManager om = BehindExpiry.initialize(null, null);
	String path = new File(dir.getRoot(), "j2.odb").getPath();
	Database db = Database.create(path, 7);
	Transaction tx = Transaction.begin(7);
	try {
	    Transaction.begin(6);
	    fail();
	} catch (TransactionInProgressException e) {
	}
	tx.commit(2);
	try {
	    tx.commit(2);
	    fail();
	} catch (NoTransactionInProgressException e) {
	}
	tx = Transaction.begin(7);
	assertSame(tx, om.currentTransaction());
	tx.abort(1);
	assertFalse(om.inTransaction());
	db.close();
	try {
	    Database.create(path, 7);
	    fail();
	} catch (DatabaseAlreadyExistsException e) {
	}

	assertSame(db, Database.open(path, 6));
	tx = Transaction.begin(7);
	try {
	    ObjectManager.migrate("x", db, false);
	    fail();
	} catch (UpdateReadOnlyException e) {
	}
	tx.abort(1);
	db.close();

	db = Database.open(path, 7);
	db.destroy();
	String base = path.substring(0, path.length() - 4);
	assertFalse(new File(path).exists() || new File(base + ".odt").exists() || new File(base + ".odf").exists());
	try {
	    Database.open(path, 7);
	    fail();
	} catch (DatabaseNotFoundException e) {
	}
    }

    @Test
    public void aSessionEndingInATransactionRollsItBack() throws Exception {
	ObjectManager om = BehindExpiry.initialize(null, null);
	String path = new File(dir.getRoot(), "end.odb").getPath();
	Database db = Database.create(path, 7);
	Transaction.begin(7);
	int bytes = 0xC10002;
	om.sv.serverCreateEmptyObject(((COM.zenvenix.imp.Database) db).getDatabaseId(), 0, bytes, bytes, 3, false, 0);
	ObjectManager.shutdown(true);

	BehindExpiry.initialize(null, null);
	db = Database.open(path, 7);
	assertEquals(-1, ((COM.zenvenix.imp.pro.Database) db).objectTable.nextValidOid(-1));
    }
}
