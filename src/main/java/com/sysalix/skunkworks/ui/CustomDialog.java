/*
 * A Dialog subclass built either from a layout resource with a title, or from one padded TextView
 * with an optional left icon. setAutoHide posts a delayed dismiss on a Handler. cancelAutoHide
 * removes a pending one; it runs before each reschedule and when the dialog detaches, so a closed
 * dialog gets no late dismiss.
 */
package com.sysalix.skunkworks.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.sysalix.skunkworks.utils.Logger;

public class CustomDialog extends Dialog
{
    private Handler mHandler;
    private Runnable mAutoHide;

    public CustomDialog(Context context, int titleStringId, int layoutXmlId)  {
        super(context);

        // Window features must be requested before setContentView, so this comes first; here the
        // dim is cleared and the title kept.
        removeFeatures(this, true, false);
        setTitle(titleStringId);
        setContentView(layoutXmlId);
    }

    public CustomDialog(Context context, int stringResourceId, int iconResourceId, boolean showTitle) {
        super(context);

        // The title is removed when showTitle is false.
        removeFeatures(this, true, !showTitle);

        TextView textView = new TextView(context);
        textView.setPadding(20, 40, 20, 40);
        textView.setText(stringResourceId);
        // A resource id of 0 means no icon.
        if (iconResourceId != 0) {
            Drawable icon = context.getResources().getDrawable(iconResourceId);
            textView.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
            textView.setCompoundDrawablePadding(20);
        }

        setContentView(textView);
    }

    public void setBackgroundResource(int id) {
        getWindow().setBackgroundDrawableResource(id);
    }

    /**
     * Replaces any earlier timer. new Handler() binds to the calling thread's Looper, so this must
     * run on a thread that has one.
     */
    public void setAutoHide(int ms) {
        cancelAutoHide();

        if (mHandler == null)
            mHandler = new Handler();

        mAutoHide = new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        };

        mHandler.postDelayed(mAutoHide, ms);
    }

    /**
     * Static so other dialogs can use it. A null window is only logged and nothing is changed.
     */
    public static void removeFeatures(Dialog dlg, boolean transparent, boolean featureless) {
        Window window = dlg.getWindow();
        if (window == null)
            Logger.apierror("window is null for " + dlg);
        else {
            if (transparent)
                window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            if (featureless)
                window.requestFeature(Window.FEATURE_NO_TITLE);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        cancelAutoHide();
        super.onDetachedFromWindow();
    }

    private void cancelAutoHide() {
        if (mHandler != null && mAutoHide != null) {
            mHandler.removeCallbacks(mAutoHide);
            mAutoHide = null;
        }
    }
}
