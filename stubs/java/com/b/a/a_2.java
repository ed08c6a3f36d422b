/*
 * Stand-in for the obfuscated shared-element transition helper (com.b.a), which no registry
 * serves: a_2.a(activity, pairs).a() makes the extras that hand the shared views to the next
 * screen. The stand-in runs no animation, so the extras are empty.
 */
package com.b.a;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.view.View;

public class a_2 {

    @SafeVarargs
    public static a_2 a(Activity activity, Pair<View, Integer>... sharedViews) {
        return new a_2();
    }

    public Bundle a() {
        return new Bundle();
    }
}
