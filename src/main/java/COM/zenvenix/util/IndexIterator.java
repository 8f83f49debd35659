package COM.zenvenix.util;

import java.util.Enumeration;

/**
 * A cursor over an index or a table.
 */
public interface IndexIterator extends Enumeration {

    /**
     * Callers run advance before reading currentKey or currentValue; a cursor starts before its
     * first entry.
     */
    boolean hasNext();

    void advance();

    Object currentKey();

    Object currentValue();
}
