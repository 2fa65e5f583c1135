// Stand-in for the Flurry analytics agent, which the code calls under its obfuscated name com.b.a.e
// (no registry here serves it as a jar). No-op: nothing is sent or recorded.
package com.b.a;

import android.content.Context;

public final class e {
    public static void a() {
    }

    public static void b() {
    }

    public static void a(Context context, String key) {
    }

    public static void a(Context context) {
    }
}
