/*
 * Supplies the fixed set of welcome cards to a pager. getItem creates a WelcomeFragment whose only
 * state is its page number, kept in the fragment's arguments bundle. onCreateView reads that
 * number back, picks the card's title and body strings, and inflates a shared card layout. It
 * hides the title or body when empty and shows a next arrow on every card but the last.
 */
package com.sysalix.vellamo;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sysalix.skunkworks.ui.AniUtils;
import com.sysalix.skunkworks.ui.FontUtils;
import com.sysalix.skunkworks.utils.Logger;

public class WelcomeCardsPagerAdapter extends FragmentPagerAdapter {
    
    /**
     * Bounds both getCount and the arrow rule in onCreateView, so the last card is NUM_CARDS - 1.
     */
    private static final int NUM_CARDS = 3;

    public WelcomeCardsPagerAdapter(FragmentManager fm) {
        super(fm);
    }
    
    @Override
    public Fragment getItem(int position) {
        return WelcomeFragment.create(position);
    }

    @Override
    public int getCount() {
        return NUM_CARDS;
    }
    
    // ---
    
    public static class WelcomeFragment extends Fragment {
        
        public static Fragment create(int pageNumber) {
            WelcomeFragment instance = new WelcomeFragment();
            Bundle args = new Bundle();
            // Keeping the page in the arguments bundle lets a fragment recreated by the system
            // find its page again.
            args.putInt("num", pageNumber);
            instance.setArguments(args);
            return instance;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            int page = 0;
            if (getArguments() != null) {
                // Without arguments the fragment falls back to the first card.
                page = getArguments().getInt("num");
            }
            // Every card but the last one shows an arrow to the next
            final int arrowResId = page < NUM_CARDS - 1 ? R.drawable.welcome_rightarrow : 0;
            String title = null;
            String text = null;
            
            switch (page) {
                case 0:
                    title = getString(R.string.welcome_title_1);
                    text = getString(R.string.welcome_text_1);
                    break;
                case 1:
                    title = getString(R.string.welcome_title_2);
                    text = getString(R.string.welcome_text_2);
                    break;
                case 2:
                    title = getString(R.string.welcome_title_3);
                    text = getString(R.string.welcome_text_3);
                    break;
                case 3:
                    title = getString(R.string.welcome_title_4);
                    text = getString(R.string.welcome_text_4);
                    break;
                // An unknown page leaves title and text null, so both text views are hidden below.
                default:
                    Logger.apierror("WelcomeCardsPagerAdapter: missing text at position " + page);
                    break;
            }
            
            final View card = inflater.inflate(R.layout.welcome_card1, null);
            // With no container there is no context, and the title keeps the default font.
            final Context ctx = container != null ? container.getContext() : null;
            
            final TextView tv1 = (TextView)card.findViewById(R.id.welcome_card_title);
            if (title == null || title.length() <= 0) {
                tv1.setVisibility(View.GONE);
            } else {
                // Strings are parsed as HTML, so markup in the resources is rendered as styled
                // text.
                tv1.setText(Html.fromHtml(title));
                if (ctx != null) {
                    FontUtils.applyLocalFontIfAvailable("fonts/Roboto-Light.ttf", tv1, ctx.getAssets());
                }
            }
            
            final TextView tv2 = (TextView)card.findViewById(R.id.welcome_card_text);
            if (text == null || text.length() <= 0) {
                tv2.setVisibility(View.GONE);
            } else {
                tv2.setText(Html.fromHtml(text));
            }
            
            final ImageView iv = (ImageView)card.findViewById(R.id.welcome_card_image);
            if (arrowResId != 0) {
                iv.setImageResource(arrowResId);
            } else {
                iv.setVisibility(View.GONE);
            }
            
            // 9.6 dp converted with the app's density factor and truncated, e.g. a factor of 2
            // gives 19.2, so 19 px.
            final int bottomPadding = (int) (9.6 * AniUtils.DP_TO_PIXEL);
            card.setPadding(0, 0, 0, bottomPadding);
            
            return card;
        }
        
    }

}
