/*
 * Stand-in for the RootShell library, which is not served: this machine gives the app no root,
 * so access is never given.
 */
package com.stericson.RootShell;

public class RootShell {
    public static boolean isAccessGiven() {
        return false;
    }
}
