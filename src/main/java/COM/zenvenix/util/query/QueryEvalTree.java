package COM.zenvenix.util.query;

/**
 * An evaluation tree of a query, with its statistics.
 */
public class QueryEvalTree {

    /**
     * Nodes add to this count through collectStatisticsInternal.
     */
    public int indexLookups;
}
