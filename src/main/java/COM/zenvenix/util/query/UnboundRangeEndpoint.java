package COM.zenvenix.util.query;

/**
 * Marks a range end that has no bound.
 */
public class UnboundRangeEndpoint {

    /** Each endpoint is known by its identity alone */
    UnboundRangeEndpoint() {
    }
}
