package COM.zenvenix.util.query;

/**
 * Marks a range end that has no bound; each endpoint is known by its identity alone.
 */
class UnboundRangeEndpoint {
}
