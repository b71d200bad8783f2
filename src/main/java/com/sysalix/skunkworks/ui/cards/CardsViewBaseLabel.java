/*
 * Shows a single text label in a card, built from a string or a string resource, by inflating a
 * text layout and keeping its TextView. Each label card sets ATTRIBUTE_PAD_HORIZONTAL when it is
 * built.
 */
package com.sysalix.skunkworks.ui.cards;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.sysalix.vellamo.R;

@SuppressLint("ViewConstructor")
public class CardsViewBaseLabel extends CardsViewBase {

    private static final String PLACEHOLDER_LABEL = "Label";

    private TextView mLabelTextView;

    public CardsViewBaseLabel(Context context, String label) {
        super(context, null);
        init(context, label);
    }

    public CardsViewBaseLabel(Context context, int string) {
        super(context, null);
        init(context, context.getString(string));
    }

    public void setText(String string) {
        if (mLabelTextView != null) {
            mLabelTextView.setText(string);
        }
    }

    private void init(Context ctx, String string) {
        View root = injectLayoutSingleRoot(ctx, R.layout.card_label_text);
        mLabelTextView = (TextView) root.findViewById(R.id.card_label_text);
        // A null label keeps whatever text the layout itself defines.
        if (string != null) {
            mLabelTextView.setText(string);
        }
        setCardAttributes(ATTRIBUTE_PAD_HORIZONTAL, true);
    }

}
