package COM.zenvenix;

import COM.zenvenix.imp.ObjectReference;

/**
 * The protocol of persistence-capable objects.
 */
public interface IPersistent {

    /**
     * The state bits are those described in Persistent.
     */
    byte ODIgetState();

    void ODIsetState(byte state);

    ObjectReference ODIgetRef();

    void ODIsetRef(ObjectReference ref);

    /**
     * Reads the fields from the image; flushContents writes them back.
     */
    void initializeContents(GenericObject genObj);

    void postInitializeContents();

    void preFlushContents();

    void flushContents(GenericObject genObj);

    void preClearContents();

    void clearContents();

    void preDestroyPersistent();
}
