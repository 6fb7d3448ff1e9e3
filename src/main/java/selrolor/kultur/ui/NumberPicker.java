/*
 * Lays out, left to right, a minus button, the number, a plus button and a checkbox. Each button
 * adds its step to the current value through setCurrent, which clamps the value into the range and
 * shows it. setRange clamps the stored value again after the range changes. setEnabled reaches the
 * buttons and the number but leaves the checkbox alone, so the checkbox can still be unchecked
 * while the rest is off.
 */
package selrolor.kultur.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import selrolor.kultur.visitgentofte.R;

/**
 * Picks a whole number within a range with minus and plus buttons; mCheckbox stands for "no
 * limit" and its owner disables the picker while it is checked.
 */
public class NumberPicker extends LinearLayout {

    public final CheckBox mCheckbox;
    private final Button decrement, increment;
    private final TextView input;
    /**
     * All three start at 0, so until setRange runs every value clamps to 0.
     */
    private int start, end, current;

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        decrement = addButton(context, "-", -1);
        input = new TextView(context);
        input.setGravity(Gravity.CENTER);
        input.setMinEms(3);
        addView(input);
        increment = addButton(context, "+", 1);
        mCheckbox = new CheckBox(context);
        mCheckbox.setText(R.string.alle);
        addView(mCheckbox);
    }

    private Button addButton(Context context, String label, final int step) {
        Button button = new Button(context);
        button.setText(label);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setCurrent(current + step);
            }
        });
        addView(button);
        return button;
    }

    public void setRange(int start, int end) {
        this.start = start;
        this.end = end;
        setCurrent(current);
    }

    public void setCurrent(int value) {
        // Clamps to [start, end]: with a range of 0..500, 498 followed by three plus clicks gives
        // 499, 500, 500. If start exceeds end, start wins.
        current = Math.max(start, Math.min(end, value));
        input.setText(String.valueOf(current));
    }

    public int getCurrent() {
        return current;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        decrement.setEnabled(enabled);
        increment.setEnabled(enabled);
        input.setEnabled(enabled);
    }
}
