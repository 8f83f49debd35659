/*
 * Stores a database as three files: an object table of 16-byte entries, a data file of object
 * bytes, and a freemap. A transaction's first change marks the table header as needing recovery. A
 * committed object's first rewrite goes to new space while the entry keeps its old offset, which
 * is freed only at commit, so abort can revert entries. Commit writes the data header, frees
 * deferred space, flushes table and freemap, then marks the table header quiescent. Dead entries
 * are reclaimed by an incremental mark-and-sweep stepped per commit or by a full collection, and
 * all I/O passes through buffered files shared per path.
 */
package COM.zenvenix.imp.pro;

import COM.zenvenix.AccessViolationException;
import COM.zenvenix.DatabaseAlreadyExistsException;
import COM.zenvenix.DatabaseException;
import COM.zenvenix.DatabaseNeedsRecoveryException;
import COM.zenvenix.DatabaseNotFoundException;
import COM.zenvenix.FatalApplicationException;
import COM.zenvenix.FatalInternalException;
import COM.zenvenix.ObjectException;
import COM.zenvenix.ObjectNotFoundException;
import COM.zenvenix.ObjectStoreConstants;
import COM.zenvenix.Session;
import COM.zenvenix.imp.ObjectAccess;
import COM.zenvenix.imp.ObjectReference;
import COM.zenvenix.imp.ObjectReferencesEnumeration;
import COM.zenvenix.imp.Pool;
import COM.zenvenix.imp.TypeCodeConstants;
import COM.zenvenix.imp.Utilities;
import COM.zenvenix.imp.Version;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.UTFDataFormatException;
import java.util.BitSet;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Random;
import java.util.Vector;

import netscape.security.PrivilegeManager;

/**
 * Holds the open database's header fields in memory, tracks the current transaction's uncommitted
 * state, and owns the three cached files. One instance has at most one database open, as
 * openDatabase and createDatabase refuse while OTFile is set.
 */
public class ObjectTable {
    
    /* ----------------- Member Variables ----------------- */
    
    // non-object data
    
    private SchemaManager schemaManager;
    /**
     * getObjRef uses it to turn an array's stored byte size into an element count.
     */
    private ObjectAccess8ByteObjRefFormat objectAccess;
    
    /**
     * Null whenever no database is open; commit, commitInternal and begin test it so they do
     * nothing once the database is closed.
     */
    protected CachedObjectTable OTFile;             // in-memory storage object table + file
    /**
     * Derived from the data file path by swapping the .odb suffix for .odt; closeDatabase clears
     * it.
     */
    protected String OTFilePathname;
    
    /**
     * Each object occupies OBJECT_HEADER_SIZE plus its length at the offset stored in its entry;
     * the first DATA_HEADER_SIZE bytes are the file header.
     */
    protected CachedRandomAccessFile dataFile;              // object data file
    protected String dataFilePathname;
    
    /**
     * Allocates and frees data-file extents; its size becomes dataFileSize at commit.
     */
    protected CachedFreemap freemap;
    protected String freemapPathname;
    
    // remember database pathname for database resync
    private String saveDFP;
    /**
     * saveDFP and saveOFW hold the path and writable flag of the last openDatabase call so resync
     * can reopen the same database.
     */
    private boolean saveOFW;
    
    
    // information about transaction state
    int newObjectTableLength;
    /**
     * One bit per 512-byte sector of entries changed in this transaction, set by noteModified;
     * nModifiedSectors counts the set bits so GC budgets need not scan the set.
     */
    BitSet modifiedSectors = new BitSet();
    protected int nModifiedSectors;
    /**
     * Data-file extents released in this transaction by overwrites and deletes; they stay
     * allocated until commit so abort still finds the committed copies.
     */
    private SparseIntVector deferredFreeList = new SparseIntVector();
    /**
     * Scratch stream shared by every header writer; each resets it before use, so two header
     * writes must not interleave.
     */
    ByteArrayDataOutputStream buffer = new ByteArrayDataOutputStream(SECTOR_SIZE);
    
    // stuff for GC
    private byte[] OTGCBuffer;
    /**
     * cleanupPointer as it stood when the current transaction's OTGC step began, or -1; abort
     * restores cleanupPointer from it so an undone step is redone.
     */
    private int savedCleanupPointer = -1;
    
    // statistics
    private int IOCost;              // gets maintained at all times
    
    // state associated with crash recovery
    private boolean commitWritingOT = false;
    
    /**
     * When true, GC runs, CachedObjectTable preallocates a small buffer instead of caching the
     * whole file, and init defaults the OTGC work threshold to Integer.MAX_VALUE. The constructor
     * here sets it false.
     */
    protected boolean imAPro = false;
    
    // shared files, keyed by canonical path
    static Hashtable scrafTable = new Hashtable(3);
    
    // operation counters
    private int countWriteObject;
    private int countReadObject;
    private int countDeleteObject;
    private int countCreateObject;
    
    // for debugging
    public int debugStartGC;
    /**
     * These counters only record events in commitInternal, otgcMark, otgcSweep and markOID;
     * nothing in this class reads them.
     */
    public int debugMarkStart;
    public int debugMarkStep;
    public int debugMarkEnd;
    public int debugMarkOID;
    public int debugMarkSetRS;
    public int debugSweepStart;
    public int debugSweepStep;
    public int debugSweepDead;
    public int debugSweepUnuse;
    public int debugSweepRefSeen;
    public int debugSweepIgnore;
    public int debugSweepSwept;
    public int debugSweepEnd;
    
    // system properties for tuning GC.
    
    public int debugWorkThreshold = Integer.getInteger("COM.zenvenix.OTGCWorkThreshold", -1).intValue();
    /**
     * A value of zero or more replaces the dead-entry count that starts an OTGC cycle, and also
     * forces a commit through the GC step even when nothing changed.
     */
    public int debugForceGC       = Integer.getInteger("COM.zenvenix.OTGCForceGC", -1).intValue();      
    /**
     * Stops commitInternal from starting new OTGC cycles; a cycle already marking or sweeping
     * still proceeds.
     */
    public boolean gcDisabled     = Boolean.getBoolean("COM.zenvenix.disableOTGC");
    /**
     * Enables tracing to System.err and a duplicate check in pushOTE that walks the whole free
     * list.
     */
    public boolean debugVerboseGC = Boolean.getBoolean("COM.zenvenix.OTGCVerboseGC");
    
    // Pool-related stuff
    final static int    defaultPoolLimit = 524288;
    /**
     * Recursion depth past which objectGCObject stops descending and defers the object to the
     * rescan phase; objectGCInit may replace it from properties.
     */
    final static int    defaultMaxGCStackDepth = 1000;
    private int         maxGCStackDepth = defaultMaxGCStackDepth;
    /**
     * Buffers for the full GC's recursive reads, created by objectGCInit and dropped after each
     * sweep, so the next GC reads its limits again.
     */
    private Pool theGCBufferPool;
    
    // constants
    
    private static final byte OT_VERIFIER_BYTES[] = {
	0x00, 0x10,
	(byte)'O', (byte)'T', (byte)'P', (byte)'r', (byte)'O', (byte)'o', (byte)'B', (byte)'j',
	(byte)'E', (byte)'c', (byte)'T', (byte)'s', (byte)'T', (byte)'o', (byte)'R', (byte)'e'
    };
    
    /**
     * readOTFileHeader rejects any other major version, and writeOTFileHeader always records this
     * one.
     */
    static final short CURRENT_MAJOR_VERSION = 6;
    
    /**
     * Stored for new databases; opening does not compare it.
     */
    static final short CURRENT_MINOR_VERSION = 0;
    
    /**
     * NEEDS_RECOVERY is written before a transaction's first change and QUIESCENT by the final
     * write of commit, so a file left in NEEDS_RECOVERY was interrupted mid-transaction.
     */
    protected static final byte CS_QUIESCENT = 1;
    protected static final byte CS_NEEDS_RECOVERY = 2;
    
    /**
     * Records which variant last wrote the database; openDatabase raises PSE to PRO when a
     * product-2 session opens it writable without needing recovery.
     */
    protected static final byte PP_PSE = 1;
    protected static final byte PP_PRO = 2;
    
    /**
     * Phases of the incremental OTGC kept in cleanupState and saved in the table header, so one
     * cycle can span many commits and survive reopening.
     */
    static final int CL_QUIESCENT = 1;
    static final int CL_MARKING = 2;
    static final int CL_SWEEPING = 3;
    
    private static final byte DATA_VERIFIER_BYTES[] = {
	0x00, 0x10,
	(byte)'D', (byte)'F', (byte)'p', (byte)'R', (byte)'o', (byte)'O', (byte)'b', (byte)'J',
	(byte)'e', (byte)'C', (byte)'t', (byte)'S', (byte)'t', (byte)'O', (byte)'r', (byte)'E'
    };
    
    /**
     * createDatabase and rebuildAllocationTable reserve this many bytes at offset 0 in the
     * freemap, so no object is placed over the data file header.
     */
    static final int DATA_HEADER_SIZE = 128;
    
    /**
     * Chunk size passed to every Allocator the freemap creates.
     */
    static final int DEFAULT_CHUNK_SIZE = 8;
    
    static final byte FREEMAP_VERIFIER_BYTES[] = {
	0x00, 0x10,
	(byte)'F', (byte)'M', (byte)'p', (byte)'R', (byte)'o', (byte)'O', (byte)'b', (byte)'J',
	(byte)'e', (byte)'C', (byte)'t', (byte)'S', (byte)'t', (byte)'O', (byte)'r', (byte)'E'
    };
    
    
    /* ----------------- Database header state ----------------- */
    
    private boolean upgradeInProgress = false;
    
    private short majorVersion;
    private short minorVersion;
    
    /**
     * Random number chosen at creation and stored in all three file headers; readDataFileHeader
     * rejects a data file with another ID, and freemap.readHeader reports a mismatching freemap
     * for recovery.
     */
    int databaseID;
    
    /**
     * Mirrors the header's commit state; the mutators flip it to NEEDS_RECOVERY on a transaction's
     * first change.
     */
    protected byte commitState;
    
    protected byte proOrPSE;
    
    /**
     * Number of the last committed transaction; entries stamped with it plus one belong to the
     * open transaction. The data file header stores it too, one ahead while a commit is between
     * its two header writes.
     */
    private int lastTransactionCommitted;
    
    // OT file header layout, in order:
    //   verifier bytes (readable as a UTF string), major version, minor version,
    //   databaseID, commitState, proOrPSE, lastTransactionCommitted,
    //   objectTableLength, dataFileSize, cleanupState, cleanupPointer,
    //   databaseHeaderOID, nDeadOTEs, OTEFreeList
    
    int objectTableLength;
    /**
     * Extent of the data file covered by the freemap, taken from freemap.getSize() at commit;
     * rebuildAllocationTable frees everything below it.
     */
    private int dataFileSize;
    private int cleanupState;
    /**
     * Next entry the incremental mark or sweep will visit.
     */
    private int cleanupPointer;
    /**
     * Inclusive range of entries flagged for rescan by the full GC; lower MAX_VALUE with upper 0
     * is the empty range.
     */
    private int gcLowerLimit=Integer.MAX_VALUE, gcUpperLimit;
    /**
     * Root object where full-GC marking starts; -1 in a new database.
     */
    private int databaseHeaderOID;
    /**
     * Entries of type OT_DEAD_OBJECT; decides when OTGC starts and how much work each step may do.
     */
    private int nDeadOTEs;
    /**
     * Head of the chain of unused entries, -1 when empty; pushOTE and popOTE keep it.
     */
    private int OTEFreeList;
    
    
    /**
     * Passed only to the object table file, deciding whether its first opener takes an exclusive
     * master lock file.
     */
    boolean useDatabaseLocking;
    /**
     * When false, forceOutput only flushes the cache and skips the sync to disk.
     */
    protected boolean useFsync;
    
    
    
    /* ----------------- Constants ----------------- */
    
    // Object Table Entry (OTE) stuff
    
    static final int SECTOR_SIZE = 512;        // Must be power of 2
    /**
     * Masks an offset to its position within a sector; valid only because SECTOR_SIZE is a power
     * of two.
     */
    static final int SECTOR_MASK = SECTOR_SIZE - 1;
    static final int BITS_PER_BYTE = 8;
    
    /**
     * The first sector of the table file is the header, so entry n begins at 512 + 16 n; OID 5
     * starts at byte 592.
     */
    static final int OTE_START = SECTOR_SIZE;
    static final int OTE_SIZE = 16;
    static final int OTE_WIDTH = 4;
    /**
     * 32 entries per sector; noteModified maps OIDs 0-31 to sector 0, 32-63 to sector 1, and so
     * on.
     */
    static final int OTES_PER_SECTOR = SECTOR_SIZE / OTE_SIZE;
    static final int OTE_SECTOR_GROWTH = 4;    // number of extra sectors to grow the OT file by.
    
    /**
     * Byte 0 of an entry packs the type in bits 0-1, the reference-seen flag in bit 4 and the
     * swept flag in bit 5.
     */
    static final int OTE_TYPE_BYTE = 0;    static final int OTE_TYPE_SHIFT = 0;    static final int OTE_TYPE_MASK = 0x03;
    static final int REFERENCE_SEEN_BYTE = 0; static final int REFERENCE_SEEN_SHIFT = 4; static final int REFERENCE_SEEN_MASK = 0x01;
    static final int SWEPT_BYTE = 0; static final int SWEPT_SHIFT = 5; static final int SWEPT_MASK = 0x01;
    /**
     * Bytes 1-3 hold the size as a 24-bit big-endian value, capping an object plus its header at
     * 16777215 bytes; the three ints that follow are big-endian as well.
     */
    static final int SIZE_BYTE = 1;
    static final int DATA_FILE_OFFSET_BYTE = 4;
    static final int TRANSACTION_NUMBER_BYTE = 8;
    /**
     * Within a transaction this keeps the committed offset of an object rewritten or deleted in
     * it, or 0 for one created in it; pushOTE also saves an entry's last offset here.
     */
    static final int PREVIOUS_DATA_FILE_OFFSET_BYTE = 12;
    
    /**
     * DEAD is a destroyed object whose OID may still be referenced; UNUSED is an entry that can
     * sit on the free list and be handed out again.
     */
    static final int OT_LIVE_OBJECT = 1;
    static final int OT_DEAD_OBJECT = 2;
    static final int OT_UNUSED = 3;
    
    static final int OBJECT_HEADER_SIZE = 4;                // type code stored before the object data
    
    
    /* ----------------- Utility functions ----------------- */
    
    static boolean compareBytes(byte x[], byte y[]) {
	// Compares over x's length only, so y must be at least as long; each verifier check passes
	// arrays of equal length.
	for (int i = 0; i < x.length; i++)
	    if (x[i] != y[i])
		return false;
	return true;
    }
    
    // debugging aid
    private void assert_(boolean b) {
	// Checked on every call, unlike a language assert.
	if (!b)
	    throw new FatalInternalException("An assertion was violated");
    }
    
    
    /* ----------------- Constructor ----------------- */
    
    protected ObjectTable() {
	// Construction fails once the clock passes Version.expires.
	if (System.currentTimeMillis() > Version.expires)
	    throw new FatalApplicationException("\nThis release of ObjectStore PSE for Java has expired.\n");
	imAPro = false;
    }
    
    /**
     * Must run before the table is used, as it sets the schema and access helpers and the locking
     * and fsync choices. It rereads debugWorkThreshold from a different property than the field
     * initializer, defaulting to Integer.MAX_VALUE when imAPro and -1 otherwise.
     */
    protected void init(SchemaManager s, ObjectAccess8ByteObjRefFormat oa, boolean uDL, boolean uf) {
	schemaManager = s;
	objectAccess = oa;
	useDatabaseLocking = uDL;
	useFsync = uf;
	debugWorkThreshold = Integer.getInteger("COM.zenvenix.gcWorkThreshold", imAPro ? Integer.MAX_VALUE : -1).intValue();
    }
    
    /**
     * Maps a stored major version to a release label for error messages; any other major yields a
     * label showing both numbers.
     */
    private String versionString(int maj, int min) {
	if (maj == 1)
	    return "Release 1.0 Beta 1";
	else if (maj == 2)
	    return "Release 1.0 Beta 2";
	else if (maj == 3)
	    return "Release 1.0 Beta 4";
	else if (maj == 4)
	    return "Release 1.0 GA";
	else if (maj == 5)
	    return "Release 1.2 GA";
	else if (maj == 6)
	    return "Release 2.0 GA";
	else {
	    return "Unknown version (" + maj + "." + min + ")";
	}
    }
    
    /**
     * Rejects entries that are not live, then returns the current data-file offset, which changes
     * on the object's first write in each transaction.
     */
    public int getStorageOffset(int oid) {
	checkLive(oid);
	return OTFile.getOTEDataFileOffset(oid);
    }
    
    
    
    
    /* ----------------- Routines for reading and writing File headers ----------------- */
    
    private void readOTFileHeader(String filename) throws IOException {
	// Locking the shared file keeps the seek and the field reads together when several wrappers
	// share it.
	synchronized (OTFile.getSCRAF()) {
	    try {
		OTFile.seek(0);
		// verify tc bytes
		{
		    // A short read or any differing byte means this is not a table file.
		    byte[] buf = new byte[OT_VERIFIER_BYTES.length];
		    int amtRead = OTFile.read(buf);
		    
		    if ((amtRead != OT_VERIFIER_BYTES.length) || (!compareBytes(buf, OT_VERIFIER_BYTES))) {
			throw new DatabaseException("The file "+filename+" is not a valid object table file");
		    }
		}
		
		// Fields are read in the order writeOTFileHeader writes them.
		majorVersion           = OTFile.readShort();
		minorVersion           = OTFile.readShort();
		databaseID             = OTFile.readInt();
		commitState            = OTFile.readByte();
		proOrPSE               = OTFile.readByte();
		lastTransactionCommitted = OTFile.readInt();	// also in datafile
		
		// Publishing the number in the shared file lets begin detect, for other openers in this
		// process, that a newer commit exists.
		OTFile.getSCRAF().setLastTransactionCommitted(lastTransactionCommitted);
		
		objectTableLength      = OTFile.readInt();
		dataFileSize           = OTFile.readInt();
		
		cleanupState           = OTFile.readInt();
		cleanupPointer         = OTFile.readInt();
		
		databaseHeaderOID      = OTFile.readInt();
		
		nDeadOTEs              = OTFile.readInt();
		OTEFreeList            = OTFile.readInt();
		
		// The version check comes after every field is read, and only the major version is
		// compared, so a different minor version still opens.
		if (majorVersion !=    CURRENT_MAJOR_VERSION)
		    throw new DatabaseException("The version of database "+filename+" is " +
						versionString(majorVersion, minorVersion) +
						".  Expected version " +
						versionString(CURRENT_MAJOR_VERSION, CURRENT_MINOR_VERSION));
	    } catch (EOFException e) {
		// A header cut short by end of file is reported as an invalid file rather than a raw EOF.
		throw new DatabaseException("The file "+filename+" is not a valid object table file");
	    }
	}
    }
    
    /**
     * Throws when the on-disk commit state, variant or last transaction number differs from
     * memory, which happens when another process wrote the header since it was read. The verifier
     * is skipped with readUTF, and the version and ID fields are read and discarded.
     */
    private void checkOTFileHeader() throws IOException {
	synchronized (OTFile.getSCRAF()) {
	    OTFile.seek(0);
	    OTFile.readUTF();
	    OTFile.readShort();
	    OTFile.readShort();
	    OTFile.readInt();
	    byte  cs = OTFile.readByte();
	    byte pSE = OTFile.readByte();
	    int lTC = OTFile.readInt();
	    if (cs != commitState || lTC != lastTransactionCommitted ||
		pSE != proOrPSE) {
		throw new DatabaseException("The database has been modified by another process.");
	    }
	}
    }
    
    /**
     * Serializes every header field into the shared buffer and writes it at offset 0 in one call.
     * The header is 60 bytes, 18 of verifier and 42 of fields; with pad, 452 zero bytes fill the
     * 512-byte sector that precedes the entries, as createDatabase needs. CURRENT_MAJOR_VERSION is
     * stored whatever majorVersion holds.
     */
    protected void writeOTFileHeader(boolean pad) throws IOException {
	buffer.reset();
	
	buffer.write(OT_VERIFIER_BYTES);
	
	buffer.writeShort(CURRENT_MAJOR_VERSION);
	buffer.writeShort(minorVersion);
	buffer.writeInt(databaseID);
	
	buffer.writeByte(commitState);
	buffer.writeByte(proOrPSE);
	
	buffer.writeInt(lastTransactionCommitted);
	// Keeps the shared file's number in step with what goes to disk.
	OTFile.getSCRAF().setLastTransactionCommitted(lastTransactionCommitted);
	
	buffer.writeInt(objectTableLength);
	buffer.writeInt(dataFileSize);
	
	buffer.writeInt(cleanupState);
	buffer.writeInt(cleanupPointer);
	
	buffer.writeInt(databaseHeaderOID);
	
	buffer.writeInt(nDeadOTEs);
	buffer.writeInt(OTEFreeList);
	
	if (pad) {        // need to pad
	    for (long b = SECTOR_SIZE - buffer.size(); b > 0; b--)
		buffer.writeByte(0);
	}
	
	OTFile.seek(0);
	write(OTFile, buffer.getBytes(), 0, buffer.size());
	// Flushes through the cache and syncs when useFsync; the commit's final header write relies on
	// this.
	OTFile.forceOutput();
    }
    
    
    // returns true if the datafile header is out of phase with the commitState
    
    private boolean readDataFileHeader(String filename) throws IOException {
	// Also checks the verifier and that the data file carries this database's ID, so files of
	// different databases are never combined.
	synchronized (dataFile.getSCRAF()) {
	    try {
		dataFile.seek(0);
		try {
		    // verify tc bytes
		    byte buf[] = new byte[DATA_VERIFIER_BYTES.length];
		    int amtRead = read(dataFile, buf);
		    if ((amtRead != DATA_VERIFIER_BYTES.length) || (!compareBytes(buf, DATA_VERIFIER_BYTES))) {
			throw new DatabaseException("The file "+filename+" is not a valid data file.");
		    }
		    
		} catch (UTFDataFormatException e) {
		    // report files that start with the ObjectStore magic cookie separately
		    String magicCookie = "OdIoBjEcTsToRe";
		    // Rereads the start of the file to compare it with a fixed cookie, only to pick the
		    // error message; both branches throw.
		    byte[] b = new byte[magicCookie.length()];
		    dataFile.seek(0);
		    dataFile.read(b, 0, b.length);
		    if (new String(b).equals(magicCookie))
			throw new DatabaseException("\nThe file\n   "+filename+
						    "\nappears to be an ObjectStore database which can not be\n" +
						    "opened with ObjectStore PSE.");
		    else
			throw new DatabaseException("The file "+filename+" is not a valid data file.");
		}
		
		// The ID must equal the one just read from the table header, so readOTFileHeader has to
		// run first.
		if (readInt(dataFile) != databaseID)
		    throw new DatabaseException("Object header file and datafile do not go together.");
		
		// Equal numbers mean the last commit finished. A data number exactly one higher (table 41,
		// data 42) means a commit stopped between its two header writes, and anything else (data
		// 43, or 40) throws.
		int dfLastTransactionCommitted = readInt(dataFile);
		if (dfLastTransactionCommitted == lastTransactionCommitted)
		    return false;
		else if (dfLastTransactionCommitted - 1 != lastTransactionCommitted) {
		    throw new DatabaseException("Incompatible last transaction numbers.\n" +
						"Read from file: " + dfLastTransactionCommitted + "\n" +
						"lastTransactionCommitted: " + lastTransactionCommitted);
		}

		return true;		
	    } catch (EOFException e) {
		throw new DatabaseException("The file "+filename+" is not a valid data file");
	    }
	}
    }
    
    // Data file header: verifier bytes, databaseID, lastTransactionCommitted
    
    protected void writeDataFileHeader(boolean pad) throws IOException {
	// The header is 26 bytes: 18 of verifier, the ID and the transaction number; with pad, 102
	// zeros fill it to DATA_HEADER_SIZE.
	buffer.reset();
	
	buffer.write(DATA_VERIFIER_BYTES);
	
	buffer.writeInt(databaseID);
	buffer.writeInt(lastTransactionCommitted);
	
	if (pad) {        // need to pad
	    for (long b = DATA_HEADER_SIZE - buffer.size(); b > 0; b--)
		buffer.writeByte(0);
	}
	
	dataFile.seek(0);
	
	write(dataFile, buffer.getBytes(), 0, buffer.size());
	// Flushing here makes the data header reach the file before commit moves on to the freemap and
	// table.
	dataFile.forceOutput();
    }
    
    
    
    /* ----------------- General OT routines ----------------- */
    
    
    void noteModified(int oid) {
	// The sector index counts from the first entry, not the file start: OID 70 is in sector 70 /
	// 32 = 2. The count rises only the first time a sector is set, so repeated changes in one
	// sector add nothing.
	int sectorNumber = oid / OTES_PER_SECTOR;
	if (!modifiedSectors.get(sectorNumber)) {
	    modifiedSectors.set(sectorNumber);
	    nModifiedSectors++;
	}
    }
    
    // for testing
    private void dumpOTEFreeList() {
	// Walks the chain through each entry's data-file offset field until -1.
	System.out.print("FreeList: ");
	for (int i = OTEFreeList; i != -1; i = OTFile.getOTEDataFileOffset(i))
	    System.out.print(i + " ");
	System.out.println("");
    }
    
    private boolean isMemberFreeList(int oid) {
	// Walks the whole chain; pushOTE calls it only when debugVerboseGC is set.
	for (int i = OTEFreeList; i != -1; i = OTFile.getOTEDataFileOffset(i))
	    if (i == oid) return true;
	return false;
    }
    
    // the free list is linked through the data file offset field
    
    private void pushOTE(int oid) {
	if (debugVerboseGC)
	    if (isMemberFreeList(oid))
		throw new FatalInternalException("push: already on freelist " + oid);
	// Only UNUSED entries may be linked, so callers set the type before pushing.
	if (OTFile.getOTEType(oid) != OT_UNUSED)
	    throw new FatalInternalException("push: not unused. " + OTFile.getOTEType(oid));
	// The offset field becomes the link, so its old value is saved in the previous-offset field
	// first.
	OTFile.setOTEPreviousDataFileOffset(oid, OTFile.getOTEDataFileOffset(oid));
	OTFile.setOTEDataFileOffset(oid, OTEFreeList);
	OTEFreeList = oid;
    }
    
    private int popOTE() {
	// Callers pop only when OTEFreeList is not -1, as createObject checks.
	int oid = OTEFreeList;
	if (OTFile.getOTEType(oid) != OT_UNUSED)
	    throw new FatalInternalException("pop: not unused. " + OTFile.getOTEType(oid) + " " + oid);
	// Advances the head to the next link and also stores that link in the previous-offset field;
	// createObject then overwrites both fields.
	OTFile.setOTEPreviousDataFileOffset(oid, OTEFreeList = OTFile.getOTEDataFileOffset(oid));
	return oid;
    }
    
    private void deferredFree(int location, int size) {
	deferredFreeList.addEntry(location, size);
    }
    
    private void doDeferredFrees() {
	// Returns each extent released during the transaction to the freemap; commit runs this only
	// after the data header is written. nextSize must be read before nextOffset, which advances
	// the enumeration.
	SparseIntVector.SparseIntVectorEnumeration enumeration = deferredFreeList.elements();
	while (enumeration.hasMoreElements()) {
	    int size = enumeration.nextSize();
	    int location = enumeration.nextOffset();
	    freemap.free(location, size);
	}
	// Empties the list so the next transaction starts with none.
	deferredFreeList.reset();
    }
    
    
     
    /* ----------------- Create/delete/read/write object routines ----------------- */
    
    
    int createObject(int pType, int len, int proximity) throws IOException {
	int oid;

	// A transaction's first change rechecks that no other process changed the header, then writes
	// NEEDS_RECOVERY before any entry or data is touched, so a crash from here on is detected at
	// open. writeObject, deleteObject, needRecovery and objectGCSweep repeat this step.
	if (commitState == CS_QUIESCENT) {
	    PrivilegeManager.enablePrivilege("UniversalFileAccess");
	    checkOTFileHeader();
	    commitState = CS_NEEDS_RECOVERY;
	    writeOTFileHeader(false);
	}

	countCreateObject++;

	// With no free entry the table grows by one: for 10 entries the new OID is 10 and the entry
	// area is resized to 11 * 16 = 176 bytes.
	if (OTEFreeList == -1) {
	    oid = newObjectTableLength++;
	    int newOTFileLength = (newObjectTableLength << 4);
	    OTFile.resize(newOTFileLength);
	} else
	    oid = popOTE();
	
	// Stored sizes include the 4-byte type code, so a 100-byte object records 104; the limit is
	// the largest 24-bit value.
	len += OBJECT_HEADER_SIZE;
	if (len > 16777215)
	    throw new ObjectException("The maximum object size is " + 16777215 + " bytes.");
	OTFile.setOTEType(oid, OT_LIVE_OBJECT);
	OTFile.setOTESize(oid, len);
	int location = freemap.alloc(len, proximity);
	OTFile.setOTEDataFileOffset(oid, location);
	// Stamping the next transaction number marks the entry as this transaction's, and a previous
	// offset of 0 tells undoOTChanges the object did not exist before, so abort returns the entry
	// to UNUSED.
	OTFile.setOTETransactionNumber(oid, lastTransactionCommitted + 1);
	OTFile.setOTEPreviousDataFileOffset(oid, 0);
	
	// Only the type code is written here; the bytes follow through writeObject, which reuses this
	// location because the stamp already matches.
	dataFile.seek(location);
	writeInt(dataFile, pType);
	
	return oid;
    }
    
    void deleteObject(int oid, boolean updateNDeadOTEs) throws IOException {
	// With updateNDeadOTEs false, the caller (the full GC sweep) has already set the type, so
	// there is no liveness check, no DEAD type and no count change.
	if (updateNDeadOTEs) checkLive(oid);
	countDeleteObject++;

	if (commitState == CS_QUIESCENT) {
	    PrivilegeManager.enablePrivilege("UniversalFileAccess");
	    checkOTFileHeader();
	    commitState = CS_NEEDS_RECOVERY;
	    writeOTFileHeader(false);
	}
	
	// The extent is queued rather than freed so the committed copy stays readable until commit;
	// abort discards the queue.
	int location = OTFile.getOTEDataFileOffset(oid);
	int size = OTFile.getOTESize(oid);
	deferredFreeList.addEntry(location, size);
	if (updateNDeadOTEs)
	    OTFile.setOTEType(oid, OT_DEAD_OBJECT);
	
	OTFile.setOTESwept(oid, 0);
	
	// if the entry belongs to this transaction, its previous data file offset
	// stays: 0 if the object was created in this transaction, else the
	// committed location that its first write in this transaction kept.
	
	if (OTFile.getOTETransactionNumber(oid) != lastTransactionCommitted + 1)
	    OTFile.setOTEPreviousDataFileOffset(oid, location);
	
	OTFile.setOTETransactionNumber(oid, lastTransactionCommitted + 1);

	// While a cycle is marking, or sweeping but has not reached this entry, the newly dead entry
	// is marked seen. Online marking skips live entries, so objects already scanned may still
	// reference it. This keeps the sweep from making the OID reusable.
	if (cleanupState == CL_MARKING || (cleanupState == CL_SWEEPING && oid >= cleanupPointer))
	    OTFile.setOTEReferenceSeen(oid, 1);
	
	// nDeadOTEs counts only entries turned DEAD here; the full GC sweep adjusts it itself.
	if (updateNDeadOTEs)
	    nDeadOTEs++;
    }
    
    int getArrayElementCount(int oid, int pType) {
	// Divides the stored data size by one element's size: a 44-byte entry with 8-byte elements
	// gives (44 - 4) / 8 = 5.
	int size = schemaManager.linearRepSize(pType, 1);
	return (OTFile.getOTESize(oid) - OBJECT_HEADER_SIZE)/size;
    }
    
    int readObject(int oid, byte[] data, int len) throws IOException {
	checkLive(oid);
	countReadObject++;

	PrivilegeManager.enablePrivilege("UniversalFileAccess");
	
	// The caller's length must equal the stored data size exactly.
	assert_(OTFile.getOTESize(oid) == OBJECT_HEADER_SIZE + len);
	
	// Locking the shared file makes the seek and both reads one unit against other wrappers of the
	// same file.
	synchronized (dataFile.getSCRAF()) {
	    dataFile.seek(OTFile.getOTEDataFileOffset(oid));
    
	    // The type code stored before the data is returned; the data lands in the caller's buffer.
	    int pType = readInt(dataFile);
	    readFullyAndChargeForIO(dataFile, data, 0, len);
	    return pType;
	}
    }
    
    /**
     * DEAD always raises ObjectNotFoundException. UNUSED or an unknown type raises a fatal
     * internal error when fatal is true, and otherwise the same ObjectNotFoundException; the
     * one-argument form is fatal.
     */
    void checkLive(int oid, boolean fatal) {
	switch(OTFile.getOTEType(oid)) {
	case OT_LIVE_OBJECT: break;
	case OT_DEAD_OBJECT: throw new ObjectNotFoundException("Attempt to access a destroyed persistent object.");
	default:
	    if (fatal)
		throw new FatalInternalException("An assertion was violated");
	    else
		throw new ObjectNotFoundException("Attempt to access a destroyed persistent object.");
	}
    }
    
    void checkLive(int oid) { checkLive(oid, true); }
    
    void writeObject(int oid, int pType, byte[] data, int len, int proximity) throws IOException {
	if (commitState == CS_QUIESCENT) {
	    PrivilegeManager.enablePrivilege("UniversalFileAccess");
	    checkOTFileHeader();
	    commitState = CS_NEEDS_RECOVERY;
	    writeOTFileHeader(false);
	}

	// Only live objects can be written, and the new data must match the stored size.
	assert_(OTFile.getOTEType(oid) == OT_LIVE_OBJECT);
	assert_(OTFile.getOTESize(oid) == OBJECT_HEADER_SIZE + len);
	
	countWriteObject++;                                // for debugging tests
	
	// if the transaction number of this object is the current one then the
	// uncommitted version is in the same location as the committed version.
	// write the current version.  Otherwise, allocate a new location for the
	// uncommitted version and place the current location on the deferred free
	// list.
		
	int location;
	
	// With lastTransactionCommitted 7, an entry stamped 8 was already moved this transaction and
	// is overwritten in place. One stamped 7 or lower gets a new extent, keeps its old offset as
	// previous, and queues the old extent for freeing at commit.
	if (OTFile.getOTETransactionNumber(oid) == lastTransactionCommitted + 1) {
	    location = OTFile.getOTEDataFileOffset(oid);
	} else {
	    int oldLocation = OTFile.getOTEDataFileOffset(oid);
	    int size = OBJECT_HEADER_SIZE + len;
	    deferredFreeList.addEntry(oldLocation, size);
	    location = freemap.alloc(size, proximity);
	    OTFile.setOTEPreviousDataFileOffset(oid, oldLocation);
	    OTFile.setOTEDataFileOffset(oid, location);
	    OTFile.setOTETransactionNumber(oid, lastTransactionCommitted + 1);
	}
	
	// Mark the object being overwritten if we are in the middle of an
	// online GC mark phase
	
	if (cleanupState == CL_MARKING && oid < cleanupPointer)
	    markObject(data, pType, len, true, 0);
	
	// The privilege is enabled here as well because the block above runs only on a transaction's
	// first change.
	PrivilegeManager.enablePrivilege("UniversalFileAccess");
	dataFile.seek(location);
	writeInt(dataFile, pType);
	write(dataFile, data, 0, len);
    }
    
    /**
     * The same switch to NEEDS_RECOVERY that the mutators perform inline, as one private call.
     */
    private void needRecovery() throws IOException {
	if (commitState == CS_QUIESCENT) {
	    PrivilegeManager.enablePrivilege("UniversalFileAccess");
	    checkOTFileHeader();
	    commitState = CS_NEEDS_RECOVERY;
	    writeOTFileHeader(false);
	}
	
    }
    
    
    
    /* ----------------- Storage/Freemap Support ----------------- */

    void commit() throws IOException {
	// Completes the commit, then releases the lock taken in begin and resets the per-transaction
	// GC rewind point and I/O charge.
	commitInternal();
	// release the lock taken at begin
	if (OTFile != null) {
	    OTFile.unlock();
	}
	savedCleanupPointer = -1;
	IOCost = 0;
    }
    
    void commitInternal() throws IOException {
	if (OTFile == null)
	    return;            // is closed
	PrivilegeManager.enablePrivilege("UniversalFileAccess");
	// Refuses to commit if another process rewrote the header since it was read.
	checkOTFileHeader();
	
	// With debugForceGC set, a transaction that changed nothing is made dirty so the GC step below
	// still runs.
	if (debugForceGC >= 0 && commitState == CS_QUIESCENT) {
	    PrivilegeManager.enablePrivilege("UniversalFileAccess");
	    checkOTFileHeader();
	    commitState = CS_NEEDS_RECOVERY;
	    writeOTFileHeader(false);
	}
	
	// if no changes, then just return
	if (commitState == CS_QUIESCENT) return;
	
	// Each commit advances the OTGC by at most one bounded step: start marking once dead entries
	// reach minDead, continue marking, or continue sweeping.
	switch (cleanupState) {
	case CL_QUIESCENT:
	    if (!gcDisabled) {
		// The trigger is a tenth of the table with a floor of 10: 500 entries need 50 dead, 40
		// entries need 10.
		int minDead = Math.max(newObjectTableLength/10, 10);
		if (debugForceGC >= 0)
		    minDead = debugForceGC;
		if (nDeadOTEs >= minDead) {
		    debugStartGC++;
		    cleanupState = CL_MARKING;
		    if (debugVerboseGC) System.err.println("Begin OTGC mark phase");
		    cleanupPointer = 0;
		    otgcMark();
		} else {
		    if (debugVerboseGC) System.err.println("OTGC declined.  nDeadOTEs: " +
							   nDeadOTEs +
							   ". minDead: " +
							   minDead +
							   ". OT length: " +
							   newObjectTableLength +
							   ".");
		}
	    }
	    break;
	case CL_MARKING:
	    otgcMark();
	    break;
	case CL_SWEEPING:
	    otgcSweep();
	    break;
	default:
	}
	
	// Now write the data file header.
	
	try {
	    // Writing the incremented number to the data header first leaves it one ahead of the table
	    // header until the final write, the state readDataFileHeader reports as out of phase.
	    lastTransactionCommitted++;
	    dataFileSize = freemap.getSize();
	    writeDataFileHeader(false);
	} catch (IOException ee) {
	    throw new FatalInternalException("IOException writing data file header: " + ee);
	}
	
	// actually do the deferred deallocations
	doDeferredFrees();
	
	// The freemap header and its index are written after the deferred frees so they include the
	// freed space.
	freemap.writeHeader(false);
	
	freemap.begin();
	
	commitWritingOT = true;            // rollback requires an abort
	
	// From here the new table length and the dirty entries go to disk; commitWritingOT tells abort
	// that the data header must be rolled back if this flush fails.
	objectTableLength = newObjectTableLength;
	modifiedSectors.xor(modifiedSectors);        // clear
	nModifiedSectors = 0;
	OTFile.forceOutput();
	
	commitWritingOT = false;
	
	// force the freemap file before writing the header
	freemap.forceOutput();
	
	try {
	    // this is the write that completes the commit
	    commitState = CS_QUIESCENT;
	    // The version is normalized here; the header write that follows completes the commit, and
	    // a failure there is fatal because the headers are then out of phase.
	    majorVersion = CURRENT_MAJOR_VERSION;
	    writeOTFileHeader(false);
	} catch (IOException ee) {
	    throw new FatalInternalException("IOException writing object file header: " + ee);
	}
    }
    
    
    // locks the database and resynchronizes if another user has committed since
    
    void begin(int mode) {
	if (OTFile != null) {
	    // Modes UPDATE and 4 take the write lock, modes 5 and 4 the read lock; any other mode
	    // calls lock with both false.
	    boolean writeLock = (mode == ObjectStoreConstants.UPDATE) || (mode == 4);
	    boolean readLock = (mode == 5) || (mode == 4);
	    OTFile.lock(writeLock, readLock);
	    
	    // if the last transaction committed number reported by the SCRAF
	    // matches this object's then this OT is current.
	    
	    if (lastTransactionCommitted != OTFile.getSCRAF().getLastTransactionCommitted()) {
		
		// Another opener of the same files in this process committed since this table last read
		// the header, so freemap, cached entry and header are reread and uncommitted state is
		// dropped.
		try {
		    freemap.resync();
		    
		    // toss cache since OT has changed
		    OTFile.invalidateOTECache();
		    
		    // reread OT header
		    readOTFileHeader(OTFilePathname);
		    
		    // toss uncommitted data structures
		    deferredFreeList.reset();
		    newObjectTableLength = objectTableLength;
		} catch (IOException ee) {
		    throw new FatalInternalException("IOException " + ee + " during transaction begin");
		}
		
	    }
	}
    }
    
    void getCounters(Properties props, boolean resetCounters) {
	// Publishes the four operation counts, then each file's cache counters, resetting all of them
	// when resetCounters is set.
	props.put("COM.zenvenix.imp.pro.ObjectTable.countWriteObject",
		  Integer.toString(countWriteObject));
	props.put("COM.zenvenix.imp.pro.ObjectTable.countReadObject",
		  Integer.toString(countReadObject));
	props.put("COM.zenvenix.imp.pro.ObjectTable.countDeleteObject",
		  Integer.toString(countDeleteObject));
	props.put("COM.zenvenix.imp.pro.ObjectTable.countCreateObject",
		  Integer.toString(countCreateObject));
	if (resetCounters) {
	    countWriteObject = countReadObject = countDeleteObject = countCreateObject = 0;
	}
	
	dataFile.getCounters(props, resetCounters);
	OTFile.getCounters(props, resetCounters);
	freemap.getCounters(props, resetCounters);
    }
    
    
    /**
     * Closes and reopens the database from saveDFP and saveOFW, dropping any uncommitted state; an
     * I/O failure is fatal.
     */
    void resync() {
	try {
	    closeDatabase();
	    
	    openDatabase(saveDFP, saveOFW, false);
	    
	} catch (IOException ee) {
	    throw new FatalInternalException("IOException while resync: " + ee);
	}
    }
    
    // reverts all OT entries changed in the current transaction and rebuilds
    // the dead count and the free list
    
    protected void undoOTChanges(boolean modFreemap) {
	// The dead count and free list are rebuilt during the scan, so they match the reverted types.
	nDeadOTEs = 0;
	OTEFreeList = -1;
	for (int i = 0; i < objectTableLength; i++) {
	    // Only entries stamped by this transaction are reverted, and the loop stops at the
	    // committed length, so entries appended in this transaction are not visited.
	    if (OTFile.getOTETransactionNumber(i) == lastTransactionCommitted + 1) {
		OTFile.setOTETransactionNumber(i, lastTransactionCommitted);
		switch (OTFile.getOTEType(i)) {
		// For a LIVE entry, a previous offset of 0 means it was created in this transaction, so it
		// becomes UNUSED; otherwise it returns to the committed location it had before its first
		// write.
		case OT_LIVE_OBJECT:
		    // return storage to the free list
		    if (modFreemap)
			freemap.free(OTFile.getOTEDataFileOffset(i), OTFile.getOTESize(i));
		    // revert it to the previous location
		    int off = OTFile.getOTEPreviousDataFileOffset(i);
		    if (off == 0) {        // Originally nonexistant
			OTFile.setOTEType(i, OT_UNUSED);
		    } else
			OTFile.setOTEDataFileOffset(i, off);                	
		    break;
		// For a DEAD entry with the swept flag set, the entry was dead before an OTGC sweep
		// stamped it, so it stays DEAD. Otherwise it was deleted in this transaction and returns
		// to LIVE at its previous offset, or to UNUSED if created in it.
		case OT_DEAD_OBJECT:
		    if (OTFile.getOTESwept(i) == 1) {
			OTFile.setOTESwept(i, 0);
		    } else {
			int loc = OTFile.getOTEPreviousDataFileOffset(i);
			if (loc == 0) { // Originally nonexistant
			    OTFile.setOTEType(i, OT_UNUSED);
			} else {
			    OTFile.setOTEType(i, OT_LIVE_OBJECT);
			    OTFile.setOTEDataFileOffset(i, loc);
			}
		    }
		    break;
		// UNUSED entries stamped this transaction were freed by a sweep: with the swept flag set
		// the entry returns to LIVE, otherwise to DEAD.
		case OT_UNUSED:
		    if (OTFile.getOTESwept(i) == 1) {
			OTFile.setOTEType(i, OT_LIVE_OBJECT);
			OTFile.setOTESwept(i, 0);
		    } else {
			OTFile.setOTEType(i, OT_DEAD_OBJECT);
		    }
		    break;
		}
	    }                
	    // Runs for every committed entry, reverted or not.
	    switch (OTFile.getOTEType(i)) {
	    case OT_DEAD_OBJECT:
		nDeadOTEs++;
		break;
	    case OT_UNUSED:
		pushOTE(i);
		break;
	    }
	}
    }
    
    /**
     * Drops the deferred frees and table growth of the current transaction, as abort also does.
     */
    private void resetMiscState() {
	deferredFreeList.reset();
	newObjectTableLength = objectTableLength;        
    }
    
    // rolls back the changes of the current transaction
    
    void abort() throws IOException {
	// Only a dirtied transaction has changes on disk to undo; in every case the in-memory
	// transaction state is cleared and the lock released.
	if (commitState == CS_NEEDS_RECOVERY) {
	    PrivilegeManager.enablePrivilege("UniversalFileAccess");
	    undoOTChanges(true);
	    
	    // if the commit was interrupted while writing the OT, the data file
	    // header has to be rolled back as well
	    
	    if (commitWritingOT) {
		// A failed commit had already advanced lastTransactionCommitted and written it to the data
		// header, so both are rolled back to put the headers in phase again.
		nModifiedSectors = 0;
		OTFile.forceOutput();
		lastTransactionCommitted--;
		writeDataFileHeader(false);
		commitWritingOT = false;
	    }
	    
	    // The freemap is rebuilt from the reverted entries instead of relying on the individual
	    // frees.
	    rebuildAllocationTable();
	    freemap.writeHeader(false);
	    freemap.forceOutput();
	    
	    freemap.begin();
	    // Rewinds the OTGC to where this transaction's step began, since that step's entry changes
	    // were just reverted.
	    if (savedCleanupPointer != -1) {
		cleanupPointer = savedCleanupPointer;
		savedCleanupPointer = -1;
	    }
	    
	    freemap.abort();
	    freemap.writeHeader(false);
	    // Writing QUIESCENT last marks the rollback complete on disk.
	    commitState = CS_QUIESCENT;
	    writeOTFileHeader(false);
	}
	modifiedSectors.xor(modifiedSectors);        // clear
	nModifiedSectors = 0;
	deferredFreeList.reset();
	
	newObjectTableLength = objectTableLength;
	IOCost = 0;
	
	// release locks after undoing changes
	if (OTFile != null) 
	    OTFile.unlock();
    }
    
    /**
     * Swaps a case-insensitive .odb suffix for the given one: db/x.odb with .odt gives db/x.odt.
     * Names shorter than four characters or with another suffix are rejected.
     */
    private String getAuxFilePathname(String sfextension) {
	// Check that the given pathname ends in the requisite extension.
        int length = dataFilePathname.length()-4;
	
	if (length < 0 || !dataFilePathname.substring(length).equalsIgnoreCase(".odb"))
	    throw new DatabaseException("Database pathnames require a .odb extension.");
        
        return dataFilePathname.substring(0,length) + sfextension;
    }
    
    boolean openForUpgrade() {
	return upgradeInProgress;
    }
    
    void upgradeComplete() {
	upgradeInProgress = false;
    }
    
    void openDatabase(String dataFilePathname, boolean writable,
		      boolean okToUpgrade) throws IOException {
	// The path and mode are saved before any checks so resync can reopen with them.
	this.saveDFP = dataFilePathname;
	this.saveOFW = writable;
	boolean okComplete = false;
	
	// Upgrading is refused outright, so upgradeInProgress is never set true here.
	if (okToUpgrade) 
	    throw new FatalInternalException("Database upgrade is not implemented in this version of PSE.");
	
	if (OTFile != null) 
	    throw new DatabaseException("Opening multiple databases in one session\nis not supported in ObjectStore PSE for Java.");
	
	PrivilegeManager.enablePrivilege("UniversalFileAccess");
	
	// check for correct pathname (.odb extension)
	// and create file names
	this.dataFilePathname = dataFilePathname;
	this.OTFilePathname = getAuxFilePathname(".odt");
	this.freemapPathname = getAuxFilePathname(".odf");
	
	File OTFileFile =           new File(OTFilePathname);
	File dataFileFile =         new File(dataFilePathname);
	File freemapFile =          new File(freemapPathname);
	
	// neither the object table nor the data file exists
	if (!OTFileFile.exists() && !dataFileFile.exists()) 
	    throw new DatabaseNotFoundException("The database named \"" + dataFilePathname + "\" was not found.");
	
	// cant be missing object table or data file either
	if (!OTFileFile.exists() && dataFileFile.exists()) {        // file is missing
	    // The data file is opened only to validate its header: an invalid file is reported as
	    // such, and a valid one as a broken database. The finally block closes it either way.
	    try {
		try {
		    String rwMode = writable ? "rw" : "r";
		    dataFile = new CachedRandomAccessFile(dataFilePathname, rwMode, dataFileFile, false);
		} catch (IOException e) {
		    throwOpenException(e, writable);
		}
		readDataFileHeader(dataFilePathname);
		throw new DatabaseException("Database " + dataFilePathname + " is broken because file " + OTFileFile + " is missing but file " + dataFileFile + " exists.");
	    } finally {
		if (dataFile != null)
		    dataFile.close();
		dataFile = null;
	    }
        }
        
	if (OTFileFile.exists() && !dataFileFile.exists()) {        // datafile is missing
	    throw new DatabaseException("Database " + dataFilePathname + " is broken because file " + OTFileFile + " exists but file " + dataFileFile + " is missing.");
        }
        
        try {
	    String rwMode = writable ? "rw" : "r";
	    try {
		// If any of the three opens fails, throwOpenException throws, naming the likely cause.
		OTFile =            new CachedObjectTable(OTFilePathname,     rwMode, OTFileFile,       useDatabaseLocking);
		dataFile =                  new CachedRandomAccessFile(dataFilePathname, rwMode, dataFileFile,     false);
		freemap =           new CachedFreemap(freemapPathname, rwMode, freemapFile);
	    } catch (IOException e) {
		throwOpenException(e, writable);
	    }
	    
	    upgradeInProgress = false;
	    
	    // The table file is locked for the header reads and recovery and unlocked in the finally
	    // block; transactions take their own lock in begin.
	    OTFile.lock(writable, false);
	    
	    readOTFileHeader(OTFilePathname);
	    // Must follow readOTFileHeader, which supplies the ID and transaction number it is checked
	    // against.
	    boolean dataFileVersionOutOfPhase = readDataFileHeader(dataFilePathname);
	    
	    // readHeader returns true if the freemap has to be rebuilt
	    boolean needsInit = freemap.readHeader(freemapPathname);

	    // A data header one ahead while the table header says QUIESCENT cannot come from an
	    // interrupted commit, which leaves NEEDS_RECOVERY on disk.
	    if (dataFileVersionOutOfPhase && commitState == CS_QUIESCENT) throw new DatabaseException("File headers are out of phase");
	    
	    // record use of pro product
	    boolean proPackage = Session.assureCurrent().product == 2;
	    
	    // Grows the table buffer to fit the committed entries and clears the modified-sector set.
	    OTFile.initialize();
	    
	    // Recovery is needed when a transaction was interrupted, or when the freemap is truncated
	    // or belongs to another database; in this class recoverDatabase always throws.
	    if (commitState == CS_NEEDS_RECOVERY || needsInit) {
		recoverDatabase(writable, dataFileVersionOutOfPhase, needsInit, OTFileFile, dataFileFile, freemapFile);
	    } else if (proPackage && proOrPSE == PP_PSE && writable) {
		proOrPSE = PP_PRO;
		writeOTFileHeader(false);
	    }
	    
	    freemap.begin();
	    
	    // regular initialization follows
	    deferredFreeList.reset();
	    
	    // The first transaction starts with no appended entries.
	    newObjectTableLength = objectTableLength;        
	    
	    okComplete = true;
	} finally {
	    if (OTFile != null) {
		OTFile.unlock();
	    }
	    if (!okComplete) {
		// Any failure after the files opened closes all three, leaving OTFile null.
		closeDatabase();
	    }
	}
    }
    
    /**
     * Rebuilds free space from the table alone: everything below dataFileSize is freed, then the
     * data header and each LIVE entry's extent are allocated again. DEAD entries get no space.
     */
    protected void rebuildAllocationTable() {
	freemap.freeAll(dataFileSize);
	
	// reserve the data file header
	freemap.allocAt(0, DATA_HEADER_SIZE);
	
	for (int i = 0; i < objectTableLength; i++) {
	    if (OTFile.getOTEType(i) == OT_LIVE_OBJECT) {
		freemap.allocAt(OTFile.getOTEDataFileOffset(i), OTFile.getOTESize(i));
	    }
	}
    }
    
    /**
     * Always throws here; being public and non-final, it can be overridden by a subclass.
     */
    public void recoverDatabase(boolean writable, boolean dataFileVersionOutOfPhase, boolean needsInit,
				File OTFileFile, File dataFileFile, File freemapFile)
	throws IOException
    {
	throw new DatabaseNeedsRecoveryException(dataFilePathname,
						 "A crash occurred while committing this database and it must be\n" + 
						 "recovered.  You need ObjectStore PSE Pro for Java in order to\n" +
						 "run recovery.  You are currently running ObjectStore PSE for Java.");
    }
    
    
    /**
     * Always throws: unreadable files first, then unwritable ones when writable access was
     * requested, then a generic access violation.
     */
    private void throwOpenException(IOException e, boolean writable) {
	File OTFileFile =           new File(OTFilePathname);
	File dataFileFile =         new File(dataFilePathname);
	
	if (!OTFileFile.canRead() || !dataFileFile.canRead()) 
	    throw new AccessViolationException("Database " + dataFilePathname + " is not readable.");
	
	if (writable && (!OTFileFile.canWrite() || !dataFileFile.canWrite())) 
	    throw new AccessViolationException("Database " + dataFilePathname + " is not writable.");
	
	throw new AccessViolationException("Access violation for " + dataFilePathname);
    }
    
    
    
    
    /* ----------------- Creating the database ----------------- */
    
    void closeDatabase() throws IOException {
	// Closes on behalf of the session bound to the current thread.
	closeDatabase(Session.ofThread(Thread.currentThread()));
    }
    
    /**
     * Each file is closed once and its field and path nulled, so a second call, or one after a
     * failed open, skips what is already closed.
     */
    void closeDatabase(Session session) throws IOException {
	if (OTFile != null) {
	    OTFile.close(session);
	    OTFile = null;
	    OTFilePathname = null;
	}
	
	if (dataFile != null) {
	    dataFile.close(session);
	    dataFile = null;
	    dataFilePathname = null;
	}
	
	if (freemap != null) {
	    freemap.close(session);
	    freemap = null;
	    freemapPathname = null;
	}
    }
    
    /**
     * Creates the three files only when none exists; when all exist it throws
     * DatabaseAlreadyExistsException, and a partial set is reported as a broken database.
     */
    void createDatabase(String dataFilePathname) throws IOException {
	if (OTFile != null)
	    throw new DatabaseException("Creating a database while a database is open is not supported by the Pro version.");
	this.dataFilePathname = dataFilePathname;
	this.OTFilePathname = getAuxFilePathname(".odt");
	this.freemapPathname = getAuxFilePathname(".odf");
	
	PrivilegeManager.enablePrivilege("UniversalFileAccess");
	
	File OTFileFile = new File(OTFilePathname);
	File freemapFile = new File(freemapPathname);
        File dataFileFile = new File(dataFilePathname);
        
        // case 1: all three exist
        
        if (OTFileFile.exists() && dataFileFile.exists() && freemapFile.exists()) 
	    throw new DatabaseAlreadyExistsException(dataFilePathname);
	
        // case 2: none exist, create new database
        
        if (!OTFileFile.exists() && !dataFileFile.exists() && !freemapFile.exists()) {
	    boolean okComplete = false;
            try {
		try {
		    OTFile           = new CachedObjectTable(OTFilePathname, "rw", OTFileFile, useDatabaseLocking);
		    dataFile         = new CachedRandomAccessFile(dataFilePathname, "rw", dataFileFile, false);
		    freemap          = new CachedFreemap(freemapPathname, "rw", freemapFile);
		} catch (IOException e) {
		    throwCreateException(e);
		}
		
		majorVersion = CURRENT_MAJOR_VERSION;
		minorVersion = CURRENT_MINOR_VERSION;
		// A random ID ties the three files together; a mismatch later makes readDataFileHeader
		// throw and freemap.readHeader return true.
		databaseID = new Random().nextInt();
		commitState = CS_QUIESCENT;
		proOrPSE =
		    ((Session.assureCurrent().product == 2)
		     ? PP_PRO : PP_PSE);
		
		lastTransactionCommitted = 0;
		objectTableLength = 0;
		dataFileSize = DATA_HEADER_SIZE;
		
		cleanupState = CL_QUIESCENT;
		cleanupPointer = 0;
		
		databaseHeaderOID = -1;
		
		nDeadOTEs = 0;
		OTEFreeList = -1;
		
		// Reserves the data file header before any object is allocated.
		freemap.allocAt(0, DATA_HEADER_SIZE);
		
		// Headers are written padded: 128 bytes for the data file, 512 for the freemap and table,
		// the table's so entries start at byte 512.
		writeDataFileHeader(true);
		freemap.writeHeader(true);
		
		// The table header, QUIESCENT, goes last.
		writeOTFileHeader(true);
		
		freemap.begin();
		
		// regular initialization follows
		deferredFreeList.reset();
		
		newObjectTableLength = objectTableLength;        
		
		okComplete = true;
	    } finally {
		if (!okComplete) {
		    closeDatabase();
		}
	    }
	    return;
        }
	
        // case 3: some exist, some don't
        
	String message;
	
	message = "Database "+dataFilePathname+" is broken because file "+OTFileFile+" and/or "+
	    freemapFile+" exists but file "+dataFileFile+" is missing.";
	
	// When neither the table nor the freemap exists, the data file is the one present, so the
	// message is switched.
	if (!OTFileFile.exists() && !freemapFile.exists()) {
	    message = "Database "+dataFilePathname+" is broken because file "+OTFileFile+" and/or "+
		freemapFile+" is missing but file "+dataFileFile+" exists.";
	}
        
        throw new DatabaseException(message);
    }
    
    /**
     * Always throws: a missing parent directory first, then an unwritable one, then a generic
     * error carrying the cause. A path with no parent falls back to the root separator.
     */
    private void throwCreateException(IOException e) {
	File dataFileFile = new File(dataFilePathname);
	File pathFile = new File(dataFileFile.getAbsolutePath());
	String parent = pathFile.getParent();
	if (parent == null)
	    parent = File.separator;
	File dirFile = new File(parent);
	
	if (!dirFile.exists())
	    throw new AccessViolationException("Directory " + dirFile + " does not exist.");
	
	if (!dirFile.canWrite())
	    throw new AccessViolationException("Directory " + dirFile + " is not writable.");
	
	throw new AccessViolationException("Access violation for " + dataFilePathname +
					   " Exception was " + e.toString());
    }
    
    String getPathname() {
	return dataFilePathname;
    }
    
    /**
     * The File objects are built before closing because closeDatabase clears the pathnames; the
     * delete results are not checked.
     */
    void destroyDatabase() throws IOException {
	PrivilegeManager.enablePrivilege("UniversalFileAccess");
	File dataFileFile =         new File(dataFilePathname);
	File OTFileFile =           new File(OTFilePathname);
	File freeFileFile =         new File(freemapPathname);
        
	closeDatabase();
        
	dataFileFile.delete();
	OTFileFile.delete();
	freeFileFile.delete();
    }
    
    /**
     * Sums the lengths of all three files, narrowed to int.
     */
    int databaseGetSizeInBytes() {
	PrivilegeManager.enablePrivilege("UniversalFileAccess");
	File dataFileFile =         new File(dataFilePathname);
	File OTFileFile =           new File(OTFilePathname);
	File freeFileFile =         new File(freemapPathname);
	
	long size =
	    dataFileFile.length() +
	    OTFileFile.length() +
	    freeFileFile.length();
	return ((int)size);
    }
    
    int databaseGetHeader() {
	return databaseHeaderOID;
    }
    
    void databaseSetHeader(int oid) {
	databaseHeaderOID = oid;
    }
    
    
    
    /* ----------------- Garbage Collection ----------------- */
    
    Properties GC(Properties properties) {
	// Full collection, run only when imAPro; otherwise it returns null. It marks everything
	// reachable from the database header recursively, rescans objects whose marking was deferred,
	// then frees every unreached entry and returns statistics.
	Session.assureCurrent();
	
	if (!imAPro)
	    return null;
	
	// start clean
	objectGCInit(properties);
	
	// mark the database header, which must live
	OTFile.setOTEReferenceSeen(databaseHeaderOID, 1);
	// Depth 0 starts the recursion at the root; objects past the depth or buffer limits are left
	// for rescan.
	objectGCObject(databaseHeaderOID, 0);
	
	Properties props = new Properties();
	
	// rescan and sweep phases
	
	objectGCRescan(props);
	objectGCSweep(props);
	return props;
    }
    
    /**
     * Clearing both flags on every committed entry must come before marking, since the sweep
     * treats an entry without reference-seen as garbage.
     */
    private void objectGCInit(Properties properties) {
	
	// clear the reference-seen and swept bits of every entry
	
	for (int i = 0; i < objectTableLength; i++) {
	    OTFile.setOTEReferenceSeen(i, 0);
	    OTFile.setOTESwept(i, 0);
	}
	
	gcLowerLimit = Integer.MAX_VALUE;
	gcUpperLimit = 0;
	
	// initialize buffer pool.  Don't recreate if it already exists.
	
	if (theGCBufferPool == null) {
	    // Properties are read only when the pool is created; the defaults are 524288 for the pool
	    // limit and 1000 for the stack depth.
	    int maxTotalSize = defaultPoolLimit;
	    boolean doNotSoftAllocate = false;
	    
	    if (properties != null) {
		maxTotalSize = Integer.parseInt(properties.getProperty("COM.zenvenix.Pool.limit",
								       Integer.toString(maxTotalSize)));
		doNotSoftAllocate = 
		    Boolean.valueOf(properties.getProperty("COM.zenvenix.Pool.disableSoftAllocation",
							   "false")).booleanValue();
		
		maxGCStackDepth =
		    Integer.parseInt(properties.getProperty("COM.zenvenix.MaxGCStackDepth", 
							    Integer.toString(defaultMaxGCStackDepth)));
	    } else {
		maxTotalSize = defaultPoolLimit;
		doNotSoftAllocate = false;
		maxGCStackDepth = defaultMaxGCStackDepth;
	    }
	    
	    theGCBufferPool = new Pool(new GCBufferFactory(),
				       maxTotalSize,
				       doNotSoftAllocate);
	}
	
	// reset the cleanup process
	cleanupState = CL_QUIESCENT;
	// Abandons any incremental OTGC cycle, whose flags were just cleared.
	cleanupPointer = 0;
    }
    
    /**
     * Each pass takes the previous range and resets the limits, so objects deferred again during a
     * pass form the next pass's range. Counts trail by one pass: with passes finding 3, 1 and 0
     * objects, nPasses is 3 and total is 4.
     */
    private void objectGCRescan(Properties properties) {
	// rescan: get all objects marked sweepable and mark them.
	// Loops until no more sweepable objects are found.
	
	int total = 0;
	int count = 0;
	int nPasses = 0;
	
	do {
	    nPasses++;
	    total += count;
	    count = 0;
	    
	    int lowerLimit = gcLowerLimit;
	    int upperLimit = gcUpperLimit;
	    
	    gcLowerLimit = Integer.MAX_VALUE;
	    gcUpperLimit = 0;
	    
	    if (debugVerboseGC) System.err.println("Begin rescan phase (" + lowerLimit + ", " + upperLimit + ")");
	    
	    // The swept flag is cleared before marking so objectGCObject can set it again if the
	    // object is deferred once more.
	    for (int unsweptOID = lowerLimit; unsweptOID <= upperLimit; unsweptOID++) {
		if (OTFile.getOTESwept(unsweptOID) == 1) {
		    if (debugVerboseGC) System.err.println("Rescan found OID " + unsweptOID);
		    count++;
		    OTFile.setOTESwept(unsweptOID, 0);
		    objectGCObject(unsweptOID, 0);
		}
	    }
	} while (count > 0);
	
	properties.put("Rescan Passes", Integer.toString(nPasses));
	properties.put("Rescan Objects", Integer.toString(total));
    }
    
    // frees every live or dead entry that was not reached during marking
    
    private void objectGCSweep(Properties properties) {
	int totalsetSwept = 0;
	int totalswept = 0;
	boolean toBeSwept = false;
	
	for (int unsweptOID = 0; unsweptOID < objectTableLength; unsweptOID++) {
	    int otetype = OTFile.getOTEType(unsweptOID);
	    
	    // Only committed entries are scanned; an entry without reference-seen was not reached from
	    // the header, and pushing it on the free list makes its OID reusable.
	    if ((otetype == OT_LIVE_OBJECT || otetype == OT_DEAD_OBJECT) && OTFile.getOTEReferenceSeen(unsweptOID) == 0) {
		if (debugVerboseGC) System.err.println("OID " + unsweptOID + " (" + OTFile.getOTEType(unsweptOID) + ") is unreferenced.");
		
		OTFile.setOTEType(unsweptOID, OT_UNUSED);
		// Stamping the current transaction makes undoOTChanges revert this entry on abort.
		OTFile.setOTETransactionNumber(unsweptOID, lastTransactionCommitted + 1);
		
		assert_(OTFile.getOTESwept(unsweptOID) == 0);
		
		try {
		    // The first reclaimed entry dirties the transaction, once per sweep.
		    if (!toBeSwept) {
			if (commitState == CS_QUIESCENT) {
			    PrivilegeManager.enablePrivilege("UniversalFileAccess");
			    checkOTFileHeader();
			    commitState = CS_NEEDS_RECOVERY;
			    writeOTFileHeader(false);
			}
			toBeSwept = true;        // do this only once during the GC sweep
		    }
		    
		    // An unreferenced live object also has its storage queued for freeing, with
		    // deleteObject told not to retype it or count it dead; a dead one only leaves the dead
		    // count.
		    if (otetype == OT_LIVE_OBJECT) {
			OTFile.setOTESwept(unsweptOID, 1);                
			totalswept++;
			deleteObject(unsweptOID, false);
		    }
		    else {
			totalsetSwept++;
			nDeadOTEs--;
		    }
		} catch (IOException ee) {
		    throw new FatalInternalException("IOException while performing objectGCSweep: " + ee);
		}
		
		pushOTE(unsweptOID);
	    }
	    
	    // Every entry ends with reference-seen clear, ready for the next online cycle.
	    OTFile.setOTEReferenceSeen(unsweptOID, 0);
	}
	
	// The pool is dropped so the next GC builds a new one with its own limits.
	theGCBufferPool.clear();
	theGCBufferPool = null;
	
	if (debugVerboseGC) {
	    System.err.println("Total of " + totalswept + " unreferenced live objects.");
	    System.err.println("Total of " + totalsetSwept + " unreferenced dead objects.");
	}
	
	properties.put("Unreferenced Objects", Integer.toString(totalswept + totalsetSwept));
	properties.put("COM.zenvenix.gc.reclaimedObjects", Integer.toString(totalswept + totalsetSwept));
	properties.put("Unreferenced Dead Objects", Integer.toString(totalsetSwept));
	properties.put("Unreferenced Live Objects", Integer.toString(totalswept));
    }
    
    // reads an object and marks the objects it references; when the depth or the
    // buffer pool runs out, the object is flagged for the rescan phase instead
    
    private void objectGCObject(int oid, int depth) {
	// Dead objects have no contents to scan; the entry being marked seen is enough.
	if (OTFile.getOTEType(oid) == OT_DEAD_OBJECT)
	    return;
	
	// Past maxGCStackDepth the object is flagged with the swept bit, used here as a rescan marker,
	// and the rescan range is widened to include it.
	if (depth > maxGCStackDepth) {
	    if (debugVerboseGC) System.err.println(tab(depth) + "objectGCObject: hit limit (stack)");
	    OTFile.setOTESwept(oid, 1);
	    adjustRescanLimits(oid);
	    return;
	}
	
	GCBuffer gcBuffer = null;
	try {
	    int len = OTFile.getOTESize(oid) - OBJECT_HEADER_SIZE;
	    // A null buffer means the pool cannot supply len bytes, and the object is deferred to
	    // rescan like a too-deep one; the third argument is true from depth 3 on.
	    gcBuffer = (GCBuffer) theGCBufferPool.get(null, len, depth >= 3);
	    if (gcBuffer == null) {
		if (debugVerboseGC) System.err.println(tab(depth) + "objectGCObject: hit limit (buffers)");
		OTFile.setOTESwept(oid, 1);
		adjustRescanLimits(oid);
		return;
	    }
	    dataFile.seek(OTFile.getOTEDataFileOffset(oid));
	    int pType = readInt(dataFile);
	    readFullyAndChargeForIO(dataFile, gcBuffer.getData(), 0, len);
	    if (debugVerboseGC) System.err.println(tab(depth) + "objectGCObject: " + oid + " " + pType + " " + len);
	    markObject(gcBuffer.getData(), pType, len, false, depth);
	} catch (IOException ee) {
	    throw new FatalInternalException("IOException while performing GC: " + ee);
	} finally {
	    if (gcBuffer != null)
		theGCBufferPool.ret(gcBuffer);
	}
    }
    
    /**
     * The same empty range objectGCInit sets.
     */
    private void resetRescanLimits() {
	gcLowerLimit = Integer.MAX_VALUE;
	gcUpperLimit = 0;
    }
    
    private void adjustRescanLimits(int oid) {
	// Widens the range: with limits 10..20, OIDs 5 and 30 make it 5..30.
	gcLowerLimit = Math.min(oid, gcLowerLimit);
	gcUpperLimit = Math.max(oid, gcUpperLimit);
    }
    
    
    
    /* ----------------- OTGC ----------------- */
    
    private void otgcMark() throws IOException {
	// One bounded step of the online mark phase. It scans live objects from cleanupPointer and
	// marks each DEAD entry they reference as seen. It stops at the table end, which starts
	// sweeping, or when the work budget is spent; at least one entry is processed per call.
	if (debugVerboseGC) System.err.println("Begin OTGC mark");
	debugMarkStart++;
	// Kept so abort can rewind the pointer if this transaction rolls back.
	savedCleanupPointer = cleanupPointer;
	
	if (OTGCBuffer == null) 
	    OTGCBuffer = new byte[100];        // this is not safe in the presence of threads XXX
	
	// The budget is computed from this transaction's own I/O before IOCost is reset to measure the
	// GC's.
	int workThreshold = computeWorkThreshold();
	IOCost = 0;
	int saveNModifiedSectors = nModifiedSectors;        // get old value since not all commits do work
	
	while (true) {
	    debugMarkStep++;
	    if (OTFile.getOTEType(cleanupPointer) == OT_LIVE_OBJECT) {
		int len = OTFile.getOTESize(cleanupPointer) - OBJECT_HEADER_SIZE;
		// The buffer at least doubles: at 100 bytes, a 150-byte object makes it max(150, 200) =
		// 200.
		if (len > OTGCBuffer.length) OTGCBuffer = new byte[Math.max(len, 2*OTGCBuffer.length)];
		dataFile.seek(OTFile.getOTEDataFileOffset(cleanupPointer));
		int pType = readInt(dataFile);
		readFullyAndChargeForIO(dataFile, OTGCBuffer, 0, len);
		markObject(OTGCBuffer, pType, len, true, 0);
	    }

	    cleanupPointer++;
	    // The end is newObjectTableLength, so entries appended in this transaction are scanned
	    // too.
	    if (cleanupPointer >= newObjectTableLength) {
		cleanupState = CL_SWEEPING;
		cleanupPointer = 0;
		debugMarkEnd++;
		
		if (debugVerboseGC) System.err.println("Begin OTGC sweep phase");
		break;
	    }
	    // Cost is the data bytes read plus 512 per table sector newly dirtied since the step
	    // began.
	    if (IOCost + (nModifiedSectors - saveNModifiedSectors) * SECTOR_SIZE >= workThreshold)
		break;
	}
	if (debugVerboseGC) {
	    int totalOTCost = (nModifiedSectors - saveNModifiedSectors) * SECTOR_SIZE;
	    System.err.println("End OTGC mark.  Data cost: " + IOCost + ".  OT cost: " +
			       totalOTCost + ".  Total: " + (IOCost + totalOTCost) + ".");
	}
    }
    
    /**
     * The schema supplies the byte offsets of reference fields for the type; for arrays the
     * enumeration is unbounded and the loop stops at the first offset past the data size.
     */
    private void markObject(byte[] b, int pType, int size, boolean onlyIfMapped, int depth) {
	boolean isArray = Utilities.isArrayTypeCode(pType);
	
	if (debugVerboseGC) System.err.println(tab(depth) + "isArray: " + isArray + " " + size + " " + 
					       ((isArray) ? (pType >>> 16) & 0x3F : 0) + " " + ((isArray) ? pType & 0xFFFF : pType));
	
	ObjectReferencesEnumeration refs = 
	    schemaManager.getObjectReferencesEnumeration(pType, ((isArray) ? Integer.MAX_VALUE : 0));
	
	if (refs == null) {
	    return;
	}
	
	while (refs.hasMoreElements()) {
	    int offset = refs.nextElement();
	    
	    if (offset >= size) 
		break;
	    
	    int oid;
	    
	    // Lazy references are 4-byte ints with Integer.MIN_VALUE as null.
	    if (refs.isLazyRef()) {
		// see if reference is defined
		oid = ObjectAccess.decodeInt(b, offset);
		if (oid == Integer.MIN_VALUE)
		    continue;
	    } else {
		// 3-byte OID; all ones is the null reference
		oid = (b[offset] << 16 | (b[offset + 1] & 0xff) << 8 | b[offset + 2] & 0xff) & 0xffffff;
		// The mask drops the sign extension of the first byte; bytes 0x00 0x01 0x02 decode to 258.
		if (oid == 0xffffff)
		    continue;
	    }
	    
	    if (debugVerboseGC) System.err.println(tab(depth) + "Checking Ref " + oid + " " + offset);
	    
	    // onlyIfMapped is true for online marking and false for the full GC, which also recurses.
	    markOID(oid, onlyIfMapped, depth);
	    
	}
    }
    
    /**
     * Sets reference-seen once per entry; a seen entry returns at once, which also stops cycles in
     * the full GC. In online mode live entries are skipped, since only DEAD entries can be freed
     * by the OTGC sweep.
     */
    private void markOID(int oid, boolean onlyIfMapped, int depth) {
	debugMarkOID++;
	
	// ignore all pre-seen objects.
	
	switch (OTFile.getOTEReferenceSeen(oid)) {
	case 1:        
	    if (debugVerboseGC) System.err.println(tab(depth) + "Already visited OID " + oid);
	    return;
	case 0:
	    // during online marking only dead objects are marked
	    if (onlyIfMapped && OTFile.getOTEType(oid) != OT_DEAD_OBJECT)
		return;
	    // FALLTHROUGH
	    }
	    {
		// A swept flag here is a pending rescan; it is cleared because the object is being handled
		// now.
		debugMarkSetRS++;
		OTFile.setOTEReferenceSeen(oid, 1);
		if (OTFile.getOTESwept(oid) == 1) {
		    if (debugVerboseGC) System.err.println("Clearing swept bit for " + oid);
		    OTFile.setOTESwept(oid, 0);
		}
		if (debugVerboseGC) System.err.println(tab(depth) + "Marking OID " + oid + " " + onlyIfMapped);
		// Only the full GC descends into the referenced object, one level deeper.
		if (!onlyIfMapped)
		    objectGCObject(oid, ++depth);
	    }
    }
    
    /**
     * Builds depth dots to indent trace output.
     */
    private String tab(int depth) {
	StringBuffer sb = new StringBuffer(depth);
	while(depth-- > 0) sb.append('.');
	return sb.toString();
    }
    
    /**
     * One bounded step of the online sweep: a DEAD entry not seen during marking becomes UNUSED
     * and goes on the free list, while a seen one loses the flag and is kept. The step stops at
     * the table end, ending the cycle, or once dirtied table sectors reach the budget.
     */
    private void otgcSweep() {
	if (debugVerboseGC) System.err.println("Begin OTGC sweep");
	debugSweepStart++;	
	savedCleanupPointer = cleanupPointer;
	
	int saveNModifiedSectors = nModifiedSectors;        // get old value since not all commits do work
	
	int workThreshold = computeWorkThreshold();	
	
	while (true) {
	    debugSweepStep++;
	    boolean isDead = OTFile.getOTEType(cleanupPointer) == OT_DEAD_OBJECT;
	    if (!isDead) {
		debugSweepIgnore++;
	    } else {
		debugSweepDead++;
		if (OTFile.getOTEReferenceSeen(cleanupPointer)==1) {
		    debugSweepRefSeen++;
		    OTFile.setOTEReferenceSeen(cleanupPointer,0);
		    if (OTFile.getOTETransactionNumber(cleanupPointer)
			!= lastTransactionCommitted + 1) {
			// The swept flag tells undoOTChanges this DEAD entry predates the transaction, so
			// abort keeps it DEAD; entries deleted in this transaction get no flag and are
			// restored from their previous offset.
			OTFile.setOTESwept(cleanupPointer, 1);
			debugSweepSwept++;
		    }
		} else {
		    debugSweepUnuse++;
		    OTFile.setOTEType(cleanupPointer,OT_UNUSED);
		    pushOTE(cleanupPointer);	
		    nDeadOTEs--;
		}
		// Every dead entry visited is stamped with the current transaction so abort reverts it.
		OTFile.setOTETransactionNumber(cleanupPointer,
					       lastTransactionCommitted + 1);
	    }
	    cleanupPointer++;
	    if (cleanupPointer >= newObjectTableLength) {
		cleanupState = CL_QUIESCENT;
		if (debugVerboseGC) System.err.println("Completed OTGC, sweepUnuse = " + debugSweepUnuse);
		debugSweepEnd++;
		break;
	    }
	    // The sweep reads no object data, so only dirtied table sectors count toward the budget.
	    if (((nModifiedSectors - saveNModifiedSectors) * SECTOR_SIZE) >= workThreshold)
		break;
	}
	if (debugVerboseGC) {
	    int totalCost = (nModifiedSectors - saveNModifiedSectors) * SECTOR_SIZE;
	    System.err.println("End OTGC sweep.  Cost: " + totalCost + ".");
	}
    }
    
    /**
     * A nonnegative debugWorkThreshold wins. Otherwise the budget is the transaction's cost times
     * a tenth of the dead count: IOCost 2000 and 3 dirty sectors with 20 dead entries give (2000 +
     * 1536) * 20 / 10 = 7072.
     */
    private int computeWorkThreshold() {
	if (debugWorkThreshold >= 0) {
	    return debugWorkThreshold;
	}
	int result = (IOCost + (nModifiedSectors * SECTOR_SIZE)) * nDeadOTEs/10;
	if (debugVerboseGC) System.err.println("WorkThreshold: " + result +
					       ". IOCost: " + IOCost +
					       ". nModifiedSectors: " + nModifiedSectors +
					       ". nDeadOTEs: " + nDeadOTEs + ".");
	return result;
    }
    
    /* ----------------- Object access ----------------- */
    
    ObjectReference getObjRef(int oid, int dbid, ObjectReference objRef) throws IOException {
	// Uses the non-fatal check, so a reference to an UNUSED entry raises ObjectNotFoundException.
	checkLive(oid, false);
	
	PrivilegeManager.enablePrivilege("UniversalFileAccess");
	
	synchronized (dataFile.getSCRAF()) {
	    dataFile.seek(OTFile.getOTEDataFileOffset(oid));
	    int pType = readInt(dataFile);
	    
	    int size = 0;
	    // For arrays the element count is the data size over the element size, so 44 stored bytes
	    // of 4-byte elements give 10; non-arrays report 0.
	    if (Utilities.isArrayTypeCode(pType))
		size = (OTFile.getOTESize(oid) - OBJECT_HEADER_SIZE)/
		    objectAccess.arrayElementSize(pType);
	    
	    // A supplied reference is filled in and returned instead of creating a new one.
	    if (objRef != null) {
		objRef.setObjectAttributes(dbid, 0, oid, pType);
		objRef.setArrayElementCount(size);
		return objRef;
	    }
	    return ObjectReference.create(dbid, 0, oid, pType, size);
	}
    }
    
    ObjectReference getObjRef(int oid, int dbid) throws IOException {
	return getObjRef(oid, dbid, null);
    }
    
    int getObjectSize(int oid) throws IOException {
	assert_(OTFile.getOTEType(oid) == OT_LIVE_OBJECT);
	// Rounds the stored size, header included, up to a multiple of 8: 13 gives 16, and 16 stays
	// 16.
	return ((OTFile.getOTESize(oid)+7)/8)*8;
    }
    
    /**
     * Checks a stored reference: range and type problems are fatal internal errors, while a
     * reference to an object destroyed earlier raises ObjectException. TypeCodeConstants.ANY_TYPE
     * skips the type comparison.
     */
    void validate(int oid, int pType) throws IOException {
	String fMessage = null, eMessage = null;
	if (oid >= newObjectTableLength) {
	    fMessage = "the OID value: " + oid + ", inconsistent with Object Table Length: " + newObjectTableLength;
	} else if (oid < 0) {
	    fMessage = "the OID value: " + oid + " is negative.";
	} else {
	    PrivilegeManager.enablePrivilege("UniversalFileAccess");
	    switch(OTFile.getOTEType(oid)) {
	    case OT_LIVE_OBJECT:
		if (pType != TypeCodeConstants.ANY_TYPE) {
		    // check that the type stored with the object matches the reference
		    
		    synchronized (dataFile.getSCRAF()) {
			dataFile.seek(OTFile.getOTEDataFileOffset(oid));
			
			// Reads through the wrapper directly, so this check is not charged to IOCost.
			int dftype = dataFile.readInt();
			if (pType != dftype) 
			    fMessage = "the type: " + pType + " associated with the reference, " +
				"does not match the type of the referred to object: " + dftype;
		    }
		}
		break;
		
	    case OT_DEAD_OBJECT:
		eMessage = "it references an object that was destroyed in an earlier transaction.";
		break;
	    case OT_UNUSED:
		fMessage = "it references an object that was destroyed and had its OID freed by the GC.";
		break;
	    default:
		fMessage = "it references an entry that has an unknown OTE type: " + OTFile.getOTEType(oid) + " in the Storage Object Table.";
	    }
	}
	if (fMessage != null) throw new FatalInternalException(fMessage);
	if (eMessage != null) throw new ObjectException(eMessage);
    }
    
    // if oid is -1, start at the beginning of the database.
    
    int nextValidOid(int oid) {
	// Scans up to newObjectTableLength, so objects created in this transaction are included;
	// returns -1 when no live entry follows.
	for (int o = oid + 1; o < newObjectTableLength; o++) {
	    if (OTFile.getOTEType(o) == OT_LIVE_OBJECT)
		return o;
	}
	return -1;
    }
    
    /**
     * Every write here passes through checkWrite and adds its byte count to IOCost, which sizes
     * OTGC work.
     */
    private void writeInt(CachedRandomAccessFile dataFile, int val) throws IOException {
	checkWrite();
	IOCost += 4;
	dataFile.writeInt(val);
    }
    
    private void write(CachedRandomAccessFile dataFile, byte[] b, int offset, int len) throws IOException {
	checkWrite();
	IOCost += len;
	dataFile.write(b, offset, len);
    }
    
    protected void checkWrite() {
	// hook for subclasses; does nothing here
    }
    
    /**
     * End of file, -1, is not charged.
     */
    private int read(CachedRandomAccessFile dataFile, byte[] b) throws IOException {
	int read = dataFile.read(b);
	if (read >= 0)
	    IOCost += read;
	return read;
    }
    
    /**
     * Charges the string's character count, not its encoded bytes.
     */
    private String readUTF(CachedRandomAccessFile dataFile) throws IOException {
	String str = dataFile.readUTF();
	IOCost += str.length();
	return str;
    }
    
    private int readInt(CachedRandomAccessFile dataFile) throws IOException {
	IOCost += 4;
	return dataFile.readInt();
    }
    
    private void readFullyAndChargeForIO(CachedRandomAccessFile dataFile, byte buf[], int off, int len)
	throws IOException
    {
	IOCost += len;
	dataFile.readFully(buf, off, len);
    }
    
    private void readFully(CachedRandomAccessFile dataFile, byte buf[], int off, int len)
	throws IOException
    {
	IOCost += len;
	dataFile.readFully(buf, off, len);
    }
    
    
    public int getNDeadOTEs() {
	return nDeadOTEs;
    }
    
    public int getCleanupState() {
	return cleanupState;
    }
    
    public int getCleanupPointer() {
	return cleanupPointer;
    }
    
    public int getOTEType(int oid) {
	return OTFile.getOTEType(oid);
    }
    
    
    /**
     * Builds a spare ObjectTable only to own the inner CachedFreemap, whose header methods then
     * use that table's unset fields; the constructor's expiry check still applies.
     */
    public static CachedFreemap makeCachedFreemap(String pathname) {
	try {
	    ObjectTable ot = new ObjectTable();
	    return ot.new CachedFreemap(pathname, "rw", new File(pathname));
	} catch (IOException e) {
	    throw new FatalInternalException("couldn't make CachedFreemap");
	}        
    }

    // list of (offset, size) pairs, grouped into regions by the high bits of the offset
    
    class SparseIntVector {
	/**
	 * Starts with 8 regions and grows on demand.
	 */
	final int INITIAL_SIZE = 8;	
	/**
	 * Each region covers 2^18 = 262144 offsets, so offset 600000 lies in region 2.
	 */
	private final int REGION_SIZE_N_BITS = 18;
	// all offsets in one entry have the same bits above REGION_SIZE_N_BITS
	SparseIntVectorEntry[] entries;
	SparseIntVector() { entries = new SparseIntVectorEntry[INITIAL_SIZE]; }
	SparseIntVectorEnumeration elements() {
	    return new SparseIntVectorEnumeration(this);
	}
	/**
	 * Grows to at least 1.5 times the current size: from 8 regions, region 20 grows the array to
	 * 21, and region 9 grows it to 12.
	 */
	void addEntry(int offset, int size) {
	    int numEntries = entries.length;
	    int region = offset >> REGION_SIZE_N_BITS;
	    if (region >= numEntries) grow(Math.max(region+1,
						    numEntries +
						    (numEntries>>1)));
	    SparseIntVectorEntry e = entries[region];
	    if (e == null) 
		e = entries[region] = new SparseIntVectorEntry();
	    e.addEntry(offset, size);
	}
	private void grow(int newSize) {
	    SparseIntVectorEntry[] newEntries = new SparseIntVectorEntry[newSize];
	    System.arraycopy(entries, 0, newEntries, 0, entries.length);
	    entries = newEntries;
	}
	void reset() {
	    // Drops every region but keeps the array at its grown size.
	    for (int i=0; i<entries.length; i++) {
		if (entries[i] != null) entries[i] = null; 
	    }
	}
	class SparseIntVectorEntry {
	    /**
	     * Parallel arrays of offset and size in insertion order; nEntries counts the used slots.
	     */
	    int offsets[];
	    int sizes[];
	    int nEntries;
	    SparseIntVectorEntry() {
		nEntries = 0;
		offsets = new int[8];
		sizes = new int[8];
	    }
	    void addEntry(int offset, int size) {
		// Doubles when full: 8, 16, 32.
		if (nEntries >= offsets.length) grow(offsets.length<<1);
		offsets[nEntries] = offset;
		sizes[nEntries++] = size;
	    }
	    private void grow(int newSize) {
		int[] newOffsets = new int[newSize];
		int[] newSizes = new int[newSize];
		System.arraycopy(offsets, 0, newOffsets, 0, nEntries);
		System.arraycopy(sizes, 0, newSizes, 0, nEntries);
		offsets = newOffsets;
		sizes = newSizes;
	    }
	}
	
	// call nextSize() before nextOffset(), which advances
	
	class SparseIntVectorEnumeration {
	    private SparseIntVector siv;
	    private int region;
	    private int entryInRegion;
	    private SparseIntVectorEntry currentSIVE;

	    /**
	     * Moves to the first non-empty region at once, so hasMoreElements is correct before any
	     * call.
	     */
	    SparseIntVectorEnumeration(SparseIntVector siv) {
		this.siv = siv;
		region = 0;
		entryInRegion = 0;
		currentSIVE = null;
		advance();
	    }
	    /**
	     * Steps to the next pair in the region, else to the next region with entries; region -1
	     * marks the end.
	     */
	    private void advance() {
		if (region == -1) return;
		if (currentSIVE != null) {
		    if (++entryInRegion < currentSIVE.nEntries)
			return;
		    currentSIVE = null;
		    region++;
		}
		while (true) {
		    if (region >= siv.entries.length) {
			region = -1;
			return;
		    }
		    SparseIntVectorEntry sive = siv.entries[region];
		    if (sive != null && sive.nEntries > 0) {
			currentSIVE = sive;
			entryInRegion = 0;
			return;
		    }
		    region++;
		}
	    }
	    public boolean hasMoreElements() {
		if (region == -1) return false;
		return true;
	    }
	    int nextOffset() {
		if (region == -1) throw new NoSuchElementException();
		int result = currentSIVE.offsets[entryInRegion];
		advance();
		return result;
	    }
	    int nextSize() {
		if (region == -1) throw new NoSuchElementException();
		// Reads the current pair's size without advancing.
		return siv.entries[region].sizes[entryInRegion];
	    }
	}
    }    
    
    
    
    /* --------------- Cache support structures ---------- */
    
    // A cached file shared by all users of the same path in this process.
    
    static class SharedCachedRandomAccessFile extends RandomAccessFile {
	/**
	 * The table whose useFsync setting forceOutput follows.
	 */
	private ObjectTable objectTable;        // for containment hierarchy
	
	// cache state
	private int bufferSize;
	/**
	 * Cap on the page buffer, lifted by readContents.
	 */
	private int MAX_BUFFER_SIZE;
	private byte fileBuffer[];
	/**
	 * The buffer holds file bytes from bufferFirstByte up to bufferLastByte; Long.MAX_VALUE in
	 * bufferFirstByte means no page is loaded.
	 */
	private long bufferFirstByte;
	private long bufferLastByte;            // file pointer just past end of buffer
	private boolean bufferIsDirty;
	/**
	 * Dirty span as buffer indices, low inclusive and high exclusive; low starts at bufferSize so
	 * the first write sets both ends.
	 */
	private int bufferDirtyHighWater;
	private int bufferDirtyLowWater;
	
	/**
	 * Logical position; the file's own position is brought in line by setActualFilePointer before
	 * real I/O.
	 */
	private long filePointer;
	
	private String name;
	
	// cache counters
	private long countReadCacheHits;
	private long countReadCacheMisses;
	private long countWriteCacheHits;
	private long countWriteCacheMisses;
	
	// sessions that have this file open
	private Vector openers;
	// the last CachedRandomAccessFile to access this SCRAF
	CachedRandomAccessFile enclosingCRAF;
	
	/**
	 * Exclusive lock file taken by the first opener when locking is requested, deleted when the
	 * last opener closes.
	 */
	private File masterLock;
	
	/**
	 * last transaction number known to this process, used to skip resynchronizing
	 * when the in-memory state is up to date.
	 */
	int lastTransactionCommitted;
	
	/**
	 * One-byte scratch arrays for the single-byte read and write slow paths.
	 */
	private byte[] rb, wb;
	
	
	/**
	 * Starts with a 4096-byte page buffer, capped at 32768, and no page loaded.
	 */
	SharedCachedRandomAccessFile(ObjectTable ot, String name, String mode, boolean shouldLock)
	    throws IOException {
	    super(name, mode, shouldLock);
	    
	    objectTable = ot;
	    bufferSize = 4096;
	    MAX_BUFFER_SIZE = 32768;
	    bufferFirstByte = Long.MAX_VALUE;
	    bufferIsDirty = false;
	    bufferDirtyLowWater = bufferSize;
	    openers = new Vector();
	    rb = new byte[1];
	    wb = new byte[1];
	    fileBuffer = new byte[bufferSize];
	    filePointer = 0;
	    
	    this.name = name;
	}
	
	void setMasterLock(File masterLock) {
	    this.masterLock = masterLock;
	}        
	
	int getLastTransactionCommitted() {
	    return lastTransactionCommitted;
	}
	
	void setLastTransactionCommitted(int tc) {
	    lastTransactionCommitted = tc;
	}
	
	/**
	 * A session may open a path only once; a second open by the same session is a fatal error.
	 */
	void addOpener() {
	    Session session = Session.ofThread(Thread.currentThread());
	    if (openers.indexOf(session)>=0) {
		throw new FatalInternalException("Session " + session.getName() +
						 " is already in the openers list for database " +
						 name);
	    }
	    openers.addElement(session);
	}
	
	int getOpenCount() { return openers.size(); }
	
	/**
	 * Sizes the page to the whole file (4096 if empty) and lifts the cap, so the next miss loads
	 * the whole file as one page and resizeBuffer may grow it up to Integer.MAX_VALUE.
	 */
	void readContents() throws IOException {
	    // cache the whole file
	    
	    bufferSize = (int) length();
	    
	    if (bufferSize == 0)
		bufferSize = 4096;
	    
	    fileBuffer = new byte[bufferSize];
	    MAX_BUFFER_SIZE = Integer.MAX_VALUE;
	}
	
	void getCounters(Properties props, boolean resetCounters) {
	    props.put("COM.zenvenix.imp.pro.ObjectTable.SharedCachedRandomAccessFile<" + name + ">.countReadCacheHits",
		      Long.toString(countReadCacheHits));
	    props.put("COM.zenvenix.imp.pro.ObjectTable.SharedCachedRandomAccessFile<" + name + ">.countReadCacheMisses",
		      Long.toString(countReadCacheMisses));
	    props.put("COM.zenvenix.imp.pro.ObjectTable.SharedCachedRandomAccessFile<" + name + ">.countWriteCacheHits",
		      Long.toString(countWriteCacheHits));
	    props.put("COM.zenvenix.imp.pro.ObjectTable.SharedCachedRandomAccessFile<" + name + ">.countWriteCacheMisses",
		      Long.toString(countWriteCacheMisses));
	    
	    if (resetCounters) {
		countReadCacheHits = 0;
		countReadCacheMisses = 0;
		countWriteCacheHits = 0;
		countWriteCacheMisses = 0;
	    }
	}
	
	/**
	 * A hit needs the whole range strictly inside the page; a range ending exactly at
	 * bufferLastByte counts as a miss and takes the slow path.
	 */
	private boolean rangeInBuffer(int size) {
	    if (bufferFirstByte <= filePointer && filePointer < bufferLastByte && (filePointer + size < bufferLastByte)) {
		return true;
	    }
	    return false;
	}
	
	public int read(byte[] b, int off, int len) throws IOException {
	    if (rangeInBuffer(len)) {
		System.arraycopy(fileBuffer, (int) (filePointer - bufferFirstByte), b, off, len);
		filePointer += len;
		countReadCacheHits += len;
		return len;
	    }
	    
	    long startReadPoint = filePointer;
	    // The flush goes through the wrapper in use, so a subclass cache such as the table's
	    // cached entry is written before the page is replaced.
	    enclosingCRAF.flushBuffer();        // need to flush the buffer before picking up the new page
	    // Pages align to bufferSize: with 4096, a read at 5000 loads bytes 4096 to 8191.
	    bufferFirstByte = (startReadPoint/bufferSize)*bufferSize;        // make the buffer fall on a page
	    bufferLastByte  = bufferFirstByte + bufferSize;
	    seek(bufferFirstByte);
	    setActualFilePointer();
	    int amtRead = super.read(fileBuffer, 0, bufferSize);
	    
	    // At end of file the page is marked unloaded and the negative count returned.
	    if (amtRead < 0) {
		bufferFirstByte = Long.MAX_VALUE;
		return amtRead;
	    }
	    
	    filePointer += amtRead;                // advance by amt read
	    seek(startReadPoint);                // return to the start of the read request
	    
	    // A request ending inside the new page is served from it by the recursive call; a longer
	    // one is read straight from the file.
	    if (startReadPoint + len < bufferFirstByte + bufferSize) 
		return read(b, off, len);
	    
	    setActualFilePointer();
	    amtRead = super.read(b, off, len);
	    if (amtRead >= 0)
		filePointer += amtRead;
	    countReadCacheMisses += amtRead;
	    return amtRead;
	}
	
	// returns the byte as an unsigned value (0 -> 255), or -1 at EOF
	
	public int read() throws IOException {
	    if (rangeInBuffer(1)) {
		countReadCacheHits++;
		return fileBuffer[(int) (filePointer++ - bufferFirstByte)] & 0xFF;
	    } else {
		// slow
		
		int amtRead = read(rb, 0, 1);
		if (amtRead < 0)        // EOF
		    return -1;
		
		return rb[0] & 0xFF;
	    }
	}
	
	public int read(byte[] b) throws IOException {
	    int len = b.length;
	    if (rangeInBuffer(len)) {
		System.arraycopy(fileBuffer, (int) (filePointer - bufferFirstByte), b, 0, len);
		filePointer += len;
		countReadCacheHits += len;
		return len;
	    }
	    
	    return read(b, 0, b.length);
	}
	
	/**
	 * Widens the dirty span over the copied bytes: a span 100..260 plus 20 bytes written at 300
	 * becomes 100..320.
	 */
	private void copyRangeToBuffer(byte[] b, int off, int len, long cpoint) throws IOException {
	    // copy the range into the buffer and mark it as dirty
	    int start = (int) (cpoint - bufferFirstByte);        // cpoint is the point being looked at
	    System.arraycopy(b, off, fileBuffer, start, len);
	    bufferDirtyHighWater = Math.max(bufferDirtyHighWater, start + len);
	    bufferDirtyLowWater = Math.min(bufferDirtyLowWater, start);
	    bufferIsDirty = true;
	}
	
	/**
	 * A hit is copied into the page; a miss that fits in one aligned page loads that page and
	 * copies into it; a larger write goes straight to the file.
	 */
	public void write(byte[] b, int off, int len) throws IOException {
	    // if the range is in the buffer then copy it and mark it as dirty
	    if (rangeInBuffer(len)) {
		copyRangeToBuffer(b, off, len, filePointer);
		filePointer += len;
		countWriteCacheHits += len;
		return;
	    }
	    
	    long startWritePoint = filePointer;        // save old filePointer value
	    
	    long startWithinCurrentBuffer = (startWritePoint/bufferSize)*bufferSize;        // align it
	    
	    // Room left in the write's page: with 4096-byte pages a write at 4000 has 96 bytes, so 50
	    // bytes are buffered and 200 go straight to the file.
	    int max = (int) (startWithinCurrentBuffer + bufferSize - startWritePoint);
	    if (len <= max) {        // all of modification fits in the page
		
		enclosingCRAF.flushBuffer();
		
		bufferFirstByte = (startWritePoint/bufferSize)*bufferSize;
		bufferLastByte  = bufferFirstByte + bufferSize;
		seek(bufferFirstByte);
		setActualFilePointer();
		int amtRead = super.read(fileBuffer, 0, bufferSize);        // read page from disk
		if (amtRead >= 0) 
		    filePointer += amtRead;
		
		// now the buffer holds the page where the modifications will be made.
		
		seek(bufferFirstByte);
		copyRangeToBuffer(b, off, len, startWritePoint);
		seek(startWritePoint + len);
		
	    } else {
		// used *only* if this is too big to fit in a buffer
		
		enclosingCRAF.flushBuffer();
		
		seek(startWritePoint);
		setActualFilePointer();
		super.write(b, off, len);
		// The loaded page may hold old bytes for this range, so it is marked unloaded.
		bufferFirstByte = Long.MAX_VALUE;
		filePointer += len;
		countWriteCacheMisses += len;
	    }
	}
	
	public void write(int b) throws IOException {
	    if (rangeInBuffer(1)) {
		int where = (int) (filePointer++ - bufferFirstByte);
		fileBuffer[where] = (byte) b;
		bufferDirtyHighWater = Math.max(bufferDirtyHighWater, where+1);
		bufferDirtyLowWater = Math.min(bufferDirtyLowWater, where);
		bufferIsDirty = true;
		countWriteCacheHits++;
	    } else {
		wb[0] = (byte) b;
		write(wb, 0, 1);
	    }
	}
	
	public void write(byte [] b) throws IOException {
	    write(b, 0, b.length);
	}
	
	/**
	 * Writes only the dirty span: low 100 and high 260 write 160 bytes at bufferFirstByte + 100,
	 * then the span is reset to empty.
	 */
	protected void flushBuffer() throws IOException {
	    // could be dirty
	    if (bufferFirstByte != Long.MAX_VALUE && bufferIsDirty) {
		seek(bufferFirstByte + bufferDirtyLowWater);
		int writeLength = bufferDirtyHighWater - bufferDirtyLowWater;
		setActualFilePointer();
		super.write(fileBuffer, bufferDirtyLowWater, writeLength);
		filePointer += writeLength;
		bufferIsDirty = false;
		bufferDirtyHighWater = 0;
		bufferDirtyLowWater = bufferSize;
	    }
	}
	
	/**
	 * Never shrinks. The page is flushed and dropped, and the new size is rounded up to a multiple
	 * of 512 and capped, so 2100 becomes 2560.
	 */
	protected void resizeBuffer(long newMaxSizeL) throws IOException {
	    if (newMaxSizeL < fileBuffer.length) {
		return;
	    }
	    enclosingCRAF.flushBuffer();
	    
	    // invalidate the buffer position since it may be moving
	    
	    bufferFirstByte = Long.MAX_VALUE;        // invalid
	    
	    int newMaxSize;
	    if (newMaxSizeL > Integer.MAX_VALUE) {
		newMaxSize = MAX_BUFFER_SIZE;
	    } else {
		newMaxSize = (int) (((newMaxSizeL + 512 - 1)/512)*512);                
		newMaxSize = Math.min(newMaxSize, MAX_BUFFER_SIZE);
	    }
	    
	    fileBuffer = new byte [newMaxSize];
	    bufferSize = newMaxSize;
	}
	
	/**
	 * Flushes the page through the current wrapper; the disk sync runs only when the owning table
	 * has useFsync.
	 */
	public void forceOutput() throws IOException {
	    enclosingCRAF.flushBuffer();
	    if (objectTable.useFsync)
		super.forceOutput();        
	}
	
	public void forgetBuffer() throws IOException {
	    enclosingCRAF.flushBuffer();
	    fileBuffer = null;        // garbage the buffer - this will cause a null pointer exception
	    // in read and write if the buffer is used erroneously.
	    bufferFirstByte = Long.MAX_VALUE;
	}
	
	/**
	 * The session must be a registered opener. Only the last close flushes and drops the page,
	 * closes the file and deletes the master lock.
	 */
	public void close(Session session) throws IOException {
	    if (!openers.removeElement(session)) {
		Enumeration openerList = openers.elements();
		StringBuffer buf = new StringBuffer();
		while (openerList.hasMoreElements())
		    buf.append(((Session) openerList.nextElement()).toString());
		throw new FatalInternalException("Session " + session.getName() +
						 " is not in the openers list for database " +
						 name +
						 " " + buf.toString());
	    }
	    
	    if (getOpenCount() == 0) {
		forgetBuffer();
		super.close(session);
		filePointer = 0;
		
		if (masterLock != null) {
		    masterLock.delete();
		    masterLock = null;
		}
	    }
	}
	
	
	/**
	 * A seek within the loaded page only moves the logical pointer; elsewhere the file is
	 * repositioned too.
	 */
	public void seek(long filePointer) throws IOException {
	    // punt on seeks if we are in the buffer
	    this.filePointer = filePointer;
	    if (bufferFirstByte <= filePointer && filePointer < bufferLastByte) {
		return;
	    }
	    super.seek(filePointer);
	}
	
	/**
	 * Moves the file's real position to the logical pointer before a direct read or write.
	 */
	void setActualFilePointer() throws IOException {
	    super.seek(filePointer);
	}
	
	public long getFilePointer() throws IOException {
	    return filePointer;
	}
    }
    
    // this class defines the interface to the SCRAF class.
    class CachedRandomAccessFile
    {
	/**
	 * The shared file for this wrapper's canonical path; null after close.
	 */
	SharedCachedRandomAccessFile scraf;
	private String canPath;
	
	/**
	 * Looks up the canonical path in scrafTable under its lock, so every open of one path in this
	 * process shares a single cached file and buffer.
	 */
	CachedRandomAccessFile(String name, String mode, File f, boolean shouldLock)
	    throws IOException
	{
	    canPath = f.getCanonicalPath();
	    synchronized(scrafTable) {
		SharedCachedRandomAccessFile existingScraf =
		    (SharedCachedRandomAccessFile)scrafTable.get(canPath);
		
		File masterLock = null;
		try {
		    // Only the first opener creates the shared file and, when asked to lock, takes the
		    // exclusive master lock.
		    if (existingScraf == null) {
			if (shouldLock) {
			    masterLock = RandomAccessFile.getExclusiveLock(canPath);
			}
			
			// The shared file is opened read-write even for a read-only request; only a request
			// whose mode is not rw falls back to its own mode on failure.
			try {
			    scraf =
				new SharedCachedRandomAccessFile(ObjectTable.this,
								 name,
								 "rw",
								 shouldLock);
			} catch (IOException e) {
			    if (mode.equals("rw")) {
				throw e;
			    } else {
				scraf =
				    new SharedCachedRandomAccessFile(ObjectTable.this,
								     name,
								     mode,
								     shouldLock);
			    }
			}
			
			scrafTable.put(canPath, scraf);
			
			scraf.setMasterLock(masterLock);
			
		    } else {
			scraf = existingScraf;
		    }
		    
		    // Every wrapper registers its session, including those that reuse an existing shared
		    // file.
		    synchronized(scraf) {
			scraf.addOpener();
		    }
		    
		} catch (Throwable t) {
		    // clean up the lock
		    if (masterLock != null) {
			// A lock taken by this call is released on failure so the path is not left locked.
			if (scraf != null) {
			    scraf.setMasterLock(null);
			}
			masterLock.delete();
		    }
		    
		    // rethrow the exception
		    
		    if (t instanceof IOException) {
			// Rethrows with the original type; any other throwable becomes a fatal internal error.
			throw (IOException) t;
		    } else if (t instanceof RuntimeException) {
			throw (RuntimeException) t;
		    } else if (t instanceof Error) {
			throw (Error) t;
		    } else {
			throw new FatalInternalException("Caught "+t+" but wasn't expeceted.");
		    }
		}
		
		
	    }
	}
	
	SharedCachedRandomAccessFile getSCRAF() {
	    return scraf;
	}
	
	/**
	 * Each delegate locks the shared file and names this wrapper as enclosingCRAF for the call,
	 * restoring the previous one afterwards, so flushes the shared file starts call this wrapper's
	 * flushBuffer, including subclass overrides.
	 */
	public int read(byte[] b, int off, int len) throws IOException
	{
	    synchronized (scraf) {
		CachedRandomAccessFile oldValue = scraf.enclosingCRAF;
		scraf.enclosingCRAF = this;
		int result = scraf.read(b, off, len);
		scraf.enclosingCRAF = oldValue;
		return result;
	    }
	}
	
	public int read() throws IOException
	{
	    synchronized (scraf) {
		CachedRandomAccessFile oldValue = scraf.enclosingCRAF;
		scraf.enclosingCRAF = this;
		int result = scraf.read();
		scraf.enclosingCRAF = oldValue;
		return result;
	    }
	}
	
	public int read(byte[] b) throws IOException
	{
	    synchronized (scraf) {
		CachedRandomAccessFile oldValue = scraf.enclosingCRAF;
		scraf.enclosingCRAF = this;
		int result = scraf.read(b);
		scraf.enclosingCRAF = oldValue;
		return result;
	    }
	}
	
	public void readFully(byte[] b, int off, int len) throws IOException
	{
	    synchronized (scraf) {
		CachedRandomAccessFile oldValue = scraf.enclosingCRAF;
		scraf.enclosingCRAF = this;
		scraf.readFully(b, off, len);
		scraf.enclosingCRAF = oldValue;
	    }
	}
	
	public byte readByte() throws IOException {
	    synchronized (scraf) {
		CachedRandomAccessFile oldValue = scraf.enclosingCRAF;
		scraf.enclosingCRAF = this;
		byte result = scraf.readByte();
		scraf.enclosingCRAF = oldValue;
		return result;            
	    }
	}
	
	public short readShort() throws IOException {
	    synchronized (scraf) {
		CachedRandomAccessFile oldValue = scraf.enclosingCRAF;
		scraf.enclosingCRAF = this;
		short result = scraf.readShort();
		scraf.enclosingCRAF = oldValue;
		return result;
	    }
	}
	
	public int readInt() throws IOException
	{
	    synchronized (scraf) {
		CachedRandomAccessFile oldValue = scraf.enclosingCRAF;
		scraf.enclosingCRAF = this;
		int result = scraf.readInt();
		scraf.enclosingCRAF = oldValue;
		return result;
	    }
	}
	
	public String readUTF() throws IOException
	{
	    synchronized (scraf) {
		CachedRandomAccessFile oldValue = scraf.enclosingCRAF;
		scraf.enclosingCRAF = this;
		String result = scraf.readUTF();
		scraf.enclosingCRAF = oldValue;
		return result;
	    }
	}
	
	public void write(byte[] b, int off, int len) throws IOException
	{
	    synchronized (scraf) {
		CachedRandomAccessFile oldValue = scraf.enclosingCRAF;
		scraf.enclosingCRAF = this;
		scraf.write(b, off, len);
		scraf.enclosingCRAF = oldValue;
	    }
	}
	
	public void write(int b) throws IOException
	{
	    synchronized (scraf) {
		CachedRandomAccessFile oldValue = scraf.enclosingCRAF;
		scraf.enclosingCRAF = this;
		scraf.write(b);
		scraf.enclosingCRAF = oldValue;
	    }
	}
	
	public void write(byte[] b) throws IOException
	{
	    synchronized (scraf) {
		CachedRandomAccessFile oldValue = scraf.enclosingCRAF;
		scraf.enclosingCRAF = this;
		scraf.write(b);
		scraf.enclosingCRAF = oldValue;
	    }
	}
	
	public void writeInt(int v) throws IOException
	{
	    synchronized (scraf) {
		CachedRandomAccessFile oldValue = scraf.enclosingCRAF;
		scraf.enclosingCRAF = this;
		scraf.writeInt(v);
		scraf.enclosingCRAF = oldValue;
	    }
	}
	
	public void forceOutput() throws IOException
	{
	    synchronized (scraf) {
		CachedRandomAccessFile oldValue = scraf.enclosingCRAF;
		scraf.enclosingCRAF = this;
		scraf.forceOutput();
		scraf.enclosingCRAF = oldValue;
	    }
	}
	
	protected void flushBuffer() throws IOException
	{
	    synchronized (scraf) {
		CachedRandomAccessFile oldValue = scraf.enclosingCRAF;
		scraf.enclosingCRAF = this;
		scraf.flushBuffer();
		scraf.enclosingCRAF = oldValue;
	    }
	}
	
	public void forgetBuffer() throws IOException
	{
	    synchronized (scraf) {
		CachedRandomAccessFile oldValue = scraf.enclosingCRAF;
		scraf.enclosingCRAF = this;
		scraf.forgetBuffer();
		scraf.enclosingCRAF = oldValue;
	    }
	}
	
	protected void resizeBuffer(long newMaxSizeL) throws IOException
	{
	    synchronized (scraf) {
		CachedRandomAccessFile oldValue = scraf.enclosingCRAF;
		scraf.enclosingCRAF = this;
		scraf.resizeBuffer(newMaxSizeL);
		scraf.enclosingCRAF = oldValue;
	    }
	}
	
	public void close() throws IOException
	{
	    close(Session.ofThread(Thread.currentThread()));
	}
	
	/**
	 * After close the wrapper's scraf is null, and the wrapper must not be used again.
	 */
	public void close(Session session) throws IOException
	{
	    // The table is locked first, as the constructor locks it, so no opener takes the shared
	    // file between its last close and its removal from the table.
	    synchronized (scrafTable) {
	    synchronized (scraf) {
		CachedRandomAccessFile oldValue = scraf.enclosingCRAF;
		scraf.enclosingCRAF = this;
		scraf.close(session);
		scraf.enclosingCRAF = oldValue;
		// The last close removes the path from the table, so a later open creates a new shared
		// file.
		if (scraf.getOpenCount()==0) {
		    scrafTable.remove(canPath);
		}
		scraf = null;
	    }
	    }
	}
	
	public int getOpenCount() {
	    synchronized (scraf) {
		CachedRandomAccessFile oldValue = scraf.enclosingCRAF;
		scraf.enclosingCRAF = this;
		int result = scraf.getOpenCount();
		scraf.enclosingCRAF = oldValue;
		return result;
	    }
	}
	
	public void seek(long pos) throws IOException
	{
	    synchronized (scraf) {
		CachedRandomAccessFile oldValue = scraf.enclosingCRAF;
		scraf.enclosingCRAF = this;
		scraf.seek(pos);
		scraf.enclosingCRAF = oldValue;
	    }
	}
	
	public long length() throws IOException
	{
	    synchronized (scraf) {
		CachedRandomAccessFile oldValue = scraf.enclosingCRAF;
		scraf.enclosingCRAF = this;
		long result = scraf.length();
		scraf.enclosingCRAF = oldValue;
		return result;
	    }
	}
	
	void setActualFilePointer() throws IOException
	{
	    synchronized (scraf) {
		CachedRandomAccessFile oldValue = scraf.enclosingCRAF;
		scraf.enclosingCRAF = this;
		scraf.setActualFilePointer();
		scraf.enclosingCRAF = oldValue;
	    }
	}
	
	public long getFilePointer() throws IOException
	{
	    synchronized (scraf) {
		CachedRandomAccessFile oldValue = scraf.enclosingCRAF;
		scraf.enclosingCRAF = this;
		long result = scraf.getFilePointer();
		scraf.enclosingCRAF = oldValue;
		return result;
	    }
	}
	
	/**
	 * lock and unlock call the shared file directly without swapping enclosingCRAF; unlock passes
	 * the current thread's session.
	 */
	void lock(boolean exclusiveWrite, boolean exclusiveRead) {
	    scraf.lock(exclusiveWrite, exclusiveRead);
	}
	
	void unlock() {
	    Session session = Session.ofThread(Thread.currentThread());
	    scraf.unlock(session);
	}
	
	// counters
	void getCounters(Properties props, boolean resetCounters) {
	    scraf.getCounters(props, resetCounters);
	}
	
	void readContents() throws IOException
	{
	    scraf.readContents();
	}
	
    }
    
    
    // object table file with a one-entry OTE cache
    
    class CachedObjectTable extends CachedRandomAccessFile {
	/**
	 * Holds one entry's 16 bytes, with cachedOID -1 meaning empty. Field reads and writes go to
	 * this copy; a dirty copy is written back when another OID is touched or the page is flushed.
	 */
	private int cachedOID = -1;
	private boolean cacheIsDirty = false;
	private byte[] oidCache = new byte[OTE_SIZE];
	
	/**
	 * With imAPro the buffer is sized for 4 sectors of entries; otherwise the whole file is cached
	 * as one page.
	 */
	CachedObjectTable(String name, String mode, File f, boolean shouldLock) throws IOException {
	    super(name, mode, f, shouldLock);	    
	    
	    if (imAPro)
		resize(4 * SECTOR_SIZE);
	    else
		readContents();        // cache the whole OT file
	}
	
	/**
	 * Makes the buffer fit the committed entries plus four spare sectors: 100 entries need 1600
	 * bytes, which round up to 4 sectors, plus 4 gives resize(4096).
	 */
	void initialize() throws IOException {
	    int lengthBytes = (objectTableLength) << 4;
	    if (length() < lengthBytes) {
		resize((((lengthBytes + SECTOR_SIZE - 1) / SECTOR_SIZE) + OTE_SECTOR_GROWTH) * SECTOR_SIZE);
	    }
	    modifiedSectors.xor(modifiedSectors);        // clear bit set
	    nModifiedSectors = 0;
	}
	
	/**
	 * Writes the cached entry into the page before the page itself is flushed, so the entry's
	 * changes reach the file.
	 */
	protected void flushBuffer() throws IOException {
	    flushOTEBuffer();
	    super.flushBuffer();
	}
	
	protected void flushOTEBuffer() throws IOException {
	    if (cacheIsDirty)
		decacheOID();
	}
	
	/**
	 * Writes back a dirty entry, then forgets the OID so the next access rereads it from the file.
	 */
	void invalidateOTECache() {
	    if (cacheIsDirty)
		decacheOID();
	    cachedOID = -1;
	}
	
	// OTEs start after the one-sector header
	
	private void encacheOID(int oid) {
	    // Writes back the current entry before replacing it; entry n is read at 512 + 16 n.
	    if (cacheIsDirty)
		decacheOID();
	    
	    try {
		synchronized(scraf) {
		    seek((oid << 4) + SECTOR_SIZE);
		    read(oidCache, 0, OTE_SIZE);
		}
		cachedOID = oid;
	    } catch (IOException e) {
		throw new FatalInternalException("encacheOID " + e);
	    }
	}
	
	/**
	 * The dirty flag is cleared before writing because the write may miss the page and flush
	 * through this wrapper, which would call back into decacheOID.
	 */
	private void decacheOID() {
	    try {
		cacheIsDirty = false;
		
		synchronized(scraf) {
		    seek((cachedOID << 4) + SECTOR_SIZE);
		    write(oidCache, 0, OTE_SIZE);
		}
	    } catch (IOException e) {
		throw new FatalInternalException("decacheOID " + e);
	    }
	}
	
	/**
	 * Setters change only the cached copy; nothing reaches the file until write-back.
	 */
	private void setContents(int oid, long where, byte var) {
	    // encache oid if it isn't already encached
	    if (oid != cachedOID) 
		encacheOID(oid);
	    oidCache[(int) where] = var;
	    cacheIsDirty = true;
	}
	
	private void setContentsAsInt(int oid, long where, int var) {
	    // encache oid if it isn't already encached
	    if (oid != cachedOID) 
		encacheOID(oid);
	    int pos = (int) where;
	    // Stores big-endian, the order getContentsAsInt reads back.
	    oidCache[pos++] = (byte) (var >>> 24);
	    oidCache[pos++] = (byte) (var >>> 16);
	    oidCache[pos++] = (byte) (var >>> 8);
	    oidCache[pos]   = (byte) (var);
	    
	    cacheIsDirty = true;
	}
	
	private byte getContents(int oid, long where) {
	    // encache oid if it isn't already encached
	    if (oid != cachedOID) 
		encacheOID(oid);
	    return oidCache[(int) where];
	}
	
	private int getContentsAsInt(int oid, long where) {
	    // encache oid if it isn't already encached
	    if (oid != cachedOID) 
		encacheOID(oid);
	    int pos = (int) where;
	    return ((oidCache[pos++] & 0xff) << 24) +
		((oidCache[pos++] & 0xff) << 16) +
		((oidCache[pos++] & 0xff) << 8) +
		(oidCache[pos] & 0xff);
	}
	
	int getOTEType(int oid) {
	    if (oid != cachedOID) 
		encacheOID(oid);
	    return (oidCache[OTE_TYPE_BYTE] >> OTE_TYPE_SHIFT) & OTE_TYPE_MASK;
	}
	
	int getOTEReferenceSeen(int oid) {
	    if (oid != cachedOID) 
		encacheOID(oid);
	    return (oidCache[REFERENCE_SEEN_BYTE] >> REFERENCE_SEEN_SHIFT) & REFERENCE_SEEN_MASK;
	}
	
	int getOTESwept(int oid) {
	    if (oid != cachedOID) 
		encacheOID(oid);
	    return (oidCache[SWEPT_BYTE] >> SWEPT_SHIFT) & SWEPT_MASK;
	}
	
	/**
	 * Assembles bytes 1-3 big-endian: 0x00 0x01 0x04 gives 260.
	 */
	int getOTESize(int oid) {
	    int pos = SIZE_BYTE;                
	    if (oid != cachedOID) 
		encacheOID(oid);
	    int size = (oidCache[pos++] & 0x000000FF) << 16;
	    if (oid != cachedOID) 
		encacheOID(oid);                        // still in cache
	    size += (oidCache[pos++] & 0x000000FF) << 8;
	    if (oid != cachedOID) 
		encacheOID(oid);                        // still in cache
	    size += (oidCache[pos] & 0x000000FF);
	    return size;
	}
	
	int getOTEDataFileOffset(int oid) {
	    return getContentsAsInt(oid, DATA_FILE_OFFSET_BYTE);
	}
	
	int getOTETransactionNumber(int oid) {
	    return getContentsAsInt(oid, TRANSACTION_NUMBER_BYTE);
	}
	
	int getOTEPreviousDataFileOffset(int oid) {
	    return getContentsAsInt(oid, PREVIOUS_DATA_FILE_OFFSET_BYTE);
	}
	
	void setOTEType(int oid, int otetype) {
	    if (oid != cachedOID) 
		encacheOID(oid);
	    // Clears the 2-bit field, then adds the new type, keeping the other bits: byte 0x11 set to
	    // DEAD (2) becomes 0x10 + 2 = 0x12.
	    setContents(oid, OTE_TYPE_BYTE, (byte) ((oidCache[OTE_TYPE_BYTE] & 
						     ~(OTE_TYPE_MASK << OTE_TYPE_SHIFT)) +
						    (otetype << OTE_TYPE_SHIFT)));
	    // Every setter records the entry's sector as modified, which feeds the GC budgets.
	    noteModified(oid);
	}
	
	void setOTEReferenceSeen(int oid, int flag) {
	    if (oid != cachedOID) 
		encacheOID(oid);
	    setContents(oid, REFERENCE_SEEN_BYTE, (byte) ((oidCache[REFERENCE_SEEN_BYTE] & 
						     ~(REFERENCE_SEEN_MASK << REFERENCE_SEEN_SHIFT)) +
						    (flag << REFERENCE_SEEN_SHIFT)));
	    noteModified(oid);
	}
	
	void setOTESwept(int oid, int flag) {
	    if (oid != cachedOID) 
		encacheOID(oid);
	    setContents(oid, SWEPT_BYTE, (byte) ((oidCache[SWEPT_BYTE] & 
						     ~(SWEPT_MASK << SWEPT_SHIFT)) +
						    (flag << SWEPT_SHIFT)));            
	    noteModified(oid);
	}
	
	void setOTESize(int oid, int size) {
	    int pos = SIZE_BYTE;        
	    // Only the low 24 bits of size are kept; createObject enforces the limit.
	    setContents(oid, pos++, (byte) (size >>> 16));
	    setContents(oid, pos++, (byte) (size >>> 8));
	    setContents(oid, pos, (byte) (size));            
	    noteModified(oid);
	}
	
	void setOTEDataFileOffset(int oid, int loff) {
	    setContentsAsInt(oid, DATA_FILE_OFFSET_BYTE, loff);        
	    noteModified(oid);
	}
	
	void setOTETransactionNumber(int oid, int var) {
	    setContentsAsInt(oid, TRANSACTION_NUMBER_BYTE, var);                
	    noteModified(oid);
	}
	
	void setOTEPreviousDataFileOffset(int oid, int off) {
	    setContentsAsInt(oid, PREVIOUS_DATA_FILE_OFFSET_BYTE, off);
	    noteModified(oid);
	}
	
	// grows the buffer so that it holds at least the given number of OTE bytes
	
	void resize(int requiredLength) {
	    // requiredLength counts entry bytes without the header sector. The target is the larger of
	    // it and 1.5 times the current entry bytes, rounded up to 512: a 2560-byte file holding
	    // 2048 entry bytes asked for 2100 grows to 3072, making a 3584-byte buffer.
	    try {
		long size = length();
		long currentMaxByte = size - SECTOR_SIZE;
		
		// grow by at least half, rounded up to a multiple of the sector size
		
		if (currentMaxByte < requiredLength) {
		    long newMaxByte =
			Math.max(requiredLength, (currentMaxByte + (currentMaxByte >> 1)));
		    long modulo = newMaxByte % SECTOR_SIZE;
		    if (modulo != 0)
			newMaxByte = newMaxByte + (SECTOR_SIZE - modulo);
		    
		    synchronized (scraf) {
			// The cached entry is written into the page before resizeBuffer drops that page.
			seek(newMaxByte + SECTOR_SIZE); 
			flushOTEBuffer();
			resizeBuffer(newMaxByte + SECTOR_SIZE);
		    }
		}
	    } catch (IOException e) {
		throw new FatalInternalException("resize: " + e);
	    }
	}
    }
    
    // freemap file; allocation of data file space is delegated to an Allocator
    
    class CachedFreemap extends CachedRandomAccessFile {
	/**
	 * Does the allocation bookkeeping; resync replaces it with a new one.
	 */
	private Allocator dataAllocator;
	
	final int FREEMAP_HEADER_SIZE = SECTOR_SIZE;        
	final int PAGE_SIZE = 4096;
	/**
	 * Sizes from 3584 up to but not including 8704 get PAGE_SIZE as their proximity when the
	 * caller gives none.
	 */
	final int FORCE_ALIGNMENT_LOWER = 7*512;
	final int FORCE_ALIGNMENT_UPPER = 17*512;        
	
	boolean openReadOnly = false;
	
	CachedFreemap(String name, String mode, File f) throws IOException 
	{	    
	    
	    super(name, mode, f, false);
	    // openReadOnly records a read-only open.
	    if (mode.equals("r"))
		openReadOnly = true;
	    dataAllocator = new Allocator(1024, DEFAULT_CHUNK_SIZE, false, this);
	}
	
	// rereads the freemap after another user has changed it
	void resync() {
	    // A new allocator is built and filled from the header on disk, discarding in-memory state.
	    try {
		dataAllocator = new Allocator(1024, DEFAULT_CHUNK_SIZE, false, this);
		readHeader(freemapPathname);
	    } catch (IOException ie) {
		throw new FatalInternalException ("IOException: " + ie +
						  " while resyncing freemap.");
	    }
	}
	
	void getCounters(Properties props, boolean resetCounters) {
	    super.getCounters(props, resetCounters);
	    dataAllocator.getCounters(props, resetCounters);
	}
	
	/**
	 * 4000 bytes get 4096; 100 or 9000 bytes get 0.
	 */
	private int goodAlignment(int size) {
	    if (size >= FORCE_ALIGNMENT_LOWER && size < FORCE_ALIGNMENT_UPPER) {
		return PAGE_SIZE;
	    } else
		return 0;
	}
	
	int alloc(int size, int proximity) {
	    // A proximity of 0 means the caller gave none.
	    if (proximity == 0) { // no proximity given
		proximity = goodAlignment(size);
	    }
	    return dataAllocator.alloc(size, proximity);
	}
	
	void allocAt(int location, int size) {
	    dataAllocator.allocAt(location, size);
	}
	
	void free(int location, int size) {
	    dataAllocator.free(location, size);
	}
	
	void freeAll(int maxOffset) {
	    dataAllocator.freeAll(maxOffset);
	}
	
	int getSize() { return dataAllocator.getSize(); }
	
	private boolean checkFree(int location, int size) {
	    return dataAllocator.checkFree(location, size);
	}
	
	// flushes the allocator's buffered changes
	
	private void flushFreemapBuffer() {
	    if (dataAllocator != null) dataAllocator.flushBuffer();
	}
	
	public void close(Session session) throws IOException {
	    if (dataAllocator != null) dataAllocator.close();
	    super.close(session);
	}
	
	void begin() {
	    dataAllocator.begin();
	}
	
	void abort() {
	    dataAllocator.abort();
	}
	
	// returns true if the freemap is missing, truncated or belongs to another database
	
	boolean readHeader(String filename) throws IOException {
	    // Reads the allocator's counts, lengths and rover, then the freespace index stored after
	    // the freemap bytes at 512 + freemapLen. A wrong verifier throws, while another database's
	    // ID or a file cut short returns true.
	    try {
		synchronized (scraf) {
		    seek(0);
		    byte[] buf = new byte[FREEMAP_VERIFIER_BYTES.length];
		    int amtRead = read(buf);
		    
		    if ((amtRead != FREEMAP_VERIFIER_BYTES.length) || (!compareBytes(buf, FREEMAP_VERIFIER_BYTES)))
			throw new DatabaseException("The file " + filename + " is not a valid freemap file");
		    if (readInt() != databaseID)
			return true;
		    
		    dataAllocator.nChunks = readInt();
		    dataAllocator.nAllocatedChunks = readInt();
		    int freemapLen = readInt();
		    dataAllocator.freemapLength = freemapLen;
		    int freespaceLen = readInt();
		    dataAllocator.freespaceIndexLength = freespaceLen;
		    dataAllocator.regionRover = readInt();        
		    
		    // read rest of the header
		    seek(FREEMAP_HEADER_SIZE + freemapLen);
		    int[] index = new int[freespaceLen];
		    // Index values are stored complemented, and ~ undoes it: a stored -6 reads back as 5.
		    for (int i = 0; i < freespaceLen; i++) index[i] = ~readShort();
		    dataAllocator.freespaceIndex = index;
		    return false;
		}
	    } catch (EOFException e) {
		return true;
	    }
	}
	
	
	// writes the header and, after the freemap, the freespace index
	
	protected void writeHeader(boolean pad) throws IOException {
	    int freemapLen = dataAllocator.freemapLength;
	    int freespaceLen = dataAllocator.freespaceIndexLength;
	    
	    // dump remaining dirty data
	    if (dataAllocator != null) dataAllocator.flushBuffer();
	    
	    // The shared scratch buffer holds the header and then the index, so nothing else may use
	    // it meanwhile.
	    buffer.reset();
	    
	    buffer.write(FREEMAP_VERIFIER_BYTES);
	    buffer.writeInt(databaseID);
	    buffer.writeInt(dataAllocator.nChunks);
	    buffer.writeInt(dataAllocator.nAllocatedChunks);
	    buffer.writeInt(freemapLen);
	    buffer.writeInt(freespaceLen);
	    buffer.writeInt(dataAllocator.regionRover);
	    
	    // Padding to 512 is wanted only at creation; later calls rewrite just the header bytes.
	    if (pad) {        // need to pad
		for (long b = SECTOR_SIZE - buffer.size(); b > 0; b--) buffer.writeByte(0);
	    }
	    
	    seek(0);
	    write(buffer.getBytes(), 0, buffer.size());
	    
	    seek(FREEMAP_HEADER_SIZE + freemapLen);
	    
	    // dump the freespace offsets
	    int[] foffsets = dataAllocator.freespaceIndex;
	    buffer.reset();
	    // Each value is narrowed to a short and complemented, mirroring readHeader, so 5 is stored
	    // as -6.
	    for (int i = 0; i < freespaceLen; i++) 
		buffer.writeShort((short) ~foffsets[i]);
	    
	    write(buffer.getBytes(), 0, buffer.size());
	    
	    // Flushes both writes, syncing when useFsync is set.
	    forceOutput();
	}
	
    }
}
