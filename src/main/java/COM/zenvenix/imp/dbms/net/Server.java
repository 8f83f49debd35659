package COM.zenvenix.imp.dbms.net;

import COM.zenvenix.AccessViolationException;
import COM.zenvenix.AuthenticationFailureException;
import COM.zenvenix.BrokenServerConnectionException;
import COM.zenvenix.DatabaseAlreadyExistsException;
import COM.zenvenix.DatabaseException;
import COM.zenvenix.DatabaseNotFoundException;
import COM.zenvenix.DatabaseNotOpenException;
import COM.zenvenix.DatabaseRootAlreadyExistsException;
import COM.zenvenix.DatabaseRootNotFoundException;
import COM.zenvenix.DatabaseUpgradeException;
import COM.zenvenix.DeadlockException;
import COM.zenvenix.FatalApplicationException;
import COM.zenvenix.FatalInternalException;
import COM.zenvenix.IncompatibleClassException;
import COM.zenvenix.IncompatibleOpenModeException;
import COM.zenvenix.NoTransactionInProgressException;
import COM.zenvenix.ObjectAlreadyExportedException;
import COM.zenvenix.ObjectNotExportedException;
import COM.zenvenix.ObjectNotFoundException;
import COM.zenvenix.ObjectStoreException;
import COM.zenvenix.SegmentException;
import COM.zenvenix.SegmentNotFoundException;
import COM.zenvenix.ServerRefusedConnectionException;
import COM.zenvenix.ServerRestartedException;
import COM.zenvenix.Session;
import COM.zenvenix.StaleEnumeratorException;
import COM.zenvenix.TransactionInProgressException;
import COM.zenvenix.UpdateReadOnlyException;
import COM.zenvenix.imp.DatabaseIdAndMode;
import COM.zenvenix.imp.ObjectManager;
import COM.zenvenix.imp.ObjectReference;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.NoSuchElementException;

/**
 * Network DBMS level implementation of COM.zenvenix.imp.Server.
 */
public final class Server extends COM.zenvenix.imp.dbms.Server implements ProtocolConstants
{
  // The socket to the server.
  Socket sock;

  // The XDR input stream from the server.
  XdrInputStream xin;

  // The XDR output stream to the server.
  XdrOutputStream xout;

  // Some parameters.
  static final int PORT_MAGIC_NUMBER = 51029;
  static final int XDR_BUFFER_SIZE = 8192;

  int serverMajorVersion, serverMinorVersion;
  static final int expectedServerMajorVersion = 1;
  static final int clientMajorVersion = 1;
  static final int clientMinorVersion = 0;

  // The last command that was started.
  int lastCommandCode;

  /**
   * Connect to the daemon, initiate the connection, and authenticate.
   * @param om the ObjectManager associated with this Server.
   * @param host the host to connect to, or null to use the properties
   *   or the local host.
   */
  public void initialize(ObjectManager om, String host)
  {
    // Set once the handshake is through; a failed handshake closes the socket in finally.
    boolean connected = false;
    try
    {
      // Tell the DBMS level the object manager that this server is
      // associated with.
      super.initialize(om);

      // Set the SchemaManager and object reference format used by
      // this session.
      om.setSMandOA(
        new COM.zenvenix.imp.dbms.SchemaManager(this),
        new COM.zenvenix.imp.dbms.ObjectAccess20ByteObjRefFormat());

      // Determine the host to connect to.
      if (host == null)
      {
        // Get from properties.
        host = om.getProperty("COM.zenvenix.host", null);
      }
      // Falls back in order: the explicit argument, then the COM.zenvenix.host property, then the local
      // host name.
      if (host == null)
      {
        host = InetAddress.getLocalHost().getHostName();
      }

      // Connect to the daemon on the specified host.
      sock = new Socket(host, PORT_MAGIC_NUMBER);

      // Create streams from the socket to the daemon.
      xin = new XdrInputStream(sock.getInputStream(), XDR_BUFFER_SIZE);
      xout = new XdrOutputStream(sock.getOutputStream(), XDR_BUFFER_SIZE);

      // Tell the daemon what to do.
      xout.writeInt(CONNECT);
      // Set by hand because the command code is written directly instead of through startCommand.
      lastCommandCode = CONNECT;

      // Give the daemon the necessary information for
      // initiating the communication with the server.
      xout.writeInt(clientMajorVersion);
      // Fields must be sent in this order: client major version, minor version, application name,
      // cache size.
      xout.writeInt(clientMinorVersion);
      // Uses this.om, which super.initialize(om) set, so the superclass call must come first.
      xout.writeString(this.om.getProperty("COM.zenvenix.applicationName", ""));
      xout.writeInt(super.cacheSize);
      sendCommand();

      // Read back the results of the connection.
      serverMajorVersion = xin.readInt();
      // Fields are read back in the server's order: versions, authorization type, server name,
      // pid, connection ID.
      serverMinorVersion = xin.readInt();
      int authorizationType = xin.readInt();
      String serverName = xin.readString();
      int pid = xin.readInt();
      int connectionId = xin.readInt();

      // Check server version.
      if (serverMajorVersion != expectedServerMajorVersion)
        throw new ObjectStoreException(
          "Incompatible ObjectStore server detected. " +
          "Expected server major version number: " +
          Integer.toString(expectedServerMajorVersion) +
          " but encountered server major version number: " +
          Integer.toString(serverMajorVersion));

      // Set up the ObjectManager.
      om.setStorageSystemInfo("Network " + ObjectManager.languageInterfaceName() + " to " + serverName, serverName, pid, connectionId);

      // Authorize.
      switch (authorizationType)
      {
      // Type 0 needs no further exchange; type 1 sends user and password in an AUTHENTICATE
      // command; any other value fails the connection.
      case 0:
        // No additional authorization needed.
        break;

      case 1:
        // A password is requested.
        xout.writeInt(AUTHENTICATE);
        lastCommandCode = AUTHENTICATE;
        // Send the user name and password.
        xout.writeString(this.getUser());
        // When no password property is set, an empty string is sent.
        xout.writeString(this.om.getProperty("COM.zenvenix.password", ""));
        sendCommand();
        break;

      default:
        throw new ProtocolError("Unknown authorization type");
      }
      connected = true;
    }
    catch (UnknownHostException e)
    {
      // Only the host name goes into the message, so the caller sees which host could not be
      // resolved.
      throw new ObjectStoreException("Unknown host: " + host);
    }
    catch (IOException e)
    {
      // IOExceptions from connecting or from the handshake become ObjectStoreException here, not
      // ProtocolError as in the other commands.
      throw new ObjectStoreException(e.getMessage());
    }
    finally
    {
      if (!connected && sock != null)
        try { sock.close(); } catch (IOException e) { }
    }
  }

  /**
   * Does nothing for the network server.
   */
  public void initialize(ObjectManager om, String host, boolean debugLocking, boolean debugTransactions, boolean debugCrashRecovery)
  {
  }



  /**
   * Shutdown this server.
   */
  public void serverShutdown(Session session)
  {
    try
    {
      try
      {
        // Tell the ODIMS server to shut down.
        xout.writeInt(SHUTDOWN);
        lastCommandCode = SHUTDOWN;
        sendCommand();
      }
      finally
      {
        // The streams are dropped before the socket closes, so later commands fail at once on null
        // instead of writing to a closed socket. This is done even when the command failed.
        xin = null;
        xout = null;
        sock.close();
      }
    }
    catch (IOException e)
    {
      throw new ProtocolError(e.toString());
    }
    // Reached only when close succeeded; after an IOException sock keeps its old value.
    sock = null;
  }

  /**
   * Start a command to the ODIMS server.
   */
  void startCommand(int commandCode) throws IOException
  {
    // Start the command.
    xout.writeInt(commandCode);

    // Remember the last command code.
    lastCommandCode = commandCode;
  }

  /**
   * Send a command to the ODIMS server.
   */
  void sendCommand() throws IOException, ReadPastEndException
  {
    // Send the command.
    for (;;)
    {
      // Reset on every pass so that only a REPLY_EXCEPTION leads to another round.
      boolean retry = false;
      // Every command ends with the END_OF_COMMAND marker before the record is closed; the server
      // reply is not read until this record is sent.
      xout.writeInt(END_OF_COMMAND);
      xout.endOfRecord();

      // Read in the reply (waiting for it).
      xin.skipRecord();

      // See what the reply is about.
      int reply = xin.readInt();

      // REPLY_SUCCESS leaves the reply body in xin for the caller to read. REPLY_EXCEPTION carries
      // an exception code and message; most codes throw from handleServerException, and only the
      // segment-changed codes return, after which the loop sends the marker again.
      switch (reply)
      {
      case REPLY_SUCCESS:
        return;

      case REPLY_EXCEPTION :
        // Both arguments are read from xin in order, code first and message second, before the
        // handler runs; the handler may read more fields from the same reply.
        handleServerException(xin.readInt(), xin.readString());
        retry = true;
        break;

      default:
        // Any other reply code leaves the stream at an unknown position, so it fails instead of
        // guessing.
        throw new ProtocolError("Unknown reply code " + reply);
      }

      // Try again, if indicated.
      if (retry)
        continue;

      // Done.
      break;
    }
  }

  /**
   * Create a Database for this server.
   */
  public COM.zenvenix.imp.Database makeDatabase(int id, String name, int openMode, ObjectManager om)
  {
    return new Database(this, id, name, openMode, om);
  }

  /**
   * Create a Transaction for this server.
   */
  public COM.zenvenix.imp.Transaction makeTransaction(int id)
  {
    return new Transaction(this, id, om);
  }

  /**
   * Create a GenericObject for this server.
   */
  public COM.zenvenix.imp.GenericObject makeGenericObject()
  {
    return new GenericObject(om);
  }

  /**
   * Return type code of array type with specified class ID.
   */
  public int serverGetAVTypeCode(int clsId)
  {
    int tc = 0;

    try
    {
      // Initiate command.
      xout.writeInt(GET_AV_TYPE_CODE);
      lastCommandCode = GET_AV_TYPE_CODE;

      // Write GTS class ID.
      xout.writeInt(clsId);

      // Send command.
      sendCommand();

      // Get result.
      tc = xin.readInt();

      return tc;
    }
    catch (IOException e)
    {
      throw new ProtocolError(e.toString());
    }
  }

  /**
   * Return type code of array type with specified class ID in the
   * specified database.
   * @param database the ID of the Database whose schema should be consulted
   */
  public int serverGetDatabaseCurrentAVTypeCode(int database,
    int clsId)
  {
    throw new ObjectStoreException("COM.zenvenix.imp.dbms.net.Server.serverGetDatabaseCurrentAVTypeCode() is not yet implemented");
  }

  /**
   * Return the name of the GTS class with the specified ID.
   */
  public String serverGetGTSClassName(int gtsId)
  {
    String cn = null;

    try
    {
      // Initiate command.
      xout.writeInt(GET_GTS_CLASS_NAME);
      lastCommandCode = GET_GTS_CLASS_NAME;

      // Write GTS class ID.
      xout.writeInt(gtsId);

      // Send command.
      sendCommand();

      // Get result.
      cn = xin.readString();

      return cn;
    }
    catch (IOException e)
    {
      throw new ProtocolError(e.toString());
    }
  }

  /**
   * Add class with specified name.
   * Return the GTS class ID.
   */
  public int serverAddClass(String clsName)
  {
    int gtsId = 0;

    try
    {
      // Initiate command.
      xout.writeInt(ADD_CLASS);
      lastCommandCode = ADD_CLASS;

      // Write class name.
      xout.writeString(clsName);

      // Send command.
      sendCommand();

      // Get number of classes added.
      int nClasses = xin.readInt();
      // The server returns a count; exactly one class is expected for a single name.
      if (nClasses != 1)
        throw new ProtocolError("Count of classes is not one");

      // Get GTS class ID.
      gtsId = xin.readInt();

      return gtsId;
    }
    catch (IOException e)
    {
      throw new ProtocolError(e.toString());
    }
  }

  /**
   * Create a database and return its ID.
   */
  public int serverCreateDatabase(String pn, int ps, int dbType)
  {
    int dbId = 0;

    try
    {
      // Initiate command.
      xout.writeInt(CREATE_DATABASE);
      lastCommandCode = CREATE_DATABASE;

      // Write database name and whatnot.
      xout.writeString(pn);
      xout.writeInt(ps);
      // Only dbType 1 maps to 1; every other value is sent as 2.
      xout.writeInt(dbType == 1
        ? 1
        : 2);

      // Send command.
      sendCommand();

      // Get DB ID.
      dbId = xin.readInt();

      return dbId;
    }
    catch (IOException e)
    {
      throw new ProtocolError(e.toString());
    }
  }

  /**
   * Open a database.
   * Return the ID and type of the Database.
   */
  public void serverOpenDatabase(String pathname, int openMode,
    DatabaseIdAndMode result)
  {
    try
    {
      // The open mode is checked locally before anything is written, so a bad mode leaves no
      // partial command on the stream.
      COM.zenvenix.imp.dbms.Server.checkOpenMode(openMode);

      // Initiate command.
      xout.writeInt(OPEN_DATABASE);
      lastCommandCode = OPEN_DATABASE;

      // Send database info.
      xout.writeString(pathname);
      // networkOpenMode throws ProtocolError for modes it does not know.
      xout.writeInt(networkOpenMode(openMode));

      // Send command.
      sendCommand();

      // Get database ID.
      result.set(xin.readInt(), xin.readInt());
    }
    catch (IOException e)
    {
      throw new ProtocolError(e.toString());
    }
  }


  /**
   * Convert Java open mode to network open mode.
   */
  public static int networkOpenMode(int javaMode)
  {
    int networkMode = 0;

    // Java modes 7, 6, 3 and 99 map to network modes 1, 2, 3 and 99. This must stay the exact
    // inverse of javaOpenMode.
    if (javaMode == 7)
      networkMode = 1;
    else if (javaMode == 6)
      networkMode = 2;
    else if (javaMode == 3)
      networkMode = 3;
    else if (javaMode == 99)
      networkMode = 99;
    else
      throw new ProtocolError("Unknown Java open type: "+javaMode);

    return networkMode;
  }

  /**
   * Convert network open mode to Java open mode.
   */
  public static int javaOpenMode(int networkMode)
  {
    int javaMode = 0;

    // Inverse of networkOpenMode: 1 maps to 7, 2 to 6, 3 to 3, 99 to 99.
    if (networkMode == 1)
      javaMode = 7;
    else if (networkMode == 2)
      javaMode = 6;
    else if (networkMode == 3)
      javaMode = 3;
    else if (networkMode == 99)
      javaMode = 99;
    else
      throw new ProtocolError("Unknown network open type: "+networkMode);

    return javaMode;
  }

  /**
   * Open a database for upgrade.
   * Return the ID of the Database.
   */
  public int serverOpenUpgrade(String pathname)
  {
    int dbId = 0;

    try
    {
      // Initiate command.
      xout.writeInt(OPEN_UPGRADE);
      lastCommandCode = OPEN_UPGRADE;

      // Send database info.
      xout.writeString(pathname);

      // Send command.
      sendCommand();

      // Get database ID.
      dbId = xin.readInt();

      return dbId;
    }
    catch (IOException e)
    {
      throw new ProtocolError(e.toString());
    }
  }

  /**
   * Create a new empty object of the specified type (and element
   * count) in the indicated segment.
   * Return a reference to it.
   */
  public ObjectReference
  serverCreateEmptyObject(int dbId, int segId, int AVTypeCode, int AFTypeCode, int arrayElementCount, boolean export, int flags)
  {
    // Non-zero flags are rejected before anything is written to the stream.
    if (flags != 0)
      throw new ObjectStoreException("COM.zenvenix.imp.dbms.net.Server.serverCreateEmptyObject() with flags is not yet implemented");

    ObjectReference ref = null;

    try
    {
      // Initiate command.
      xout.writeInt(CREATE_EMPTY_OBJECT);
      lastCommandCode = CREATE_EMPTY_OBJECT;

      // Send IDs and info.
      xout.writeInt(dbId);
      xout.writeInt(segId);
      // The AF type code is not sent; it is used just for the local reference.
      xout.writeInt(AVTypeCode);
      xout.writeInt(arrayElementCount);
      xout.writeBoolean(export);

      // Send command.
      sendCommand();

      // Get reference.
      int fsn = xin.readInt();
      int fso = xin.readInt();
      int da = xin.readInt();

      ref = ObjectReference.create(da, fso, fsn, AFTypeCode, arrayElementCount);

      return ref;
    }
    catch (IOException e)
    {
      throw new ProtocolError(e.toString());
    }
  }


  /**
   * Request a write lock for the object specified by an ObjectReference.
   */
  public void serverWriteLock(ObjectReference ref)
  {
    try
    {
      // Initiate command.
      xout.writeInt(WRITE_LOCK);
      lastCommandCode = WRITE_LOCK;

      // Send reference.
      xout.writeInt(ref.getLocation());
      xout.writeInt(ref.getRawSegmentId());
      xout.writeInt(ref.getDatabaseId());

      // Send command.
      sendCommand();

    }
    catch (IOException e)
    {
      throw new ProtocolError(e.toString());
    }
  }

  /**
   * Return a segment ID that can be used by various other calls to refer
   * to the segment containing the object specified.
   */
  public int serverGetSegmentId(ObjectReference ref)
  {
    int segId = 0;

    try
    {
      // Initiate command.
      xout.writeInt(GET_SEGMENT_ID);
      lastCommandCode = GET_SEGMENT_ID;

      // Send reference.
      xout.writeInt(ref.getLocation());
      xout.writeInt(ref.getRawSegmentId());
      xout.writeInt(ref.getDatabaseId());

      // Send command.
      sendCommand();

      // Get segment ID.
      segId = xin.readInt();

      return segId;
    }
    catch (IOException e)
    {
      throw new ProtocolError(e.toString());
    }
  }

  /**
   * Return the pathname for the specified ID.
   */
  public String serverGetPathname(int segId)
  {
    String pathname = null;

    try
    {
      // Initiate command.
      xout.writeInt(GET_PATHNAME);
      lastCommandCode = GET_PATHNAME;

      // Write segment ID.
      xout.writeInt(segId);

      // Send command.
      sendCommand();

      // Get result.
      pathname = xin.readString();

      // Return the pathname.
      return pathname;
    }
    catch (IOException e)
    {
      throw new ProtocolError(e.toString());
    }
  }

  /**
   * Request the external reference for the given database, segment and
   * location from the server.
   */
  public byte[] serverGetExtRef(int dbId, int segId, int location)
  {
    byte[] er = null;

    try
    {
      // Initiate command.
      xout.writeInt(GET_EXTERNAL_REFERENCE);
      lastCommandCode = GET_EXTERNAL_REFERENCE;

      // Send database ID, segment ID, and location.
      xout.writeInt(dbId);
      xout.writeInt(segId);
      xout.writeInt(location);

      // Send command.
      sendCommand();

      // Get result.
      er = xin.readBytes();

      return er;
    }
    catch (IOException e)
    {
      throw new ProtocolError(e.toString());
    }
  }

  public int serverGetAutoOpenMode()
  {
    try
    {
      // Initiate command.
      xout.writeInt(GET_AUTO_OPEN_MODE);
      lastCommandCode = GET_AUTO_OPEN_MODE;

      // Send command.
      sendCommand();

      // Get result.
      return javaOpenMode(xin.readInt());
    }
    catch (IOException e)
    {
      throw new ProtocolError(e.toString());
    }
  }

  public void serverSetAutoOpenMode(int openMode)
  {
    try
    {
      // Initiate command.
      xout.writeInt(SET_AUTO_OPEN_MODE);
      lastCommandCode = SET_AUTO_OPEN_MODE;

      // Send command parameter.
      xout.writeInt(networkOpenMode(openMode));

      // Send command.
      sendCommand();
    }
    catch (IOException e)
    {
      throw new ProtocolError(e.toString());
    }
  }

  public void serverAcquireLock(ObjectReference ref, int
    lockAmount, int numOfTimes)
  {
    throw new ObjectStoreException("COM.zenvenix.imp.dbms.net.Server.serverAcquireLock() not yet implemented");
  }

  /**
   * Return the current mapping table for the specified database
   * within this transaction.
   */
  public int[] serverGetMappingTable(int dbId)
  {
    try
    {
      // Initiate command.
      xout.writeInt(GET_MAPPING_TABLE);
      lastCommandCode = GET_MAPPING_TABLE;

      // Send database ID.
      xout.writeInt(dbId);

      // Send command.
      sendCommand();

      // Get result.
      return readIntArray();
    }
    catch (IOException e)
    {
      throw new ProtocolError(e.toString());
    }
  }

  /**
   * Return the ref-only mapping table for the specified database
   * within this transaction.
   */
  public int[] serverGetRefMappingTable(int dbId)
  {
    try
    {
      // Initiate command.
      xout.writeInt(GET_REF_MAPPING_TABLE);
      lastCommandCode = GET_REF_MAPPING_TABLE;

      // Send database ID.
      xout.writeInt(dbId);

      // Send command.
      sendCommand();

      // Get result.
      return readIntArray();
    }
    catch (IOException e)
    {
      throw new ProtocolError(e.toString());
    }
  }

  /**
   * Read a count followed by that many ints from the server.  The array
   * grows as the entries arrive.
   */
  private int[] readIntArray() throws IOException
  {
    int nEntries = xin.readInt();
    // A negative count is refused here, before any allocation or loop; a count of zero yields an
    // empty array.
    if (nEntries < 0)
      throw new ProtocolError("Negative count of entries: " + nEntries);

    // Start with at most XDR_BUFFER_SIZE (8192) slots so a huge count from the server cannot force
    // one big allocation before any data arrives; e.g. a count of 20000 starts at 8192, grows to
    // 16384, then to 20000.
    int[] result = new int[Math.min(nEntries, XDR_BUFFER_SIZE)];

    for (int i = 0; i < nEntries; i++)
    {
      // Growth happens only when the next index reaches the current length, so the first i entries
      // are always copied intact.
      if (i == result.length)
      {
        // Doubling is done in long and capped at nEntries, so the array never exceeds the count
        // and the doubled length cannot overflow int.
        int[] grown = new int[(int) Math.min((long) nEntries, 2L * result.length)];
        System.arraycopy(result, 0, grown, 0, i);
        result = grown;
      }
      result[i] = xin.readInt();
    }

    return result;
  }

  /**
   * The given IOException has occurred.
   */
  public void IOfailure(IOException e)
  {
    // Every IOException reported this way becomes an unchecked ProtocolError.
    throw new ProtocolError(e.toString());
  }

  /**
   * This is called when the server has notified the client that
   * the exception identified by excCode has occurred.
   */
  void handleServerException(int excCode, String msg)
  {
    // The mapping from code to exception must match the server's numbering. Several codes share
    // one exception class, and unknown codes become FatalInternalException.
    switch (excCode)
    {
    case 1: throw new AccessViolationException(msg);
    case 2: throw new AuthenticationFailureException(msg);
    case 3: throw new BrokenServerConnectionException(msg);
    case 4: throw new DatabaseException(msg);
    case 5: throw new ObjectStoreException(msg);
    case 6: throw new DatabaseException(msg);
    case 7: throw new DatabaseException(msg);
    case 8: throw new DatabaseAlreadyExistsException(msg);
    case 9: throw new DatabaseException(msg);
    case 10: throw new DatabaseNotFoundException(msg);
    case 11: throw new DatabaseNotOpenException(msg);
    case 12: throw new DatabaseRootAlreadyExistsException(msg);
    case 13: throw new DatabaseRootNotFoundException(msg);
    case 14: throw new DatabaseUpgradeException(msg);
    case 15: throw new DeadlockException(msg);
    case 16: throw new FatalInternalException(msg);
    case 17: throw new FatalApplicationException(msg);
    case 18: throw new FatalInternalException(msg);
    case 19: throw new IncompatibleClassException(msg);
    case 20: throw new IncompatibleOpenModeException(msg);
    case 21: throw new NoSuchElementException(msg);
    case 22: throw new NoTransactionInProgressException(msg);
    case 23: throw new ObjectAlreadyExportedException(msg);
    case 24: throw new ObjectNotExportedException(msg);
    case 25: throw new ObjectNotFoundException(msg);
    case 26: throw new DatabaseException(msg);
    case 27: throw new FatalInternalException(msg);
    case 28: throw new SegmentException(msg);
    case 29: throw new SegmentNotFoundException(msg);
    // Segment changes are handled locally; the command is then retried.
    case OBJECTS_MOVED: handleSegmentChanged(excCode); break;
    case TOMBSTONES_REMOVED: handleSegmentChanged(excCode); break;
    case 32: throw new ServerRefusedConnectionException(msg);
    case 33: throw new ServerRestartedException(msg);
    case 34: throw new StaleEnumeratorException(msg);
    case 35: throw new TransactionInProgressException(msg);
    case 36: throw new UpdateReadOnlyException(msg);
    case 37: throw new UpdateReadOnlyException(msg);
    default: throw new FatalInternalException(msg);
    }
  }

  /**
   * Reconstruct segment changes sent by server.
   */
  private void handleSegmentChanged(int excepCode)
  {
    try
    {
      // Fetch the two IDs sent with the change.
      int segId = xin.readInt();
      int dbId = xin.readInt();

      // Handle it.
      switch (excepCode)
      {
      case OBJECTS_MOVED:
        COM.zenvenix.imp.dbms.Server.objectsMoved(segId, dbId);
        break;

      case TOMBSTONES_REMOVED:
        COM.zenvenix.imp.dbms.Server.tombstonesRemoved(segId, dbId);
        break;

      // Reachable only if handleServerException passes another code.
      default:
        throw new FatalInternalException("Bad segment changed error code.");
      }
    }
    catch (IOException e)
    {
      throw new ProtocolError(e.toString());
    }
  }

  /**
   * Validate the specified object; not implemented for the network server.
   *
   * @param ref the object reference of the object to validate
   * @param refresh whether to refresh the object's state
   */
  protected void validate(ObjectReference ref, boolean refresh)
  {
    throw new ObjectStoreException("COM.zenvenix.imp.dbms.net.Server.validate() not implemented");
  }

  /**
   * Elaborate the given <code>ObjectReference</code>; not yet implemented
   * for the network server.
   */
  public void elaborateObjectReference(ObjectReference re)
  {
    throw new ObjectStoreException("COM.zenvenix.imp.dbms.net.Server.elaborateObjectReference() not yet implemented");
  }

  /**
   * Tell if this Server allows object caches to remain valid across
   * transaction and session boundaries.
   * @return false
   */
  public boolean allowCrossTransactionObjectCaching()
  {
    return false;
  }

  /**
   * Tell if the specified Object is valid.
   * @return always false for the network server
   * @see COM.zenvenix.imp.dbms.Server#allowCrossTransactionObjectCaching
   */
  public boolean objectValid(ObjectReference re)
  {
    // Always false, in line with allowCrossTransactionObjectCaching returning false.
    return false;
  }

  /**
   * Evolve the current schema of the open transaction's database.
   */
  public void serverEvolveSchema(String oldVersionName, String newVersionName)
  {
    throw new ObjectStoreException("COM.zenvenix.imp.dbms.net.Database.serverEvolveSchema() not yet implemented");
  }

  /**
   * Create an empty <code>Set</code> instance; not yet implemented.
   * @param db the <code>Database</code> that would be the residence db for
   * newly created <code>Set</code>.
   * @see COM.zenvenix.odmg.Set
   */
  public COM.zenvenix.odmg.Set serverCreateSet(COM.zenvenix.odmg.Database db)
  {
    throw new ObjectStoreException("COM.zenvenix.imp.dbms.net.Server.serverCreateSet() not yet implemented");
  }

  /**
   * Create an empty <code>List</code> instance; not yet implemented.
   * @param db the <code>Database</code> that would be the residence db for
   * newly created <code>List</code>.
   * @see COM.zenvenix.odmg.List
   */
  public COM.zenvenix.odmg.List serverCreateList(COM.zenvenix.odmg.Database db)
  {
    throw new ObjectStoreException("COM.zenvenix.imp.dbms.net.Server.serverCreateList() not yet implemented");
  }

  /**
   * Create an empty <code>Bag</code> instance; not yet implemented.
   * @param db the <code>Database</code> that would be the residence db for
   * newly created <code>Bag</code>.
   * @see COM.zenvenix.odmg.Bag
   */
  public COM.zenvenix.odmg.Bag serverCreateBag(COM.zenvenix.odmg.Database db)
  {
    throw new ObjectStoreException("COM.zenvenix.imp.dbms.net.Server.serverCreateBag() not yet implemented");
  }

  /**
   * Create an empty <code>VArray</code> instance; not yet implemented.
   * @param db the <code>Database</code> that would be the residence db for
   * newly created <code>VArray</code>.
   * @see COM.zenvenix.odmg.VArray
   */
  public COM.zenvenix.odmg.VArray serverCreateVArray(COM.zenvenix.odmg.Database db)
  {
    throw new ObjectStoreException("COM.zenvenix.imp.dbms.net.Server.serverCreateVArray() not yet implemented");
  }

  /**
   * Get the transaction priority from the server.
   */
  protected int serverGetTransactionPriority()
  {
    throw new ObjectStoreException("COM.zenvenix.imp.dbms.net.Server.getTransactionPriority() not yet implemented");
  }

  /**
   * Set the transaction priority on the server.
   */
  protected void serverSetTransactionPriority(int priority)
  {
    throw new ObjectStoreException("COM.zenvenix.imp.dbms.net.Server.setTransactionPriority() not yet implemented");
  }
}
