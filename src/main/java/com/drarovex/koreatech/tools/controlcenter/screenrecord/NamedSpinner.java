/*
 * Builds a vertical pair, a TextView label over a Spinner, in code and fills both from styled
 * attributes. The adapter, selection, enabled state and listener are forwarded to the inner
 * spinner, so callers treat the pair as one widget. The single constructor takes an AttributeSet,
 * so the widget is made by layout inflation.
 */
package com.drarovex.koreatech.tools.controlcenter.screenrecord;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.drarovex.koreatech.tools.controlcenter.R;

/**
 * A spinner with a label above it. The label comes from android:text and the fixed items, if
 * any, from android:entries; other lists are set through setAdapter.
 */
public class NamedSpinner extends LinearLayout {
    /**
     * Every list operation goes to this inner spinner.
     */
    private final Spinner mSpinner;

    public interface OnItemSelectedListener {
        void onItemSelected(NamedSpinner view, int position);
    }

    public NamedSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        TextView label = new TextView(context);
        mSpinner = new Spinner(context);
        addView(label);
        addView(mSpinner);

        // The text and the entries are copied out before recycle. getTextArray returns null when
        // android:entries is absent.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.NamedSpinner);
        label.setText(a.getText(R.styleable.NamedSpinner_android_text));
        CharSequence[] entries = a.getTextArray(R.styleable.NamedSpinner_android_entries);
        a.recycle();
        if (entries != null) {
            ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(context,
                    android.R.layout.simple_spinner_item, entries);
            // Sets how the expanded list rows look, apart from the closed row.
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mSpinner.setAdapter(adapter);
        }
    }

    public void setAdapter(SpinnerAdapter adapter) {
        mSpinner.setAdapter(adapter);
    }

    public SpinnerAdapter getAdapter() {
        return mSpinner.getAdapter();
    }

    /**
     * Items from android:entries are handed out as Strings, like the lists the code sets.
     */
    public Object getSelectedItem() {
        Object item = mSpinner.getSelectedItem();
        // Items from entries are CharSequence, so without toString a comparison with a String
        // through equals could fail.
        return item instanceof CharSequence ? item.toString() : item;
    }

    /**
     * A position outside the current list, such as -1, is ignored.
     */
    public void setSelectedPosition(int position) {
        SpinnerAdapter adapter = mSpinner.getAdapter();
        // E.g. with 3 items, positions -1 and 3 are ignored and the current selection stays.
        if (adapter == null || position < 0 || position >= adapter.getCount()) {
            return;
        }
        mSpinner.setSelection(position);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // ViewGroup.setEnabled does not reach its children, so the inner spinner is switched
        // explicitly.
        super.setEnabled(enabled);
        mSpinner.setEnabled(enabled);
    }

    public void setOnItemSelectedListener(final OnItemSelectedListener listener) {
        // The listener is called without a null check, and a later call replaces the earlier
        // listener.
        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                listener.onItemSelected(NamedSpinner.this, position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }
}
