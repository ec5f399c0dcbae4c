/*
 * Stand-in for the RootShell library: it reports no root access, so isAccessGiven() is false.
 */
package com.stericson.RootShell;

public class RootShell {
    public static boolean isAccessGiven() {
        return false;
    }
}
