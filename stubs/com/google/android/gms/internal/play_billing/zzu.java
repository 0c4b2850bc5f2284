// Plain stand-in for Play Billing's internal immutable list (zzu): zzh() is the empty one.
package com.google.android.gms.internal.play_billing;

import java.util.Collections;
import java.util.List;

public final class zzu {
    public static <E> List<E> zzh() {
        return Collections.emptyList();
    }
}
