/*
 * Shows a yes/no question card whose text and background image can be set, and forwards the answer
 * to a Delegate. The first click handled with a delegate set disables both buttons and detaches
 * their listener. Each card therefore passes on at most one answer, since only the constructor
 * enables them again.
 */
package com.sysalix.vellamo.main.ui.cards;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import com.sysalix.skunkworks.ui.cards.CardsViewBaseCard;
import com.sysalix.skunkworks.ui.cards.CardsViewDefaultCard;
import com.sysalix.skunkworks.utils.Logger;
import com.sysalix.vellamo.R;

public class QuestionCard extends CardsViewDefaultCard {
    
    private static final boolean AUTO_DISABLE_ON_CLICK = true;
    
    public interface Delegate {
        void onAnswerYes();
        void onAnswerNo();
        void onQuestionDismissed();
    }

    private static final int LAUNCH_CARD_QUESTION_LAYOUT = R.layout.card_question_topbar;
    private Delegate mDelegate;

    private final View.OnClickListener mClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // Without a delegate the click is only logged and the buttons stay enabled, so the
            // user can answer once setDelegate has been called.
            if (mDelegate == null) {
                Logger.apierror("delegate not set. skipping.");
            }
            else {
                if (AUTO_DISABLE_ON_CLICK) {
                    setButtonsEnabled(false);
                }
                // Clicks from any view id other than the two answer buttons are ignored.
                switch (v.getId()) {
                    case R.id.button_yes:
                        mDelegate.onAnswerYes();
                        break;
                    case R.id.button_no:
                        mDelegate.onAnswerNo();
                        break;
                    default:
                        break;
                }
            }
        }
    };
    
    private final TextView mText;
    
    public QuestionCard(Context context) {
        super(context, LAUNCH_CARD_QUESTION_LAYOUT, CardsViewBaseCard.Elevation.Raised_Attention);
        mText = (TextView) findViewById(R.id.text);
        setButtonsEnabled(true);
    }


    public void setText(int txtId) {
        mText.setText(txtId);
    }
    
    public void setText(String query) {
        mText.setText(query);
    }
    

    public void setTextBackgroundImage(int imageResource) {
        mText.setBackgroundResource(imageResource);
        
        // If the image has a height set it as the minimum height.
        Drawable background = mText.getBackground();
        if (background != null) {
            int height = background.getIntrinsicHeight();
            // A drawable without an intrinsic size reports -1, so only positive heights are
            // applied.
            if (height > 0) {
                mText.setMinimumHeight(height);
            }
        }
    }

    
    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }


    private void setClickListeners(View.OnClickListener listener) {
        findViewById(R.id.button_yes).setOnClickListener(listener);
        findViewById(R.id.button_no).setOnClickListener(listener);
    }

    /**
     * Disabling passes a null listener, which removes the click handlers as well as greying out
     * the buttons.
     */
    private void setButtonsEnabled(boolean enabled) {
        findViewById(R.id.button_yes).setEnabled(enabled);
        findViewById(R.id.button_no).setEnabled(enabled);
        setClickListeners(enabled ? mClickListener : null);
    }
    
}
