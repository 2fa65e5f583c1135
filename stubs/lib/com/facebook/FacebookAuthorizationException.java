// Stand-in for the Facebook Android SDK 3.x (published only as an .aar, not usable here).
// Sign-in is faked: a session opens at once with the token "fb-" + Session.testAccount, which the
// stand-in server accepts as that Facebook account.
package com.facebook;

public class FacebookAuthorizationException extends FacebookException {
}
