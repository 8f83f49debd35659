package COM.zenvenix.util.query;

import COM.zenvenix.FatalInternalException;

/**
 * Marks a range end that has no bound.
 */
public class UnboundRangeEndpoint {

    UnboundRangeEndpoint() {
	throw new FatalInternalException("not written yet");
    }
}
