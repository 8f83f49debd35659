package COM.zenvenix.imp;

/**
 * The protocol of C++ peer objects.
 */
public interface ICPlusPlus {

    void delete();

    boolean exportable();
}
