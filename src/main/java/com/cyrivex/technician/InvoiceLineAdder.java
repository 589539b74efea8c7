/*
 * A Runnable that holds a MainActivity, four ArrayLists and a LinearLayout captured at creation.
 * When run, it passes them in a fixed order to one static MainActivity method.
 */
package com.cyrivex.technician;

import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.ArrayList;

import org.json.JSONObject;

public final class InvoiceLineAdder
        implements Runnable {
    public final MainActivity
            activity;
    public final ArrayList<JSONObject> items;
    public final ArrayList<String> labels;
    public final LinearLayout rows;
    public final ArrayList<Spinner> pickers;
    public final ArrayList<EditText> quantities;

    @Override
    public final void run() {
        // The argument order must match the method's parameters: the activity, two lists, the
        // layout, then two more lists.
        MainActivity.addInvoiceLine(
            this.activity,
            this.items,
            this.labels,
            this.rows,
            this.pickers,
            this.quantities
        );
    }

    /**
     * Stores each argument in the field of the same name, in the constructor's order.
     */
    public InvoiceLineAdder(
            MainActivity activity,
            ArrayList<JSONObject> items,
            ArrayList<String> labels,
            LinearLayout rows,
            ArrayList<Spinner> pickers,
            ArrayList<EditText> quantities
    ) {
        this.activity = activity;
        this.items = items;
        this.labels = labels;
        this.rows = rows;
        this.pickers = pickers;
        this.quantities = quantities;
    }
}
