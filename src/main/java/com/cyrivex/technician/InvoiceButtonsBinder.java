/*
 * A dialog show listener that captures a MainActivity, an AlertDialog, an Api.Auth session, four
 * ArrayLists, a long, a String and a JSONObject. When the dialog is shown, it forwards all of
 * these to one static MainActivity method, followed by the DialogInterface it receives.
 */
package com.cyrivex.technician;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;

import org.json.JSONObject;

public final class InvoiceButtonsBinder
        implements DialogInterface.OnShowListener {
    public final MainActivity
            activity;
    public final AlertDialog dialog;
    /**
     * The session is captured at creation, so the handler receives this Auth value even if
     * Api.auth is later replaced or cleared.
     */
    public final Api.Auth auth;
    public final ArrayList<JSONObject> items;
    public final ArrayList<Spinner> pickers;
    public final ArrayList<EditText> quantities;
    public final ArrayList<JSONObject> lines;
    public final long visitId;
    public final String path;
    public final JSONObject options;

    @Override
    public final void onShow(
            DialogInterface dialogInterface
    ) {
        // The DialogInterface from the show event is appended last, after the ten captured values,
        // matching the target method's parameter order.
        MainActivity.bindInvoiceButtons(
            this.activity,
            this.dialog,
            this.auth,
            this.items,
            this.pickers,
            this.quantities,
            this.lines,
            this.visitId,
            this.path,
            this.options,
            dialogInterface
        );
    }

    /**
     * Assigns each argument to the field of the same name. Every field is final, so the captured
     * values stay fixed for the listener's lifetime.
     */
    public InvoiceButtonsBinder(
            MainActivity activity,
            AlertDialog dialog,
            Api.Auth auth,
            ArrayList<JSONObject> items,
            ArrayList<Spinner> pickers,
            ArrayList<EditText> quantities,
            ArrayList<JSONObject> lines,
            long visitId,
            String path,
            JSONObject options
    ) {
        this.activity = activity;
        this.dialog = dialog;
        this.auth = auth;
        this.items = items;
        this.pickers = pickers;
        this.quantities = quantities;
        this.lines = lines;
        this.visitId = visitId;
        this.path = path;
        this.options = options;
    }
}
