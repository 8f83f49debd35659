package COM.zenvenix.util;

import COM.zenvenix.Database;
import COM.zenvenix.ExternalReference;
import COM.zenvenix.Transaction;
import COM.zenvenix.imp.BehindExpiry;
import COM.zenvenix.imp.ObjectManager;

import java.io.File;
import java.util.Enumeration;

/**
 * The README example: an OSHashtable stored in a local database and read back.
 */
public class Example {

    public static void main(String[] args) throws Exception {
	// A normal start is ObjectManager.initialize(null, null), which stops at the
	// release's expiry check; the example begins behind it through the test helper.
	BehindExpiry.initialize(null, null);
	// Only a free name is wanted, so the file itself is deleted before Database.create makes it.
	File file = File.createTempFile("example", ".odb");
	file.delete();
	Database db = Database.create(file.getPath(), 7);

	Transaction tx = Transaction.begin(7);
	OSHashtable capitals = new OSHashtable();
	capitals.put("Italy", "Rome");
	capitals.put("France", "Paris");
	capitals.put("Spain", "Madrid");
	ObjectManager.migrate(capitals, db, false);
	ExternalReference ref = new ExternalReference();
	ObjectManager.setExtRef(capitals, ref);
	tx.commit(1);

	tx = Transaction.begin(6);
	capitals = (OSHashtable)ObjectManager.getExtRef(ref);
	for (Enumeration e = capitals.keys(); e.hasMoreElements(); ) {
	    Object country = e.nextElement();
	    System.out.println(country + ": " + capitals.get(country));
	}
	tx.commit(1);

	// This removes the database files so the temporary name is left unused again.
	db.destroy();
	ObjectManager.shutdown(true);
    }
}
