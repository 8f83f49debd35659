package COM.zenvenix.imp;

/**
 * Enumerates the reference slots of an image.
 * They are the offsets given, or count slots of a given size from offset 0; none is a
 * lazy reference.
 */
class OffsetsEnumeration implements ObjectReferencesEnumeration {

    private int[] offsets;

    private int count;

    private int size;

    private int next;

    OffsetsEnumeration(int[] offsets, int count, int size) {
	this.offsets = offsets;
	this.count = count;
	this.size = size;
    }

    public boolean hasMoreElements() {
	return next < count;
    }

    public int nextElement() {
	// Without an offsets array, slot i sits at size * i, so 4-byte slots give 0, 4, 8. count must
	// not exceed offsets.length.
	return offsets != null ? offsets[next++] : size * next++;
    }

    public boolean isLazyRef() {
	return false;
    }
}
