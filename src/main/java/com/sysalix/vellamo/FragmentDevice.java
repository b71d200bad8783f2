/*
 * Shows the device's hardware and system information in two panes held by a view switcher. The
 * overview pane is an x-ray image with labelled legend items, and the detailed pane holds one HTML
 * text block per information category. onCreateView inflates the layout, caches the switcher and
 * both panes, wires the legend and the back control to onClick, fills both panes, and plays the
 * overview intro. Clicks flip between panes, and mShowingOverview records which pane is current so
 * only the matching control acts. When light animations are enabled, leaving the overview plays a
 * staggered outro on its items, and returning replays the intro.
 */
package com.sysalix.vellamo;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PointF;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.sysalix.skunkworks.ui.AniUtils;
import com.sysalix.skunkworks.ui.SwLegendOverlay;
import com.sysalix.skunkworks.ui.SwViewSwitcherLayout;
import com.sysalix.skunkworks.utils.AndroidTargetInfo;
import com.sysalix.skunkworks.utils.Logger;
import com.sysalix.vellamo.shared.VellamoInfo;

/**
 * The fragment is its own click listener, for both the overview legend and the detailed pane's
 * back control.
 */
public class FragmentDevice extends Fragment implements View.OnClickListener
{

   public static FragmentDevice newInstance() {
      return new FragmentDevice();
   }

   /**
    * Passed to switchToView as the delay argument when switching to the detailed pane with light
    * animation; without animation the delay is 0.
    */
   private static final int DELAY_SWITCH_TO_DETAILED = 300;

   private SwViewSwitcherLayout mSwitcher;
   private View mOverview;
   private View mDetailed;
   /**
    * Records which pane onClick treats as current: true for switcher index 0, the overview, and
    * false for index 1, the detailed pane.
    */
   private boolean mShowingOverview;

   /**
    * The fields stay null until onCreateView runs, and onClick relies on that to ignore early
    * clicks.
    */
   public FragmentDevice() {
      mSwitcher = null;
      mOverview = null;
      mDetailed = null;
      mShowingOverview = true;
   }

   @Override
   public View onCreateView(LayoutInflater inflater,
                            ViewGroup container, Bundle savedInstanceState) {
      // attachToRoot is false because the returned view is handed back to the fragment machinery
      // rather than added to container here.
      View contentView = inflater.inflate(R.layout.fragment_device, container, false);
      
      mSwitcher = (SwViewSwitcherLayout)contentView.findViewById(R.id.frag_device_switcher);
      mOverview = contentView.findViewById(R.id.frag_device_overview);
      mDetailed = contentView.findViewById(R.id.frag_device_detailed);
      // The whole legend overlay acts as the button that opens the detailed pane.
      mOverview.findViewById(R.id.frag_sysinfo_overview_legend).setOnClickListener(this);
      mDetailed.findViewById(R.id.device_details_back).setOnClickListener(this);

      // Customize
      customizeOverview();
      // customizeOverview registers the views with the legend before the intro asks the legend for
      // them through getLegendItem, so this order must be kept.
      customizeDetailed();

      // Play on-load animations
      playOverviewIntroAnimation(mOverview);

      return contentView;
   }

   private void switchToOverview() {
      mShowingOverview = true;
      // The switch to index 0 uses no delay, and the intro is replayed only when light animations
      // are on.
      mSwitcher.switchToView(0, VellamoInfo.ENABLE_LIGHT_ANIM, 0, false);
      if (VellamoInfo.ENABLE_LIGHT_ANIM) playOverviewIntroAnimation(mOverview);
   }

   private void switchToDetailed() {
      mShowingOverview = false;
      // Index 1 is the detailed pane; the delay applies only when the switch is animated, and the
      // outro below starts at the same time as the switch request.
      mSwitcher.switchToView(1, VellamoInfo.ENABLE_LIGHT_ANIM,
                                VellamoInfo.ENABLE_LIGHT_ANIM ? DELAY_SWITCH_TO_DETAILED : 0,
                                true);
      if (VellamoInfo.ENABLE_LIGHT_ANIM) playOverviewOutroAnimation(mOverview);
   }

   @Override
   public void onClick(View v) {
      // Ignore clicks until the views have been set up.
      if (mSwitcher == null || mDetailed == null || mOverview == null) return;

      // Both conditions must match, so a click on the hidden pane's control does nothing, for
      // example the legend while the detailed pane is showing.
      if (mShowingOverview && v.getId() == R.id.frag_sysinfo_overview_legend) {
         switchToDetailed();
      } else if (!mShowingOverview && v.getId() == R.id.device_details_back) {
         switchToOverview();
      }
   }

   private void customizeOverview() {
      // References
      View overview = mOverview;
      SwLegendOverlay legend = (SwLegendOverlay)overview.findViewById(R.id.frag_sysinfo_overview_legend);
      // The landscape flag picks the "tablet" image set and a longer separator start; otherwise
      // the "phone" values are used.
      String imgtype = (VellamoInfo.ORIENTATION_LAND ? "tablet" : "phone");
      Context ctx = overview.getContext();
      Display display = ((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE)).
                           getDefaultDisplay();
      DisplayMetrics metrics = new DisplayMetrics();
      display.getMetrics(metrics);

      // Find and set correct xray
      ImageView xray = (ImageView)overview.findViewById(R.id.frag_sysinfo_xray);
      int ncpus = AndroidTargetInfo.getMultiCoreCount();
      // Only 1, 2 and 4 core images are looked up, so any other count, such as 8 or 0, logs a
      // warning and falls back to the 1-core image.
      if (ncpus != 1 && ncpus != 2 && ncpus != 4) {
         Logger.warn("FragmentDevice.customizeOverview: Can't find pic for " +
                     ncpus + " cpus.");
         ncpus = 1;
      }
      // For example, a portrait device with 4 cores gives "devinfo_phonecore_4".
      String resName = "devinfo_" + imgtype + "core_" + ncpus;
      Resources r = getResources();
      int drawableId = r.getIdentifier(resName, "drawable", ctx.getPackageName());
      // getIdentifier returns 0 when no such drawable exists, and then the image from the layout
      // is kept.
      if (drawableId != 0) {
         xray.setImageResource(drawableId);
      }

      // Fixed label width of 180 dp in pixels; with a DP_TO_PIXEL of 2.0 this is 360 px, shared by
      // every label and used as the base for each separator width.
      int horwidth_dppixel = (int) (180 * AniUtils.DP_TO_PIXEL);

      TextView text;

      text = (TextView)overview.findViewById(R.id.frag_sysinfo_overview_model);
      // Each label keeps the caption text from the layout and appends the value in italics.
      // Concatenating getText() makes the caption plain text before it is parsed as HTML.
      text.setText(Html.fromHtml(text.getText() + " <i>" +
                                 AndroidTargetInfo.getSafeModelName() +
                                 "</i>"));
      text.setWidth(horwidth_dppixel);
      TextView overview_model = text;

      text = (TextView)overview.findViewById(R.id.frag_sysinfo_overview_board);
      // On a Snapdragon chipset a fixed name is shown; otherwise the build's board name is shown.
      text.setText(Html.fromHtml(text.getText() + " <i>" +
                                 (AndroidTargetInfo.isSnapChipset() ?
                                       "Snapdragon" :
                                       Build.BOARD) +
                                 "</i>"));
      text.setWidth(horwidth_dppixel);
      TextView overview_board = text;

      text = (TextView)overview.findViewById(R.id.frag_sysinfo_overview_cpu);
      text.setText(Html.fromHtml(text.getText() + " <i>" +
                                 AndroidTargetInfo.getMultiCoreCount() + " cores, " +
                                 AndroidTargetInfo.getMaxFreq() +
                                 "</i> MHz"));
      text.setWidth(horwidth_dppixel);
      TextView overview_cpu = text;

      text = (TextView)overview.findViewById(R.id.frag_sysinfo_overview_ram);
      // MemTotal is divided by 1024 to give the MB shown. The division is already integer, so
      // 2097152 becomes 2048 and any remainder is dropped before Math.round.
      text.setText(Html.fromHtml(text.getText() + " <i>" +
                                 Math.round(AndroidTargetInfo.getInfo(AndroidTargetInfo.INFO_MEMORY).optLong("MemTotal") / 1024L) +
                                 "</i> MB"));
      text.setWidth(horwidth_dppixel);
      TextView overview_ram= text;

      text = (TextView)overview.findViewById(R.id.frag_sysinfo_overview_screen);
      // Uses the default display's reported width and height in pixels, e.g. "1080x1920 px".
      text.setText(Html.fromHtml(text.getText() + " <i>" +
                                 display.getWidth() + "x" + display.getHeight() +
                                 "</i> px"));
      text.setWidth(horwidth_dppixel);
      TextView overview_screen_resolution = text;

      TextView overview_details = (TextView) overview.findViewById
            (R.id.frag_sysinfo_overview_details);

      // Vertical step of 14 dp between stacked labels in the legend chain below.
      final int vertspace_dppixel = (int) (14 * AniUtils.DP_TO_PIXEL);

      // Non-associated xray item
      legend.addViewItem(null, xray, 6,
                    new PointF(horwidth_dppixel / 2, 0));
      legend.addViewItem(xray, overview_details, 10,
                    new PointF(0, 0));

      // cpu hangs off the x-ray 18 dp up. board sits 14 dp above cpu and model 14 dp above board,
      // while ram sits 14 dp below cpu and screen 14 dp below ram.
      legend.addViewItem(xray, overview_cpu, 7,
                    new PointF(0, -(18 * AniUtils.DP_TO_PIXEL)));
      legend.addViewItem(overview_cpu, overview_board, 2,
                    new PointF(0, -vertspace_dppixel));
      legend.addViewItem(overview_board, overview_model, 2,
                    new PointF(0, -vertspace_dppixel));
      legend.addViewItem(overview_cpu, overview_ram, 11,
                    new PointF(0, vertspace_dppixel));
      legend.addViewItem(overview_ram, overview_screen_resolution,
                    11,
                    new PointF(0, vertspace_dppixel));

      // Extra separator length in dp: 1 for the phone layout and 9 for the tablet layout.
      int lineLenStart = (imgtype.equals("phone") ? 1 : 9);

      // Size the horizontal separators.
      TextView model_separator = (TextView) overview.findViewById
            (R.id.frag_sysinfo_overview_model_separator);
      // Each separator is the label width plus (lineLenStart + a per-row extra) dp, truncated
      // separately. For a phone's cpu row that is 180 dp plus 47 dp.
      model_separator.setWidth(horwidth_dppixel +
                               (int)(lineLenStart * AniUtils.DP_TO_PIXEL));
      // A 1.5 dp line; with a factor of 1.0 this truncates to 1 px.
      model_separator.setHeight((int)(1.5 * AniUtils.DP_TO_PIXEL));

      TextView board_separator = (TextView) overview.findViewById
            (R.id.frag_sysinfo_overview_board_separator);
      board_separator.setWidth(horwidth_dppixel +
                               (int)((lineLenStart + 21) * AniUtils.DP_TO_PIXEL));
      board_separator.setHeight((int)(1.5 * AniUtils.DP_TO_PIXEL));

      TextView cpu_separator = (TextView) overview.findViewById
            (R.id.frag_sysinfo_overview_cpu_separator);
      cpu_separator.setWidth(horwidth_dppixel +
                             (int)((lineLenStart + 46) * AniUtils.DP_TO_PIXEL));
      cpu_separator.setHeight((int)(1.5 * AniUtils.DP_TO_PIXEL));

      TextView ram_separator = (TextView) overview.findViewById
            (R.id.frag_sysinfo_overview_ram_separator);
      ram_separator.setWidth(horwidth_dppixel +
                             (int)((lineLenStart + 36) * AniUtils.DP_TO_PIXEL));
      ram_separator.setHeight((int)(1.5 * AniUtils.DP_TO_PIXEL));

      TextView screen_separator = (TextView) overview.findViewById
            (R.id.frag_sysinfo_overview_screen_separator);
      screen_separator.setWidth(horwidth_dppixel +
                                (int)((lineLenStart + 13)  * AniUtils.DP_TO_PIXEL));
      screen_separator.setHeight((int)(1.5 * AniUtils.DP_TO_PIXEL));

      // Each separator is anchored to its label, and each knob to its separator, without an
      // explicit offset.
      legend.addViewItem(overview_model, model_separator,
                                          11);
      legend.addViewItem(model_separator,
                    overview.findViewById(R.id.frag_sysinfo_overview_model_separatorknob),
                    4);

      legend.addViewItem(overview_board, board_separator,
                                          11);
      legend.addViewItem(board_separator,
                    overview.findViewById(R.id.frag_sysinfo_overview_board_separatorknob),
                    4);

      legend.addViewItem(overview_cpu, cpu_separator, 11);
      legend.addViewItem(cpu_separator,
                    overview.findViewById(R.id.frag_sysinfo_overview_cpu_separatorknob),
                    4);

      legend.addViewItem(overview_ram, ram_separator, 11);
      legend.addViewItem(ram_separator,
                    overview.findViewById(R.id.frag_sysinfo_overview_ram_separatorknob),
                    4);

      legend.addViewItem(overview_screen_resolution, screen_separator, 11);
      legend.addViewItem(screen_separator,
                    overview.findViewById(R.id.frag_sysinfo_overview_screen_separatorknob),
                    4);
   }

   /**
    * Fills seven detail text views, each from one category of device information.
    */
   private void customizeDetailed() {
      setDetailHtml(R.id.device_details_systeminfo, AndroidTargetInfo.INFO_OS);
      setDetailHtml(R.id.device_details_devinfo, AndroidTargetInfo.INFO_DEVICE);
      setDetailHtml(R.id.device_details_screeninfo, AndroidTargetInfo.INFO_SCREEN);
      setDetailHtml(R.id.device_details_cpuinfo, AndroidTargetInfo.INFO_CPU);
      setDetailHtml(R.id.device_details_meminfo, AndroidTargetInfo.INFO_MEMORY);
      setDetailHtml(R.id.device_details_storageinfo, AndroidTargetInfo.INFO_STORAGE);
      setDetailHtml(R.id.device_details_sensinfo, AndroidTargetInfo.INFO_SENSORS);
   }

   private void setDetailHtml(int textViewId, String infoTag) {
      String html = AndroidTargetInfo.getDeviceinfoHtml(infoTag);
      // A null or empty result shows the localized "not available" string instead of a blank view.
      if (html == null || html.length() < 1) {
         html = mDetailed.getResources().getString(R.string.device_details_n_a);
      }
      final TextView t = (TextView) mDetailed.findViewById(textViewId);
      t.setText(Html.fromHtml(html));
   }
   
   /**
    * Builds the same set of views as the outro, but animates them in. The intro staggers items and
    * delays their text, while the outro hides everything as it finishes.
    */
   private static void playOverviewIntroAnimation(View overview) {
      SwLegendOverlay legend = (SwLegendOverlay) overview.findViewById(
          R.id.frag_sysinfo_overview_legend);
      // Items are looked up through the legend, which returns its own entry for each registered
      // view.
      View xray = legend.getLegendItem(overview.findViewById(R.id.frag_sysinfo_xray));
      View model = legend.getLegendItem(overview.findViewById(
            R.id.frag_sysinfo_overview_model));
      View board = legend.getLegendItem(overview.findViewById(
            R.id.frag_sysinfo_overview_board));
      View cpu = legend.getLegendItem(overview.findViewById(
            R.id.frag_sysinfo_overview_cpu));
      View ram = legend.getLegendItem(overview.findViewById(
            R.id.frag_sysinfo_overview_ram));
      View screen = legend.getLegendItem(overview.findViewById(
            R.id.frag_sysinfo_overview_screen));
      // The details view is found directly in the legend's hierarchy rather than through
      // getLegendItem.
      View details = legend.findViewById(R.id.frag_sysinfo_overview_details);

      View model_separator = legend.getLegendItem(overview.findViewById(
            R.id.frag_sysinfo_overview_model_separator));
      View board_separator = legend.getLegendItem(overview.findViewById(
            R.id.frag_sysinfo_overview_board_separator));
      View cpu_separator = legend.getLegendItem(overview.findViewById(
            R.id.frag_sysinfo_overview_cpu_separator));
      View ram_separator = legend.getLegendItem(overview.findViewById(
            R.id.frag_sysinfo_overview_ram_separator));
      View screen_separator = legend.getLegendItem(overview.findViewById(
            R.id.frag_sysinfo_overview_screen_separator));

      Context ctx = overview.getContext();

      // Clearing first drops any outro still attached, so the intro replaces it instead of
      // competing with it.
      xray.clearAnimation();
      xray.setAnimation(AnimationUtils.loadAnimation(ctx,
               R.anim.sysinfo_xray_intro));

      // Items are staggered by 100 ms: model at 0, board 100, cpu 200, ram 300, and screen and
      // details both at 400.
      int evAniOffset = 0;

      playOverviewItemIntro (ctx, model, model_separator,
                              overview.findViewById(R.id.frag_sysinfo_overview_model_separatorknob),
                              evAniOffset);
      playOverviewItemIntro (ctx, board, board_separator,
                              overview.findViewById(R.id.frag_sysinfo_overview_board_separatorknob),
                              evAniOffset + 100);
      playOverviewItemIntro (ctx, cpu, cpu_separator,
                              overview.findViewById(R.id.frag_sysinfo_overview_cpu_separatorknob),
                              evAniOffset + 200);
      playOverviewItemIntro (ctx, ram, ram_separator,
                              overview.findViewById(R.id.frag_sysinfo_overview_ram_separatorknob),
                              evAniOffset + 300);
      playOverviewItemIntro (ctx, screen, screen_separator,
                              overview.findViewById(R.id.frag_sysinfo_overview_screen_separatorknob),
                              evAniOffset + 400);
      // The details item has no separator or knob, so only its text is animated.
      playOverviewItemIntro (ctx, details, null, null, evAniOffset + 400);
   }

   private static void playOverviewItemIntro(Context ctx, View item, View separator,
                                             View separatorKnob, int evAniOffset) {
      // A null item, such as a view the legend has no entry for, is skipped entirely.
      if (item == null || ctx == null) return;

           Animation aniSeperatorF = AnimationUtils.loadAnimation(ctx,
                    R.anim.sysinfo_separator_intro);
      final Animation aniKnob1 = AnimationUtils.loadAnimation(ctx,
                    R.anim.sysinfo_knob_intro);
           Animation aniInfoF  = AnimationUtils.loadAnimation(ctx,
                    R.anim.sysinfo_item_intro);

      aniSeperatorF.setStartOffset(evAniOffset);
            aniKnob1.setStartOffset(evAniOffset);
            // The text starts 1000 ms after its separator and knob; the screen row's text
            // therefore begins at 1400 ms.
            aniInfoF.setStartOffset(evAniOffset + 1000);

      item.clearAnimation();
      item.setAnimation(aniInfoF);
      // Visibility is restored explicitly because the outro leaves every animated view INVISIBLE.
      item.setVisibility(View.VISIBLE);

      if (separator != null) {
         separator.clearAnimation();
         separator.setAnimation(aniSeperatorF);
         separator.setVisibility(View.VISIBLE);

         // A knob is animated only when a separator was given, so a knob passed without a
         // separator is left untouched.
         if (separatorKnob != null) {
            separatorKnob.clearAnimation();
            separatorKnob.setAnimation(aniKnob1);
            separatorKnob.setVisibility(View.VISIBLE);
         }
      }
   }

   /**
    * Mirror of the intro used when leaving the overview. The x-ray and every item animate out with
    * short staggered offsets.
    */
   private static void playOverviewOutroAnimation(View overview) {
      SwLegendOverlay legend = (SwLegendOverlay) overview.findViewById(
            R.id.frag_sysinfo_overview_legend);
      View xray = legend.getLegendItem(overview.findViewById(R.id.frag_sysinfo_xray));
      View model = legend.getLegendItem(overview.findViewById(
            R.id.frag_sysinfo_overview_model));
      View board = legend.getLegendItem(overview.findViewById(
            R.id.frag_sysinfo_overview_board));
      View cpu = legend.getLegendItem(overview.findViewById(
            R.id.frag_sysinfo_overview_cpu));
      View ram = legend.getLegendItem(overview.findViewById(
            R.id.frag_sysinfo_overview_ram));
      View screen = legend.getLegendItem(overview.findViewById(
            R.id.frag_sysinfo_overview_screen));
      View details = legend.findViewById(R.id.frag_sysinfo_overview_details);

      View model_separator = legend.getLegendItem(overview.findViewById(
            R.id.frag_sysinfo_overview_model_separator));
      View board_separator = legend.getLegendItem(overview.findViewById(
            R.id.frag_sysinfo_overview_board_separator));
      View cpu_separator = legend.getLegendItem(overview.findViewById(
            R.id.frag_sysinfo_overview_cpu_separator));
      View ram_separator = legend.getLegendItem(overview.findViewById(
            R.id.frag_sysinfo_overview_ram_separator));
      View screen_separator = legend.getLegendItem(overview.findViewById(
            R.id.frag_sysinfo_overview_screen_separator));

      Context ctx = overview.getContext();

      xray.clearAnimation();
      xray.setAnimation(AnimationUtils.loadAnimation(ctx,
               R.anim.sysinfo_xray_outro));

      // Outro offsets step by 50 ms from 50 to 250, and details shares the last slot with screen.
      playOverviewItemOutro (ctx, model, model_separator,
                              overview.findViewById(R.id.frag_sysinfo_overview_model_separatorknob),
                              50);
      playOverviewItemOutro (ctx, board, board_separator,
                              overview.findViewById(R.id.frag_sysinfo_overview_board_separatorknob),
                              100);
      playOverviewItemOutro (ctx, cpu, cpu_separator,
                              overview.findViewById(R.id.frag_sysinfo_overview_cpu_separatorknob),
                              150);
      playOverviewItemOutro (ctx, ram, ram_separator,
                              overview.findViewById(R.id.frag_sysinfo_overview_ram_separatorknob),
                              200);
      playOverviewItemOutro (ctx, screen, screen_separator,
                              overview.findViewById(R.id.frag_sysinfo_overview_screen_separatorknob),
                              250);
      // Like the intro, details is animated without a separator or knob.
      playOverviewItemOutro (ctx, details, null, null, 250);
   }

   private static void playOverviewItemOutro(Context ctx, View item, View separator,
                                             View separatorKnob, int evAniOffset) {
      // Same null guard as the intro; a missing item also skips its separator and knob.
      if (item == null || ctx == null) return;

           Animation aniSeperatorF = AnimationUtils.loadAnimation(ctx,
                    R.anim.sysinfo_separator_outro);
      final Animation aniKnob1 = AnimationUtils.loadAnimation(ctx,
                    R.anim.sysinfo_knob_outro);
           Animation aniInfoF  = AnimationUtils.loadAnimation(ctx,
                    R.anim.sysinfo_item_outro);

      aniSeperatorF.setStartOffset(evAniOffset);
            aniKnob1.setStartOffset(evAniOffset);
            // Unlike the intro, the text, separator and knob of an item all start together.
            aniInfoF.setStartOffset(evAniOffset);

      item.clearAnimation();
      item.setAnimation(aniInfoF);
      // The view is set INVISIBLE when its animation ends, so it stays hidden until the intro
      // makes it VISIBLE again.
      AniUtils.changeViewVisibilityOnAnimationEnd(aniInfoF, item, View.INVISIBLE);

      if (separator != null) {
         separator.clearAnimation();
         separator.setAnimation(aniSeperatorF);
         // Each separator is hidden when its own animation ends, in step with its item.
         AniUtils.changeViewVisibilityOnAnimationEnd(aniSeperatorF, separator,
               View.INVISIBLE);

         if (separatorKnob != null) {
            separatorKnob.clearAnimation();
            separatorKnob.setAnimation(aniKnob1);
            // Each knob is hidden when its own animation ends, in step with its separator.
            AniUtils.changeViewVisibilityOnAnimationEnd(aniKnob1, separatorKnob,
                  View.INVISIBLE);
         }
      }
   }

}
