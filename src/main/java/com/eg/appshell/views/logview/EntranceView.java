/*
 * Keypad that runs an unlock action once the typed keys spell ENTRANCE_PASSWORD. The constructor
 * inflates entrance_view into this LinearLayout and wires each digit key and the decimal point key
 * to update, which appends that character to a shared input buffer and compares it. The retry key
 * empties the buffer. A subclass supplies dismiss, which update calls on a match.
 */
package com.eg.appshell.views.logview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.eg.appshell.R;

import java.util.Objects;

import static com.eg.appshell.ConstKt.ENTRANCE_PASSWORD;

public abstract class EntranceView extends LinearLayout {

    /**
     * Keys typed so far. It starts empty and only grows until retry resets it, e.g. pressing 1
     * then . gives "1.".
     */
    private String input = "";

    public EntranceView(Context context) {
        this(context, null);
    }

    public EntranceView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EntranceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Inflation must come first, since every findViewById below looks up a key inside the
        // inflated layout.
        LayoutInflater.from(context).inflate(R.layout.entrance_view, this);
        findViewById(R.id.tv0).setOnClickListener(v -> update("0"));
        findViewById(R.id.tv1).setOnClickListener(v -> update("1"));
        findViewById(R.id.tv2).setOnClickListener(v -> update("2"));
        findViewById(R.id.tv3).setOnClickListener(v -> update("3"));
        findViewById(R.id.tv4).setOnClickListener(v -> update("4"));
        findViewById(R.id.tv5).setOnClickListener(v -> update("5"));
        findViewById(R.id.tv6).setOnClickListener(v -> update("6"));
        findViewById(R.id.tv7).setOnClickListener(v -> update("7"));
        findViewById(R.id.tv8).setOnClickListener(v -> update("8"));
        findViewById(R.id.tv9).setOnClickListener(v -> update("9"));
        findViewById(R.id.tvDecimalPoint).setOnClickListener(v -> update("."));
        findViewById(R.id.retry).setOnClickListener(v -> {
            input = "";
        });
    }

    /**
     * Called from the click that completes a match; the buffer is left as it is afterwards.
     */
    public abstract void dismiss();

    /**
     * Appends each key press. dismiss() fires only when the whole buffer equals ENTRANCE_PASSWORD
     * exactly. A wrong key only makes the buffer longer, so it cannot match again until retry
     * clears it.
     */
    private void update(String key) {
        input += key;
        if (Objects.equals(ENTRANCE_PASSWORD, input)) {
            dismiss();
        }
    }
}
