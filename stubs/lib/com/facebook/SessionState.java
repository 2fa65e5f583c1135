// Stand-in for the Facebook Android SDK 3.x (published only as an .aar, not usable here).
// Sign-in is faked: a session opens at once with the token "fb-" + Session.testAccount, which the
// stand-in server accepts as that Facebook account.
package com.facebook;

public enum SessionState {
    CREATED, CREATED_TOKEN_LOADED, OPENED, OPENED_TOKEN_UPDATED, CLOSED_LOGIN_FAILED, CLOSED
}
