package COM.zenvenix.imp.dbms.net;

/**
 * Command, reply and exception codes of the network object server protocol.
 */
public interface ProtocolConstants {

    /**
     * The values must match the server's codes.
     */
    int CONNECT = 1;
    int AUTHENTICATE = 2;
    int SHUTDOWN = 3;
    int OPEN_DATABASE = 8;
    int CLOSE_DATABASE = 9;
    int CREATE_DATABASE = 10;
    int DESTROY_DATABASE = 11;
    int BEGIN_TRANSACTION = 12;
    int COMMIT_TRANSACTION = 13;
    int ABORT_TRANSACTION = 14;
    int CREATE_EMPTY_OBJECT = 19;
    int FETCH_OBJECT = 20;
    int STORE_OBJECT = 21;
    int WRITE_LOCK = 22;
    int CREATE_OBJECT = 23;
    int DESTROY_OBJECT = 24;
    int EXPORT_OBJECT = 25;
    int GET_GTS_CLASS_NAME = 32;
    int ADD_CLASS = 33;
    int GET_MAPPING_TABLE = 34;
    int GET_REF_MAPPING_TABLE = 35;
    int GET_AV_TYPE_CODE = 37;
    int GET_PATHNAME = 39;
    int GET_SEGMENT_ID = 40;
    int GET_AUTO_OPEN_MODE = 45;
    int SET_AUTO_OPEN_MODE = 46;
    int OPEN_UPGRADE = 48;
    int GET_EXTERNAL_REFERENCE = 51;

    /**
     * Ends a command; chosen apart from every command code and from the reply codes 1001 and 1002.
     */
    int END_OF_COMMAND = 99999;
    int REPLY_SUCCESS = 1001;
    int REPLY_EXCEPTION = 1002;

    /** Exception codes that tell of a changed segment; the command is then sent again. */
    int OBJECTS_MOVED = 30;
    int TOMBSTONES_REMOVED = 31;
}
