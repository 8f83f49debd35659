package COM.zenvenix.imp.pro;

/**
 * An object image of the local server.
 */
public class GenericObject extends COM.zenvenix.imp.GenericObject {

}
