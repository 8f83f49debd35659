package COM.zenvenix.imp;

import java.util.Enumeration;

/**
 * A cache that holds its objects weakly.
 */
public class WeakCache {

    public static abstract class WeakCacheEnumeration implements Enumeration {
        public abstract Object currentKey();
    }
}
