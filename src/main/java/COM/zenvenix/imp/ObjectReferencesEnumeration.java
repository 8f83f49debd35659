package COM.zenvenix.imp;

/**
 * Enumerates the offsets of the reference slots of an object image.
 */
public interface ObjectReferencesEnumeration {

    boolean hasMoreElements();

    /**
     * Returns the byte offset of the next reference slot in the image.
     */
    int nextElement();

    boolean isLazyRef();
}
