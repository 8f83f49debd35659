package COM.zenvenix.imp.dbms;

import COM.zenvenix.imp.ObjectAccess;

/**
 * The 20-byte reference format of the network server.
 */
public class ObjectAccess20ByteObjRefFormat extends ObjectAccess {

}
