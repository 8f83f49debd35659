package COM.zenvenix;

/**
 * Thrown when the server refuses the user or password.
 */
public class AuthenticationFailureException extends ObjectStoreException {

    public AuthenticationFailureException(String message) {
	// The message is passed on unchanged; like every ObjectStoreException, this is unchecked.
	super(message);
    }
}
