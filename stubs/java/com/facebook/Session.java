// Stand-in for the Facebook SDK's Session: this stand-in refuses every sign-in, so no session is
// ever opened or active.
package com.facebook;

public class Session {

    private Session() {
    }

    public static Session getActiveSession() {
        return null;
    }

    public boolean isOpened() {
        return false;
    }
}
