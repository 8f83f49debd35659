package COM.zenvenix.util;

/**
 * Thrown when an operation is not supported.
 */
public class UnsupportedOperationException extends RuntimeException {

    /**
     * This package's own unchecked class, which shadows the java.lang class of the same name
     * inside the package.
     */
    public UnsupportedOperationException() {
    }
}
