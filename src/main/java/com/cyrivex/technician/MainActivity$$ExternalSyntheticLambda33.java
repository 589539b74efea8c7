/*
 * A Runnable that holds a MainActivity, four ArrayLists and a LinearLayout captured at creation.
 * When run, it passes them in a fixed order to one static MainActivity method.
 */
package com.cyrivex.technician;

import android.widget.LinearLayout;

import java.util.ArrayList;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda33
        implements Runnable {
    public final /* synthetic */ MainActivity
            f$0;
    public final /* synthetic */ ArrayList f$1;
    public final /* synthetic */ ArrayList f$2;
    public final /* synthetic */ LinearLayout f$3;
    public final /* synthetic */ ArrayList f$4;
    public final /* synthetic */ ArrayList f$5;

    @Override // java.lang.Runnable
    public final /* synthetic */ void run() {
        // The argument order must match the method's parameters: the activity, two lists, the
        // layout, then two more lists.
        MainActivity.$r8$lambda$sMVopt3uOde_AkvSLsB_ppM_TLE(
            this.f$0,
            this.f$1,
            this.f$2,
            this.f$3,
            this.f$4,
            this.f$5
        );
    }

    /**
     * Stores each argument in the field at the same position, so f$0 through f$5 mirror the
     * constructor order.
     */
    public /* synthetic */ MainActivity$$ExternalSyntheticLambda33(
            MainActivity mainActivity,
            ArrayList arrayList,
            ArrayList arrayList2,
            LinearLayout linearLayout,
            ArrayList arrayList3,
            ArrayList arrayList4
    ) {
        this.f$0 = mainActivity;
        this.f$1 = arrayList;
        this.f$2 = arrayList2;
        this.f$3 = linearLayout;
        this.f$4 = arrayList3;
        this.f$5 = arrayList4;
    }
}
