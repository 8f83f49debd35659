/*
 * Stand-in for the browser's privilege manager. Outside a browser there is no privilege
 * manager and every privilege is already held, so enablePrivilege returns.
 */
package netscape.security;

public class PrivilegeManager {

    public static void enablePrivilege(String privilege) {
    }
}
