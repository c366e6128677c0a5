package com.fourthpass.billing.midp;

import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for a billing library's trial on launches, which can't be had here. It answers as for
 * an unpaid copy whose trial is over: expirationOnLaunches returns true. Only a test's own call to
 * setExpired(false) changes that answer.
 */
public class TrialOnLaunches {

    private static boolean expired = true;

    public static boolean expirationOnLaunches(MIDlet midlet) {
        return expired;
    }

    public static void setIsCheckedExpiration() {
    }

    /** For tests only: sets what expirationOnLaunches answers. */
    public static void setExpired(boolean value) {
        expired = value;
    }
}
