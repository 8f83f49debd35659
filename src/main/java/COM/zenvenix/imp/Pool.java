package COM.zenvenix.imp;

import java.util.Vector;

/**
 * A pool of reusable objects made by a factory.
 * A pool with a limit keeps the total size of the objects it has made (handed out or pooled)
 * within maxTotalSize: a soft request that would pass it gets null, a hard one is always served.
 */
public class Pool {

    private Factory factory;
    private int maxTotalSize;
    private boolean doNotSoftAllocate;

    /** The objects returned and not handed out again. */
    private Vector pooled = new Vector();
    /** The size of every object made and not dropped. */
    private int totalSize;

    public Pool(Factory factory) {
	this(factory, Integer.MAX_VALUE, false);
    }

    /**
     * doNotSoftAllocate makes every request hard.
     */
    public Pool(Factory factory, int maxTotalSize, boolean doNotSoftAllocate) {
	this.factory = factory;
	this.maxTotalSize = maxTotalSize;
	this.doNotSoftAllocate = doNotSoftAllocate;
    }

    /**
     * The smallest pooled object of at least size bytes, or a new one. Pooled objects too
     * small to serve are dropped first when a new one would pass the limit; after that a
     * soft request gets null.
     */
    public Object get(Object context, int size, boolean soft) {
	Object best = null;
	int bestSize = Integer.MAX_VALUE;
	for (int i = 0; i < pooled.size(); i++) {
	    Object o = pooled.elementAt(i);
	    int s = factory.sizeOf(o);
	    // Best fit: the smallest object that is large enough; on a tie the first one found is
	    // kept.
	    if (s >= size && s < bestSize) {
		best = o;
		bestSize = s;
	    }
	}
	if (best != null) {
	    pooled.removeElement(best);
	    return best;
	}
	// Written as maxTotalSize - size so the sum cannot overflow. With a limit of 100, a total of
	// 80 and a size of 30, 80 > 70, so the pool is cleared.
	if (totalSize > maxTotalSize - size)
	    clear();
	if (totalSize > maxTotalSize - size && soft && !doNotSoftAllocate)
	    return null;
	Object o = factory.make(context, size);
	// Counts the size actually made, which may be larger than the size asked for.
	totalSize += factory.sizeOf(o);
	return o;
    }

    public void ret(Object pooled) {
	// Not added to totalSize, since the object was counted when it was made.
	this.pooled.addElement(pooled);
    }

    /** Drops the pooled objects; those handed out still count until returned. */
    public void clear() {
	for (int i = 0; i < pooled.size(); i++)
	    totalSize -= factory.sizeOf(pooled.elementAt(i));
	pooled.removeAllElements();
    }

    /**
     * Makes the objects a pool hands out.
     */
    public interface Factory {
	/** A new object of at least size bytes; context is what get was given. */
	Object make(Object context, int size);

	/** The size in bytes of an object this factory made. */
	int sizeOf(Object pooled);
    }
}
