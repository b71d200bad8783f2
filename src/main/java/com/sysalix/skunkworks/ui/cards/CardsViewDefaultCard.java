/*
 * Builds the standard card: a vertical layout with an optional top bar holding a title, a subtitle
 * and a context button, an expandable area filled on demand, and one action button. init inflates
 * the main layout, inserts the top bar as its first child and looks up the widgets; the top bar
 * setters log an error instead of failing when a part is missing. The context button acts
 * according to ContextButtonMode. syncExpansionState pushes mIsExpanded to both the button icon
 * and the expanded container. Button clicks pass through an internal listener that can ask for
 * confirmation before calling the caller's listener.
 */
package com.sysalix.skunkworks.ui.cards;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sysalix.skunkworks.ui.AniUtils;
import com.sysalix.skunkworks.ui.UiUtils;
import com.sysalix.skunkworks.utils.Logger;
import com.sysalix.vellamo.R;
import com.sysalix.vellamo.main.ui.UIDialogs;

@SuppressLint("ViewConstructor")
public class CardsViewDefaultCard extends CardsViewBaseCard {

    /**
     * Receives swipes once it is set through setCardSwipeListener; without it, onCardSwiped only
     * logs.
     */
    public static interface SwipeListener {

        public void onDefaultCardSwiped(CardsViewDefaultCard cardsViewDefaultCard);
    }

    /**
     * NoContextMenu hides the context button, ExpanderOneLevel toggles the expanded area, and
     * ContextMenu shows an overflow icon whose click only logs.
     */
    public static enum ContextButtonMode {
        NoContextMenu,
        ExpanderOneLevel,
        ContextMenu;
    }

    private static final int DEFAULT_LAYOUT = R.layout.card_default;
    protected static final int DEFAULT_TOPBAR_LAYOUT = R.layout.card_default_topbar;

    private View mTopbar;
    private ImageButton mTopbarContextButton;
    private TextView mTopbarText;
    private TextView mTopbarSubText;
    private FrameLayout mExpandedContainer;
    private Button mButton;

    /**
     * Last drawable id put on the button, with 0 meaning none; setCardDefaultButtonDrawable uses
     * it to skip repeated updates.
     */
    private int mButtonPrevDrawableId;
    private boolean mIsExpanded;
    private ContextButtonMode mContextButtonMode;

    private String mButtonConfirmationMessage;
    private View.OnClickListener mButtonChainloadListener;
    private SwipeListener mSwipeListener;

    /**
     * Wraps the caller's listener. If a confirmation message is set, that listener runs only after
     * a positive answer in the question dialog; otherwise it runs at once. With no listener, a
     * click does nothing.
     */
    private final View.OnClickListener mButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            if (mButtonChainloadListener != null) {
                if (mButtonConfirmationMessage != null) {
                    UIDialogs.showQuestionDialog(getContext(), mButtonConfirmationMessage,
                            new UIDialogs.StandardQuestionDelegate() {
                                @Override
                                public void onPositive() {
                                    // Do a null check
                                    if (mButtonChainloadListener != null) {
                                        // The field is read when the answer arrives, so a listener
                                        // replaced while the dialog was open is the one that runs.
                                        mButtonChainloadListener.onClick(v);
                                    }
                                }
                            });
                } else {
                    mButtonChainloadListener.onClick(v);
                }
            }
        }
    };

    private final View.OnClickListener mContextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // init sets the mode to NoContextMenu, so it has a value before any click.
            switch (mContextButtonMode) {
                case ContextMenu:
                    Logger.notImplemented("activation of the context menu");
                    break;
                case ExpanderOneLevel:
                    // Toggles the state; the first expansion also builds the expanded view through
                    // syncExpansionState.
                    setCardExpanded(!mIsExpanded);
                    break;
                case NoContextMenu:
                    // Do nothing.
                    break;
                default:
                    Logger.notImplemented("context mode");
                    break;
            }
        }
    };

    public CardsViewDefaultCard(Context context, Elevation eleva) {
        super(context, null, eleva);
        // Runs after the super constructor has set the background and padding, so the layout is
        // injected into a card that already has them.
        init(context, DEFAULT_LAYOUT, DEFAULT_TOPBAR_LAYOUT);
    }

    public CardsViewDefaultCard(Context context, int topbarLayout, Elevation eleva) {
        super(context, null, eleva);
        init(context, DEFAULT_LAYOUT, topbarLayout);
    }

    public void setCardTopbarVisible(boolean nowvisible) {
        if (mTopbar != null) {
            // GONE rather than INVISIBLE, so a hidden top bar takes up no space.
            mTopbar.setVisibility(nowvisible ? View.VISIBLE : View.GONE);
        } else {
            Logger.apierror("topbar not present");
        }
    }

    public void setCardTopbarTitle(Context context, int titleStringId) {
        // A null context leaves the title unchanged instead of failing.
        if (context != null) {
            setCardTopbarTitle(context.getString(titleStringId));
        }
    }

    public void setCardTopbarTitle(String title) {
        if (mTopbarText != null) {
            // Null becomes an empty string, so the old title is cleared rather than kept.
            mTopbarText.setText(title != null ? title : "");
        } else {
            Logger.apierror("no topbar text");
        }
    }

    public void setCardTopbarTitleColor(int color) {
        if (mTopbarText != null) {
            mTopbarText.setTextColor(color);
        } else {
            Logger.apierror("no topbar text");
        }
    }

    protected void setCardTopbarTitleCompoundDrawable(int left, int top, int right, int bottom) {
        if (mTopbarText != null) {
            mTopbarText.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
        } else {
            Logger.apierror("no topbar text");
        }
    }

    protected void setCardTopbarSubTitle(Context context, int subtitleStringId) {
        if (context != null) {
            setCardTopbarSubTitle(context.getString(subtitleStringId));
        }
    }

    public void setCardTopbarSubTitle(String subTitle) {
        if (mTopbarSubText != null) {
            // Setting any subtitle, even a null or empty one, makes the subtitle view visible.
            mTopbarSubText.setVisibility(View.VISIBLE);
            mTopbarSubText.setText(subTitle != null ? subTitle : "");
        } else {
            Logger.apierror("no topbar subtext");
        }
    }

    protected View findViewInTopbarById(int id) {
        if (mTopbar != null) {
            // Returns null when the card was built without a top bar.
            return mTopbar.findViewById(id);
        } else {
            return null;
        }
    }

    public void setCardDefaultButton(String text, int drawable,
            View.OnClickListener listener) {
        // The drawable is applied even when the button ends up hidden below.
        setCardDefaultButtonDrawable(drawable);
        // A null listener keeps whatever listener was set before, so it cannot clear one.
        if (listener != null) {
            mButtonChainloadListener = listener;
            mButton.setOnClickListener(mButtonClickListener);
        }
        // Null or empty text hides the button. For example, ("", icon, l) still sets the icon and
        // listener but leaves the button GONE.
        if (text != null && !text.isEmpty()) {
            setCardDefaultButtonText(text);
            mButton.setVisibility(View.VISIBLE);
        } else {
            mButton.setText("");
            mButton.setVisibility(View.GONE);
        }
    }

    @TargetApi(14)
    protected void setCardDefaultButtonText(String text) {
        // Text containing <b> is parsed as HTML. All-caps is turned off first on API 14 and later,
        // where setAllCaps exists, so the styled text keeps its own case.
        if (text != null && text.contains("<b>")) {
            if (Build.VERSION.SDK_INT >= 14) {
                mButton.setAllCaps(false);
            }
            mButton.setText(Html.fromHtml(text));
        } else {
            mButton.setText(text);
        }
    }

    protected void setCardDefaultButtonDrawable(int drawable) {
        // Only change the drawable IF it has changed
        if (drawable != mButtonPrevDrawableId) {
            // For example, passing the same id twice updates the button once. Passing 0 on the
            // first call does nothing, because the field starts at 0.
            mButtonPrevDrawableId = drawable;
            mButton.setCompoundDrawablesWithIntrinsicBounds(mButtonPrevDrawableId, 0, 0, 0);
        }
    }

    public void setCardDefaultButtonVisible(boolean nowvisible) {
        mButton.setVisibility(nowvisible ? View.VISIBLE : View.GONE);
    }

    public void setCardDefaultButtonConfirmation(String string) {
        // Null turns the confirmation dialog off; the change applies from the next click.
        mButtonConfirmationMessage = string;
    }

    protected Button getCardDefaultButton() {
        return mButton;
    }

    protected void setCardDisabledForever(int stringRes) {
        setCardDisabledForever(getContext().getString(stringRes));
    }

    private void setCardDisabledForever(String reason) {
        // The card hides the context button, collapses, disables every descendant and blocks their
        // focus, then lays an overlay with the reason on top. Without a context button this step
        // only logs, and the rest still runs.
        setCardContextButtonMode(ContextButtonMode.NoContextMenu, false);
        setCardExpanded(false);
        UiUtils.setEnabledRecursive(this, false);
        setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        TextView infotxt = new TextView(getContext());
        int padpx = AniUtils.dp2px(8);
        infotxt.setPadding(padpx, padpx, padpx, padpx);
        infotxt.setBackgroundColor(Color.LTGRAY);
        infotxt.setTextColor(getResources().getColor(R.color.Accent));
        infotxt.setGravity(Gravity.CENTER);
        // The overlay is added after setEnabledRecursive, so it stays enabled and web links in the
        // reason text can still be tapped.
        infotxt.setMovementMethod(LinkMovementMethod.getInstance());
        infotxt.setAutoLinkMask(Linkify.WEB_URLS);
        infotxt.setLinksClickable(true);
        infotxt.setText(reason);
        RelativeLayout.LayoutParams overlayrllp =
                new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT);
        overlayrllp.alignWithParent = true;
        overlayrllp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // As the last child with MATCH_PARENT in both directions, the overlay is drawn above and
        // covers the card's content.
        addView(infotxt, overlayrllp);
    }

    protected boolean getCardExpanded() {
        return mIsExpanded;
    }

    public void setCardExpanded(boolean nowexpanded) {
        // Only a real change calls syncExpansionState, so repeated calls with the same value do
        // nothing.
        if (mIsExpanded != nowexpanded) {
            mIsExpanded = nowexpanded;
            syncExpansionState();
        }
    }

    /**
     * With topbarClicks true, the whole top bar takes the clicks, and setTopBarOnClickListener
     * disables the context button and removes its background, even after a case below set one.
     */
    public void setCardContextButtonMode(ContextButtonMode mode, boolean topbarClicks) {
        // Without a context button, the mode stays unchanged and only an error is logged.
        if (mTopbarContextButton == null) {
            Logger.apierror("no context button");
        } else {
            mContextButtonMode = mode;
            switch (mContextButtonMode) {
            case ContextMenu:
                mTopbarContextButton.setVisibility(View.VISIBLE);
                mTopbarContextButton.setBackgroundResource(R.drawable.action_background);
                mTopbarContextButton.setImageResource(R.drawable.ic_action_overflow);
                break;
            case ExpanderOneLevel:
                mTopbarContextButton.setVisibility(View.VISIBLE);
                if (!topbarClicks) {
                    mTopbarContextButton.setBackgroundResource(R.drawable.action_background);
                }
                // Sets the expand or shrink icon at once to match the current state.
                syncExpansionState();
                break;
            case NoContextMenu:
                mTopbarContextButton.setVisibility(View.GONE);
                break;
            default:
                Logger.notImplemented();
                break;
            }
            if (topbarClicks) {
                setTopBarOnClickListener(mContextClickListener);
            }
        }
    }

    public void setCardContextButtonVisible(boolean nowvisible) {
        if (mTopbarContextButton != null) {
            mTopbarContextButton.setVisibility(nowvisible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Requires a top bar: mTopbar is null for a card built with topbar layout 0, and this method
     * uses it without a check.
     */
    public void setTopBarOnClickListener(OnClickListener clicklistener) {
        if (mTopbarContextButton != null) {
            mTopbarContextButton.setBackgroundResource(0);
            mTopbarContextButton.setEnabled(false);
            mTopbarContextButton.setClickable(false);
        }
        mTopbar.setBackgroundResource(R.drawable.action_background);
        mTopbar.setOnClickListener(clicklistener);
        mTopbar.setClickable(true);
        mTopbar.setFocusable(true);
    }

    public void setCardSwipeListener(SwipeListener swipeListener) {
        mSwipeListener = swipeListener;
    }

    @Override
    protected void onCardSwiped() {
        // A set listener takes priority over any subclass behaviour; without one, only a log entry
        // is written.
        if (mSwipeListener != null) {
            mSwipeListener.onDefaultCardSwiped(this);
        } else {
            Logger.notImplemented("reimplement swipe handler in subclass");
        }
    }

    /**
     * syncExpansionState calls this the first time the card expands while its container is empty;
     * subclasses add their expanded content to parent here.
     */
    protected void onCardInjectExpandedView(FrameLayout parent,
            LayoutInflater inflater) {
        Logger.apierror("expansion menu without factory. reimplement this.");
    }

    protected void onCardCreateContextMenu(View anchor) {
        Logger.apierror("context menu without factory. reimplement this.");
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        // Logs that setTopBarOnClickListener is preferred, but still makes the card clickable and
        // focusable and installs the listener.
        Logger.apierror("wrong call! use setTopBarOnClickListener");
        // Auto-enable clicks anyhow
        setClickable(true);
        setFocusable(true);
        super.setOnClickListener(l);
    }

    /**
     * Internal
     */
    private void syncExpansionState() {
        // The icon changes only in ExpanderOneLevel mode, so an overflow icon from ContextMenu is
        // left alone.
        if (mTopbarContextButton != null
                && mContextButtonMode == ContextButtonMode.ExpanderOneLevel) {
            mTopbarContextButton
                    .setImageResource(mIsExpanded
                            ? R.drawable.ic_action_expander_shrink
                            : R.drawable.ic_action_expander_expand);
        }
        if (mExpandedContainer != null) {
            if (mIsExpanded) {
                // Built once, on the first expansion while the container is empty, and kept for
                // later toggles. For example, expand, collapse, expand calls
                // onCardInjectExpandedView once, as long as it added a child.
                if (mExpandedContainer.getChildCount() < 1) {
                    onCardInjectExpandedView(mExpandedContainer, getLayoutInflater());
                }
                mExpandedContainer.setVisibility(View.VISIBLE);
            } else {
                mExpandedContainer.setVisibility(View.GONE);
            }
        }
    }

    /*
     * Init
     */
    @SuppressLint("WrongViewCast")
    private void init(Context ctx, int mainlayout, int topbarlayout) {

        // Inject the main layout
        LinearLayout newroot = (LinearLayout) injectLayoutSingleRoot(ctx, mainlayout);

        // A topbar layout id of 0 means no top bar. Otherwise the top bar is inserted at index 0
        // so it sits above the main layout's own children. Its subtitle and context button may be
        // missing from a custom top bar layout.
        if (topbarlayout != 0) {
            // Add topbar.
            mTopbar = inflateLayout(ctx, topbarlayout, newroot);

            // Set fields and configure.
            mTopbarText = (TextView) mTopbar.findViewById(R.id.card_topbar_text);
            mTopbarSubText = (TextView) mTopbar.findViewById(R.id.card_topbar_subtext);
            mTopbarContextButton =
                    (ImageButton) mTopbar.findViewById(R.id.card_topbar_contextmenu);
            if (mTopbarContextButton != null) {
                mTopbarContextButton.setOnClickListener(mContextClickListener);
            }

            // Add to layout.
            newroot.addView(mTopbar, 0);
        } else {
            mTopbar = null;
            mTopbarText = null;
            mTopbarSubText = null;
            mTopbarContextButton = null;
        }

        // Fetch the rest of the main layout to the fields
        mExpandedContainer = (FrameLayout) newroot
                .findViewById(R.id.card_expanded);
        // The main layout must contain card_expanded and card_button, because both are used here
        // without null checks. Both start hidden; the button shows only through
        // setCardDefaultButton or setCardDefaultButtonVisible.
        mExpandedContainer.setVisibility(View.GONE);
        mButton = (Button) newroot.findViewById(R.id.card_button);
        mButton.setVisibility(View.GONE);

        // Init the variables
        mButtonPrevDrawableId = 0;
        mIsExpanded = false;
        mContextButtonMode = ContextButtonMode.NoContextMenu;

        // This is class is NOT meant to be clicked.
        // By default, we do NOT consume any event.
        setClickable(false);
    }
}
