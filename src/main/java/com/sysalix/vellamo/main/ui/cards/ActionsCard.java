/*
 * Places action views in a fixed number of equal-width vertical columns inside one horizontal row
 * and fills the columns round robin. Each add, whether an inflated button or another card, goes
 * into the column at nextCol, and then nextCol moves on and wraps around. With two columns, the
 * first, third and fifth items land on the left and the second and fourth on the right.
 */
package com.sysalix.vellamo.main.ui.cards;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Space;

import com.sysalix.skunkworks.ui.AniUtils;
import com.sysalix.skunkworks.ui.cards.CardsViewBase;
import com.sysalix.vellamo.R;

/**
 * Used to place actions buttons
 * in a grid of columns (two by default).
 */
public class ActionsCard extends CardsViewBase {

    private static final int    DEFAULT_ACTIONBUTTON_LAYOUT_ID      = R.layout.card_actions_button;
    private static final int    INTERNAL_SPACING_DP                 = 0;

    /**
     * One vertical LinearLayout per column, each a child of the horizontal row built in the
     * constructor.
     */
    private final LinearLayout[] mLinearLayout;
    private final Context       mContext;
    /**
     * Must be at least 1: with 0 columns the array is empty and the first add fails at
     * mLinearLayout[0].
     */
    private final int           mCOLS;

    /**
     * Index of the column that receives the next item, always kept between 0 and mCOLS - 1.
     */
    private int                 nextCol;
    /**
     * True until the first item is added.
     */
    private boolean             mIsEmpty;

    public ActionsCard(Context context, AttributeSet attrs) {
        this(2, context, attrs);
    }

    public ActionsCard(int columns, Context context, AttributeSet attrs) {
        super(context, attrs);

        this.mCOLS = columns;
        this.mContext = context;

        //create a proxy for the layout
        LinearLayout con = new LinearLayout(context);
        con.setOrientation(LinearLayout.HORIZONTAL);
        addView(con, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        mLinearLayout = new LinearLayout[mCOLS];
        // Every column gets this same params object with weight 1.0, so the row's width is split
        // evenly among them.
        LinearLayout.LayoutParams columnsLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f);

        for (int x = 0; x < mCOLS; x ++) {
            mLinearLayout[x] = new LinearLayout(context);
            mLinearLayout[x].setOrientation(LinearLayout.VERTICAL);
            con.addView(mLinearLayout[x], columnsLp);
        }

        nextCol = 0;
        mIsEmpty = true;
    }

    public Button addAction(int actionLabelResId, OnClickListener clickListener) {
        String actionLabel = mContext.getResources().getString(actionLabelResId);
        return addActionButton(actionLabel, clickListener);
    }

    public Button addActionButton(String actionLabel, OnClickListener clickListener) {
        return addActionButton(actionLabel, DEFAULT_ACTIONBUTTON_LAYOUT_ID, clickListener);
    }

    private Button addActionButton(String actionLabel, int buttonLayoutResId, OnClickListener clickListener) {
        // The button layout must contain a Button with id android.R.id.button1; otherwise
        // findViewById returns null and setText throws. The whole inflated container goes into the
        // grid, and the inner Button is returned so the caller can change it later.
        View buttonContainer = inflateLayout(getContext(), buttonLayoutResId, this);
        Button button = (Button) buttonContainer.findViewById(android.R.id.button1);
        button.setText(actionLabel);
        button.setOnClickListener(clickListener);
        addToNextSlot(buttonContainer, null);
        return button;
    }

    public void addAction(CardsViewBase actionable) {
        LinearLayout.LayoutParams linLayParams = null;

        CardsViewBase.CardLayoutParams clp = actionable.getCardLayoutParams();
        // Card margins are copied into column params only when at least one margin is nonzero;
        // otherwise the default match-parent, wrap-content sizing is used.
        if (clp != null && (clp.leftMargin != 0 || clp.topMargin != 0 || clp.rightMargin != 0 || clp.bottomMargin != 0)) {
            linLayParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            linLayParams.setMargins(clp.leftMargin, clp.topMargin, clp.rightMargin, clp.bottomMargin);
        }

        addToNextSlot(actionable, linLayParams);
    }

    private void addToNextSlot(View actionable, LinearLayout.LayoutParams linLayParams) {
        if (mLinearLayout[nextCol].getChildCount() > 0) {
        }

        if (linLayParams == null)
            mLinearLayout[nextCol].addView(actionable, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        else
            mLinearLayout[nextCol].addView(actionable, linLayParams);

        // Advance and wrap: with mCOLS = 3, nextCol goes 0, 1, 2, 0, and so on.
        nextCol++;
        if (nextCol >= mCOLS)
            nextCol = 0;

        mIsEmpty = false;
    }

    @TargetApi(14)
    private static void addInternalSpacer(Context c, LinearLayout cards, int pixelSpace, boolean x) {
        // android.widget.Space exists only from API 14, so older versions add nothing. The spacing
        // is converted from dp to pixels, and a result of 0 or less adds no spacer. The flag x
        // puts the gap on the left edge instead of the top.
        if (Build.VERSION.SDK_INT >= 14) {
            pixelSpace = AniUtils.dp2px(pixelSpace);
            if (pixelSpace > 0) {
                LinearLayout.LayoutParams spacerLp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                if (x)
                        spacerLp.leftMargin = pixelSpace;
                else    spacerLp.topMargin = pixelSpace;
                cards.addView(new Space(c), spacerLp);
            }
        }
    }
}
