// Stand-in for the Facebook Android SDK 3.x (published only as an .aar, not usable here).
// Sign-in is faked: a session opens at once with the token "fb-" + Session.testAccount, which the
// stand-in server accepts as that Facebook account.
package com.facebook.internal;

import java.util.Collection;

public final class Utility {
    public static <T> boolean isSubset(Collection<T> subset, Collection<T> superset) {
        return superset != null && (subset == null || superset.containsAll(subset));
    }
}
