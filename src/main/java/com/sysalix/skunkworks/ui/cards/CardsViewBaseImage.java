/*
 * Shows a single image in a card by inflating a layout that holds one ImageView and keeping a
 * reference to it. The create factory builds the card with a given drawable and top and bottom
 * margins in dp, while the attribute-set constructor shows a placeholder image. An optional click
 * animation reloads and restarts an animation resource on every click.
 */
package com.sysalix.skunkworks.ui.cards;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.sysalix.vellamo.R;

public class CardsViewBaseImage extends CardsViewBase {

    private static final int PLACEHOLDER_IMAGE = R.drawable.ic_vellamo;

    private ImageView mImageView;

    public static CardsViewBaseImage create(Context context, int imageId,
            int padTop, int padBot) {
        CardsViewBaseImage addhead = new CardsViewBaseImage(context, imageId);
        // Only top and bottom margins are set; zero for both leaves getCardLayoutParams null.
        addhead.setCardLayoutParams(0, padTop, 0, padBot);
        return addhead;
    }

    public CardsViewBaseImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, PLACEHOLDER_IMAGE);
    }

    private CardsViewBaseImage(Context context, int imageId) {
        super(context, null);
        init(context, imageId);
    }

    public void setImage(int id) {
        // The image view is null if the layout lacks that id, and then the setters ignore the
        // call.
        if (mImageView != null) {
            mImageView.setImageResource(id);
        }
    }

    public void setImageScale(ImageView.ScaleType scaleType) {
        if (mImageView != null) {
            mImageView.setScaleType(scaleType);
        }
    }

    public void setClickAnimation(final int animationResId) {
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing first makes a click during a running animation start it again from the
                // beginning.
                clearAnimation();
                Animation animation = AnimationUtils.loadAnimation(getContext(),
                        animationResId);
                startAnimation(animation);
            }
        });
    }

    private void init(Context ctx, int imageId) {
        // Replaces any previous children of the card with the image layout.
        View newroot = injectLayoutSingleRoot(ctx, R.layout.card_image_image);
        mImageView = (ImageView) newroot.findViewById(R.id.card_image_image);
        setImage(imageId);
    }
}
