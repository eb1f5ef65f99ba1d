/*
 * Folds text to FOLDED_LINES lines with an end ellipsis and switches between that and unlimited
 * lines on each click. The expanded flag tracks the state, and setText folds the view again only
 * when the text really changes.
 */
package com.calnotix.callkit.widgets.spannable;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.util.AttributeSet;

/**
 * Long text folded to a few lines; a tap unfolds it and the next tap folds it again. New text
 * starts folded.
 */
public class ExpandTextView extends AppCompatTextView {
    private static final int FOLDED_LINES = 4;

    private boolean expanded;

    public ExpandTextView(Context context) {
        this(context, null);
    }

    public ExpandTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMaxLines(FOLDED_LINES);
        setEllipsize(TextUtils.TruncateAt.END);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Setting the same text again, for example on a rebind, leaves an unfolded view unfolded.
        if (expanded && !TextUtils.equals(text, getText())) {
            expanded = false;
            setMaxLines(FOLDED_LINES);
        }
        super.setText(text, type);
    }

    @Override
    public boolean performClick() {
        expanded = !expanded;
        setMaxLines(expanded ? Integer.MAX_VALUE : FOLDED_LINES);
        // The state flips before the click listeners run, so they already see the new line limit.
        return super.performClick();
    }
}
