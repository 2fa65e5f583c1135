// Stand-in for the older Facebook Android SDK, which the code calls under its obfuscated names com.a.a.*
// (no registry here serves it). Sign-in is faked: the token is "fb-" + com.facebook.Session.testAccount,
// which the stand-in server accepts as that Facebook account. Listeners are called on the main looper.
// e: an error answered by Facebook (passed to d.a_2.a(e)).
package com.a.a;

public class e extends RuntimeException {
}
