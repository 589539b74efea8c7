/*
 * A dialog show listener that captures a MainActivity, an AlertDialog, an Api.Auth session, four
 * ArrayLists, a long, a String and a JSONObject. When the dialog is shown, it forwards all of
 * these to one static MainActivity method, followed by the DialogInterface it receives.
 */
package com.cyrivex.technician;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.ArrayList;

import org.json.JSONObject;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda36
        implements DialogInterface.OnShowListener {
    public final /* synthetic */ MainActivity
            f$0;
    public final /* synthetic */ AlertDialog f$1;
    /**
     * The session is captured at creation, so the handler receives this Auth value even if
     * Api.auth is later replaced or cleared.
     */
    public final /* synthetic */ Api.Auth f$2;
    public final /* synthetic */ ArrayList f$3;
    public final /* synthetic */ ArrayList f$4;
    public final /* synthetic */ ArrayList f$5;
    public final /* synthetic */ ArrayList f$6;
    public final /* synthetic */ long f$7;
    public final /* synthetic */ String f$8;
    public final /* synthetic */ JSONObject f$9;

    @Override // android.content.DialogInterface.OnShowListener
    public final /* synthetic */ void onShow(
            DialogInterface dialogInterface
    ) {
        // The DialogInterface from the show event is appended last, after the ten captured values,
        // matching the target method's parameter order.
        MainActivity.$r8$lambda$1wmBFlcNtqNEO8N2nn5M6GlqSEg(
            this.f$0,
            this.f$1,
            this.f$2,
            this.f$3,
            this.f$4,
            this.f$5,
            this.f$6,
            this.f$7,
            this.f$8,
            this.f$9,
            dialogInterface
        );
    }

    /**
     * Assigns the arguments to f$0 through f$9 in order. Every field is final, so the captured
     * values stay fixed for the listener's lifetime.
     */
    public /* synthetic */ MainActivity$$ExternalSyntheticLambda36(
            MainActivity mainActivity,
            AlertDialog alertDialog,
            Api.Auth auth,
            ArrayList arrayList,
            ArrayList arrayList2,
            ArrayList arrayList3,
            ArrayList arrayList4,
            long j,
            String str,
            JSONObject jSONObject
    ) {
        this.f$0 = mainActivity;
        this.f$1 = alertDialog;
        this.f$2 = auth;
        this.f$3 = arrayList;
        this.f$4 = arrayList2;
        this.f$5 = arrayList3;
        this.f$6 = arrayList4;
        this.f$7 = j;
        this.f$8 = str;
        this.f$9 = jSONObject;
    }
}
