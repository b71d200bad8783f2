/*
 * Drives the main toolbar, which shows one of three panels at a time through a shared fading
 * PanelSwitcher: workspace navigation, a running operation, or a back bar with a title.
 * setToolbarConfig records the requested type, sets up and activates the matching panel, then
 * calls syncComponentsState. That call shows the overflow button only on the workspace panel and
 * only while overflow is required. Button listeners start as a placeholder that logs an error
 * until the owner installs real ones. When the build forces the overflow button off, the button is
 * hidden at construction and the overflow setters do nothing.
 */
package com.sysalix.vellamo.main.ui;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.sysalix.skunkworks.ui.AniUtils;
import com.sysalix.skunkworks.ui.PanelSwitcher;
import com.sysalix.skunkworks.utils.Logger;
import com.sysalix.vellamo.R;
import com.sysalix.vellamo.shared.VellamoBuildConfig;

import java.lang.ref.WeakReference;

class UIToolbar {
	/**
	 * Chooses the panel that setToolbarConfig shows: Workspace shows the navigation panel,
	 * Operation the operation panel and Back the go-back panel.
	 */
	enum Type {
		Workspace, Operation, Back
	}
	
	/**
	 * Fade durations in milliseconds; the switcher values also time the overflow button's fades.
	 */
	private static final int SWITCHER_FADEIN_MS = 500;
	private static final int SWITCHER_FADEOUT_MS = 400;
	private static final int OPERATION_IMAGE_FADEIN_MS = 300;
	private static final int NAVIGATION_SUBTITLE_FADEIN_MS = 1200;
	
	
	/**
	 * True unless the build-config flag is set; in that case the overflow button is removed and
	 * mOverflowToggle stays null.
	 */
	private static final boolean FORCE_OVERFLOW_BUTTON_OFF = !VellamoBuildConfig.QUALCOMM_INTERNAL;
	
	/**
	 * Hides a view once its fade-out ends. The view is held through a weak reference, so a pending
	 * callback does not keep it reachable; if the view has already been collected, nothing
	 * happens.
	 */
	private static class HideAnimationCallback implements AniUtils.AniCallbacks {
		private final WeakReference<View> mView;
		public HideAnimationCallback (View view) {
			mView = new WeakReference<View>(view);
		}
		
		@Override
		public void onEnd() {
			if (mView != null) {
				final View view = mView.get();
				if (view != null)
					view.setVisibility(View.GONE);
			}
		}
	};
	
	private class OperationContainer extends PanelSwitcher.SimpleSwitchablePanel {
		private final TextView mText;
		private final ImageView mImage;
		private final TextView mButton;
		public OperationContainer(Context context, View opRootView) {
			super(mPanelSwitcher, opRootView);
			mImage = (ImageView)opRootView.findViewById(R.id.main_toolbar_operation_img);
			mText = (TextView)opRootView.findViewById(R.id.main_toolbar_operation_text);
			mButton = (TextView)opRootView.findViewById(R.id.main_toolbar_operation_button);
		}
		
		/**
		 * An icon id of 0 hides the image, and any other id shows it and fades it in. cancellable
		 * chooses both the button's text and its left drawable, which is padded by 8 dp.
		 */
		void setup(String labelText, int icon, boolean cancellable) {			
			if (icon != 0) {
				mImage.setImageResource(icon);
				mImage.setVisibility(View.VISIBLE);
				AniUtils.animateFadeIn(mImage, OPERATION_IMAGE_FADEIN_MS, null);
			}
			else
				mImage.setVisibility(View.GONE);
			
			mText.setText(labelText);
			mButton.setText(cancellable ? R.string.operation_button_cancel : R.string.operation_button_ok);
			mButton.setCompoundDrawablesWithIntrinsicBounds(
					cancellable ? R.drawable.ic_inverted_action_cancel : R.drawable.ic_inverted_action_ok, 0, 0, 0);
			mButton.setCompoundDrawablePadding(AniUtils.dp2px(8));
		}
		
		void setButtonClickListener(View.OnClickListener listener) {
			mButton.setOnClickListener(listener);
		}
		
		void hideProgress() { }
	}
	
	private class GoBackContainer extends PanelSwitcher.SimpleSwitchablePanel {
		private final Resources mResources;
		private final View mRootView;
		private final TextView mTitle;
		private final TextView mSubtitle;
		private final ImageButton mButton;
		
		public GoBackContainer(Context context, View gbRootView) {
			super(mPanelSwitcher, gbRootView);
			mResources = context.getResources();
			mRootView = gbRootView;
			mButton = (ImageButton)gbRootView.findViewById(R.id.main_toolbar_goback_button);
			mTitle = (TextView)gbRootView.findViewById(R.id.main_toolbar_goback_title);
			mSubtitle = (TextView)gbRootView.findViewById(R.id.main_toolbar_goback_subtitle);
			mSubtitle.setVisibility(View.INVISIBLE);
		}
		
		/**
		 * A null title or subtitle is shown as empty text.
		 */
		public void setup(String title, String subtitle, int bkColor) {
			if (title == null)
				title = "";
			if (subtitle == null)
				subtitle = "";
			// Read before the text changes. The subtitle starts INVISIBLE, so it fades in only
			// while it is not yet visible, as on the first setup, and afterwards its text just
			// updates.
			final boolean subtitleAppearsWithAnimation = (mSubtitle.getVisibility() != View.VISIBLE);
			mTitle.setText(title);
			mSubtitle.setText(subtitle);
			mRootView.setBackgroundColor(bkColor);
			// calculate brightness: if the bk color is light, use the inverted text colors
			final int r = (bkColor) & 0xFF;
			final int g = (bkColor >> 8) & 0xFF;
			final int b = (bkColor >> 16) & 0xFF;
			final int typicalBrightness = (r + g + b) / 3;
			final boolean useInverted;
			useInverted = typicalBrightness > 200;
			mTitle.setTextColor(mResources.getColor(useInverted ? 
					R.color.MainToolbarGoBackTitleInvertedColor : R.color.MainToolbarGoBackTitleColor));
			mSubtitle.setTextColor(mResources.getColor(useInverted ? 
					R.color.MainToolbarGoBackSubtitleInvertedColor : R.color.MainToolbarGoBackSubtitleColor));
			if (subtitleAppearsWithAnimation)
				AniUtils.animateFadeIn(mSubtitle, NAVIGATION_SUBTITLE_FADEIN_MS, null);
		}
		
		void setButtonClickListener(View.OnClickListener listener) {
			mButton.setOnClickListener(listener);
		}
	}
	
	/**
	 * The workspace panel adds no behaviour beyond its base class.
	 */
	private class NavigationContainer extends PanelSwitcher.SimpleSwitchablePanel {
		NavigationContainer(Context context, View prodRootView) {
			super(mPanelSwitcher, prodRootView);
			// nothing, actually, except for the default ctor
		}
	}

	
	/**
	 * Null until the first setToolbarConfig; syncComponentsState treats null like any type other
	 * than Workspace.
	 */
	private Type mToolbarType = null; /** Most recent toolbar type */
	private final View mWheelView;
	
	private final ImageButton mOverflowToggle;
	/**
	 * The overflow state last applied, so syncComponentsState animates only when the state really
	 * changes.
	 */
	private boolean mLastOverflowPresent;
	/**
	 * Whether the owner wants the overflow button; the button is shown only when this is true and
	 * the toolbar is in Workspace mode.
	 */
	private boolean mOverflowRequired = !FORCE_OVERFLOW_BUTTON_OFF; //by default: visible unless forced off

	/**
	 * A placeholder listener installed on every button at construction; a click before the owner
	 * sets a real listener only logs an error.
	 */
	private final View.OnClickListener mDummyClickTeller = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Logger.apierror("onclick not set for the button");			
		}	
	};
	
	private final PanelSwitcher mPanelSwitcher;
	private final GoBackContainer mGoBackContainer;
	private final OperationContainer mOperationContainer;
	private final NavigationContainer mNavigationContainer;
	
	public UIToolbar(Context context, ViewGroup rootView) {
		// Must be created first, because the inner panel constructors pass mPanelSwitcher to their
		// base class and would otherwise pass null.
		mPanelSwitcher = new PanelSwitcher.SimpleFadingSwitcher(SWITCHER_FADEIN_MS, SWITCHER_FADEOUT_MS, true, rootView);
		mOperationContainer = new OperationContainer(context, rootView.findViewById(R.id.main_toolbar_operation));
		mOperationContainer.hideProgress();
		setOnOperationButtonClickListener(mDummyClickTeller);
		mNavigationContainer = new NavigationContainer(context, rootView.findViewById(R.id.main_toolbar_product));

		mGoBackContainer = new GoBackContainer(context, rootView.findViewById(R.id.main_toolbar_goback));
		setOnGoBackButtonClickListener(mDummyClickTeller);
		
		if (FORCE_OVERFLOW_BUTTON_OFF) {
			rootView.findViewById(R.id.main_toolbar_overflow).setVisibility(View.GONE);
			mOverflowToggle = null;
			mLastOverflowPresent = false;
		}
		else {
			mOverflowToggle = (ImageButton) rootView.findViewById(R.id.main_toolbar_overflow);
			mOverflowToggle.setBackgroundResource(R.drawable.action_background);
			mOverflowToggle.setImageResource(R.drawable.ic_action_int_menu);
			// The starting state comes from the layout, so the first sync animates only if the
			// wanted state differs.
			mLastOverflowPresent = mOverflowToggle.getVisibility() == View.VISIBLE;
		}
		
		mWheelView = rootView.findViewById(R.id.main_toolbar_wheel);
		setOnWheelButtonClickListener(mDummyClickTeller);
	}
	
	
	public void setOnOperationButtonClickListener(View.OnClickListener listener) {
		mOperationContainer.setButtonClickListener(listener);
	}
	
	public void setOnGoBackButtonClickListener(View.OnClickListener listener) {
		mGoBackContainer.setButtonClickListener(listener);
	}	
	
	public void setOnWheelButtonClickListener(View.OnClickListener listener) {
		mWheelView.setOnClickListener(listener);
	}
	
	/**
	 * Returns null when the build forces the overflow button off.
	 */
	public View getOverflowMenuButton() { return mOverflowToggle; } //may be null

	/**
	 * iconOrColor is a drawable id for Operation, a background colour for Back, and unused for
	 * Workspace. subtitle is used only by Back, and cancellable only by Operation.
	 */
	public void setToolbarConfig(Type toolbarType, String title, String subtitle, int iconOrColor,	boolean cancellable) {
		mToolbarType = toolbarType;
		switch (mToolbarType) {
			case Workspace: mNavigationContainer.activateAndAppear(); break;
			case Operation: mOperationContainer.setup(title, iconOrColor, cancellable); mOperationContainer.activateAndAppear(); break;
			case Back: mGoBackContainer.setup(title, subtitle, iconOrColor); mGoBackContainer.activateAndAppear(); break;
			default: Logger.notImplemented(); break;
		}
		syncComponentsState();
	}

	/**
	 * Ignored when the button was removed at construction; an unchanged value skips the resync.
	 */
	public void setOverflowRequired(boolean on) {
		if (mOverflowToggle != null) {
			if (mOverflowRequired != on) {
				mOverflowRequired = on;
				syncComponentsState();
			}
		}
	}
	
	private void syncComponentsState() {
		// For example, with overflow required, Workspace shows the button, and switching to Back
		// hides it again.
		final boolean shouldBeVisible = mOverflowRequired && mToolbarType == Type.Workspace;
		if (mLastOverflowPresent != shouldBeVisible) {
			mLastOverflowPresent = shouldBeVisible;
			if (mOverflowToggle != null) {
				// The button is disabled as it fades out so that the fading button cannot be
				// clicked; the callback sets it to GONE once the animation ends.
				mOverflowToggle.setEnabled(mLastOverflowPresent);
				
				if (mLastOverflowPresent)
					AniUtils.animateFadeIn(mOverflowToggle, SWITCHER_FADEIN_MS, null);
				else
					AniUtils.animateFadeOut(mOverflowToggle, SWITCHER_FADEIN_MS, new HideAnimationCallback(mOverflowToggle));
			}
		}
	}
}
