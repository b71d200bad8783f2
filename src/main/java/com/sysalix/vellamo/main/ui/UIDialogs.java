/*
 * Static helpers that build and show the app's AlertDialogs and start its secondary activities for
 * a result. Callers pass a delegate or callback interface, and the button, cancel and key
 * listeners report the user's choice through it. The class holds no fields, so the calls share no
 * state. Several dialogs inflate a layout, fill in its views, create the dialog, restyle it
 * through CustomDialog or normalizePositiveButtonOnDialog, and only then show it. The two WebView
 * dialogs start loading their content after show().
 */
package com.sysalix.vellamo.main.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.sysalix.skunkworks.ui.AniUtils;
import com.sysalix.skunkworks.ui.CustomDialog;
import com.sysalix.skunkworks.ui.UiUtils;
import com.sysalix.skunkworks.utils.FileUtils;
import com.sysalix.skunkworks.utils.Logger;
import com.sysalix.vellamo.R;
import com.sysalix.vellamo.benchmarks.AbstractBenchmark;
import com.sysalix.vellamo.main.AboutActivity;
import com.sysalix.vellamo.main.BrowsersSelection;
import com.sysalix.vellamo.main.ExcludeBenchmarksActivity;
import com.sysalix.vellamo.main.IMainActivity;
import com.sysalix.vellamo.main.SettingsActivity;
import com.sysalix.vellamo.main.comm.ServerLink;
import com.sysalix.vellamo.shared.VBenchmarkConfig;
import com.sysalix.vellamo.shared.VChapter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Dialog content views are inflated with a null root because they are handed to
 * AlertDialog.Builder.setView and have no parent at inflation time.
 */
@SuppressLint("InflateParams")
public class UIDialogs {

	/**
	 * Empty default bodies let a caller override only the outcomes it cares about.
	 */
	public static abstract class StandardQuestionDelegate {
		public void onPositive() {}
		public void onNegative() {}
		public void onCancel() {}
	}

	/**
	 * Uses the resource yes/no labels. Every listener in the private overload calls the delegate
	 * without a null check, so callers must pass a delegate.
	 */
	public static void showQuestionDialog(Context ctx, final String question,
			final StandardQuestionDelegate delegate) {
		showQuestionDialog(ctx, question, R.string.dialog_yes, R.string.dialog_no, delegate);
	}

	/**
	 * The positive button, the negative button and cancelling each map to exactly one delegate
	 * method.
	 */
	private static void showQuestionDialog(final Context ctx, final String question, int positiveLabel, int negativeLabel,
			final StandardQuestionDelegate delegate) {
		AlertDialog.Builder gcsBuilder = new AlertDialog.Builder(ctx);
		gcsBuilder.setMessage(question);
		gcsBuilder.setCancelable(true);
		gcsBuilder.setPositiveButton(positiveLabel,
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					delegate.onPositive();
				}
		});
		gcsBuilder.setNegativeButton(negativeLabel,
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					delegate.onNegative();
				}
		});
		gcsBuilder.setOnCancelListener(
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface d) {
					// Cancelling goes to onCancel and not onNegative, so the caller can tell an
					// explicit "no" apart from backing out.
					delegate.onCancel();
					d.dismiss();
				}
		});
		AlertDialog alert = gcsBuilder.create();
		alert.show();
	}


	public interface TroubleAcceptanceDelegate {
		void onTroubleAccepted();
		void onTroubleRejected();
	}

	/**
	 * Renders the given HTML through Html.fromHtml into a TextView, which supports basic markup
	 * only. When hideYes is true there is no positive button and the user can only reject. The
	 * delegate may be null, in which case the dialog just closes.
	 */
	public static void showTroubleDialog(Context ctx, String html, boolean hideYes,
			final TroubleAcceptanceDelegate delegate) {

		LayoutInflater inflater = UiUtils.getLayoutInflater(ctx);
		View dialogView = inflater.inflate(R.layout.dialog_trouble, null);

		TextView tv = (TextView) dialogView.findViewById(R.id.dia_trouble_desc);
		tv.setText(Html.fromHtml(html));

		AlertDialog.Builder gcsBuilder = new AlertDialog.Builder(ctx)
			.setView(dialogView)
			.setCancelable(true);

		// With hideYes false the user may accept; the acceptance callback is the only path to
		// onTroubleAccepted.
		if(!hideYes) {
			gcsBuilder.setPositiveButton(R.string.dialog_yes,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						if(delegate != null) {
							delegate.onTroubleAccepted();
						}
					}
			});
		}

		gcsBuilder.setNegativeButton(R.string.dialog_no,
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					if(delegate != null) {
						delegate.onTroubleRejected();
					}
					dialog.dismiss();
				}
		});

		// Cancelling counts as rejection, so both the No button and cancelling end in
		// onTroubleRejected.
		gcsBuilder.setOnCancelListener(
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface d) {
					if(delegate != null) {
						delegate.onTroubleRejected();
					}
					d.dismiss();
				}
		});

		AlertDialog alert = gcsBuilder.create();
		CustomDialog.removeFeatures(alert, false, true);
		alert.show();
	}

	// Data structure used to return information about the user response
	// to the calling activity
	public interface QuitDelegate {
		void onUserQuitAccepted();
		void onUserQuitRejected();
	}

	/**
	 * Shows a yes/no quit confirmation. The back key is treated as accepting the quit, not as
	 * cancelling. A null delegate is tolerated on every path.
	 */
	public static void showQuitConfirmationDialog(Context ctx, final QuitDelegate delegate) {

		LayoutInflater inflater = UiUtils.getLayoutInflater(ctx);
		View dialogView = inflater.inflate(R.layout.dialog_confirmquit, null);

		AlertDialog.Builder adb = new AlertDialog.Builder(ctx);
		adb.setView(dialogView);
		adb.setCancelable(true);
		adb.setPositiveButton(R.string.question_yes,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(delegate != null) {
							delegate.onUserQuitAccepted();
						}
					}
		});
		adb.setNegativeButton(R.string.question_no,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(delegate != null) {
							delegate.onUserQuitRejected();
						}
					}
		});
		adb.setOnKeyListener(
				new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						// onKey returns true only for the back key, which consumes it so the
						// dialog's own back handling (cancelling) does not run. Other keys pass
						// through unchanged.
						boolean retval = false;
						if(keyCode == KeyEvent.KEYCODE_BACK) {
							// the back key counts as accepting the quit
							if(delegate != null) {
								delegate.onUserQuitAccepted();
							}
							retval = true;
							dialog.dismiss();
						}
						return retval;
					}
		});
		// Cancelling by other means only dismisses the dialog and reports nothing to the delegate,
		// so the caller gets neither accepted nor rejected.
		adb.setOnCancelListener(
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface d) {
						d.dismiss();
					}
		});
		AlertDialog alert = adb.create();
		alert.show();
	}

	public interface ChangelogDelegate {
		void onUserChangelogDismissed();
	}

	/**
	 * Both the OK button and cancelling route to onUserChangelogDismissed, so the caller gets the
	 * same callback however the dialog closes.
	 */
	public static void showChangelogDialog(Context ctx, final ChangelogDelegate delegate) {
		LayoutInflater inflater = UiUtils.getLayoutInflater(ctx);
		View diaView = inflater.inflate(R.layout.dialog_changelog, null);

		AlertDialog.Builder establishBuilder = new AlertDialog.Builder(ctx);
		establishBuilder.setView(diaView);
		establishBuilder.setTitle(ctx.getString(R.string.dialog_changelog_title));
		establishBuilder.setCancelable(true);

		establishBuilder.setPositiveButton(android.R.string.ok,
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					if (delegate != null)
						delegate.onUserChangelogDismissed();
				}
			});

		establishBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface d) {
				if (delegate != null)
					delegate.onUserChangelogDismissed();
			}
		});

		AlertDialog establishConnectionDialog = establishBuilder.create();
		CustomDialog.removeFeatures(establishConnectionDialog, true, false);
		establishConnectionDialog.show();
	}

	public interface EULADelegate {
		void onUserEulaAccepted();
		void onUserEulaRejected(boolean inputButton);
	}

	/**
	 * With a delegate, the dialog offers accept and refuse buttons and reports cancelling. Without
	 * one, it becomes a read-only view with a plain OK button and reports nothing.
	 */
	public static void showEulaDialog(Context ctx, final EULADelegate delegate) {

		LayoutInflater inflater = UiUtils.getLayoutInflater(ctx);
		View diaView = inflater.inflate(R.layout.dialog_eula, null);

		AlertDialog.Builder eulaBuilder = new AlertDialog.Builder(ctx);
		eulaBuilder.setView(diaView);
		eulaBuilder.setCancelable(true);
		if(delegate != null) {
			eulaBuilder.setPositiveButton(R.string.dialog_eula_accept,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						delegate.onUserEulaAccepted();
					}
			});
			eulaBuilder.setNegativeButton(R.string.dialog_eula_refuse,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// true marks an explicit press of the refuse button.
						delegate.onUserEulaRejected(true);
					}
			});
			eulaBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface d) {
					// false marks a cancel (for example the back key), so the caller can treat it
					// differently from pressing refuse.
					delegate.onUserEulaRejected(false);
				}
			});
		} else {
			eulaBuilder.setPositiveButton(android.R.string.ok, null);
		}

		AlertDialog eulaDialog = eulaBuilder.create();
		CustomDialog.removeFeatures(eulaDialog, true, true);
		// This must come before show(), because it works by installing an OnShowListener.
		normalizePositiveButtonOnDialog(eulaDialog, AlertDialog.BUTTON_POSITIVE);
		eulaDialog.show();
	}

	// Data structure used to return information about the user response
	// to the calling activity
	public interface ResumeCrashDelegate {
		void onUserExcludesBenchmark(VBenchmarkConfig bmConfig);
	}

	/**
	 * Explains a crash found on resume. A null bmName means the app itself restarted, and a
	 * non-null name means a specific benchmark was running. The exclude button appears only when
	 * both the name and the config are given, and it calls the delegate without a null check.
	 */
	public static void showResumeCrashDialog(Context ctx, String bmName, String bmDescription,
			final VBenchmarkConfig bmConfig,
			final ResumeCrashDelegate delegate) {

		LayoutInflater inflater = UiUtils.getLayoutInflater(ctx);
		View diaView = inflater.inflate(R.layout.dialog_resume_crash, null);

		String cleanUpTool = bmName;

		// For browser-chapter benchmarks, ChapterFlavor is used as a package name. For example,
		// name "Foo" and a package whose label is "Bar" produce "Foo/Bar".
		if(bmConfig != null && bmConfig.ChapterConfig.Chapter == VChapter.CHAPTER_BROWSER) {
			// special case
			// for a browser benchmark we resolve the app from the package name
			// and append its label to the benchmark name
			PackageManager pm = ctx.getPackageManager();
			try {
				PackageInfo pi = pm.getPackageInfo(bmConfig.ChapterConfig.ChapterFlavor,
						PackageManager.MATCH_DEFAULT_ONLY);
				String appName = pm.getApplicationLabel(pi.applicationInfo).toString();
				cleanUpTool = cleanUpTool + '/' + appName;
			} catch(PackageManager.NameNotFoundException ntfException) {
				// If the package is not installed, the error is logged and the plain benchmark
				// name is kept.
				Logger.apiException(ntfException, ntfException.getMessage());
			}
		}

		TextView tv = (TextView) diaView.findViewById(R.id.dia_resume_benchmark_name);
		if(cleanUpTool != null) {
			tv.setText(cleanUpTool);
		}

		// tv now refers to the description view, which is overwritten again below when bmName is
		// null.
		tv = (TextView) diaView.findViewById(R.id.dia_resume_benchmark_description);
		if(bmDescription != null) {
			tv.setText(bmDescription);
		}

		TextView tv1 = (TextView) diaView.findViewById(R.id.dia_resume_benchmark_descheader);
		TextView tv2 = (TextView) diaView.findViewById(R.id.dia_resume_benchmark_status);

		String d1, d2, d3;

		// The two branches pick the header, title and body strings; d2 becomes the dialog title,
		// while d1 and d3 fill the header and status views.
		if(bmName == null) {
			// this restart is specific to the app, not a benchmark
			d1 = ctx.getString(R.string.dialog_resume_crash_restartheader);
			d2 = ctx.getString(R.string.dialog_resume_crash_titlevellamo);
			d3 = ctx.getString(R.string.dialog_resume_crash_textvellamo);
			// For an app restart, the description view shows the restart text instead of any
			// bmDescription set above.
			tv.setText(R.string.dialog_resume_crash_restarttext);
		} else {
			d1 = ctx.getString(R.string.dialog_resume_crash_descheader);
			d2 = ctx.getString(R.string.dialog_resume_crash_titlebenchmark);
			d3 = ctx.getString(R.string.dialog_resume_crash_textbenchmark);
		}

		Button exclButton = (Button) diaView.findViewById(R.id.dia_resume_button_exclude);
		if(bmName != null && bmConfig != null) {
			exclButton.setOnClickListener(
				new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						delegate.onUserExcludesBenchmark(bmConfig);
					}
			});
		} else {
			// GONE removes the button from the layout, so it takes up no space when no benchmark
			// can be excluded.
			exclButton.setVisibility(View.GONE);
		}

		tv1.setText(d1);
		tv2.setText(d3);

		AlertDialog.Builder adb = new AlertDialog.Builder(ctx);
		adb.setView(diaView);
		adb.setTitle(d2);
		adb.setCancelable(true);
		adb.setPositiveButton(android.R.string.ok, null);
		adb.create().show();
	}

	public static void showTerminatedBenchmarkingDialog(Context ctx) {
		LayoutInflater inflater = UiUtils.getLayoutInflater(ctx);
		View diaView = inflater.inflate(R.layout.dialog_resume_terminated, null);

		AlertDialog.Builder adb = new AlertDialog.Builder(ctx)
			.setView(diaView)
			.setCancelable(true)
			.setPositiveButton(R.string.operation_button_ok, null);
		AlertDialog alert = adb.create();
		CustomDialog.removeFeatures(alert, false, true);
		normalizePositiveButtonOnDialog(alert, AlertDialog.BUTTON_POSITIVE);
		alert.show();
	}

	/**
	 * Resolves the benchmark identity from its id and reads its localized name and description
	 * from resources. The score line is shown only for a positive score.
	 */
	public static void showBenchmarkDescriptionDialog(Context ctx, String id, long score) {

		// to get text info we go through IDs
		Resources resources = ctx.getResources();
		AbstractBenchmark.Identity bmId = AbstractBenchmark.ID(id);
		assert bmId != null;

		String title = resources.getString(bmId.getLocalizedName());
		String description = resources.getString(bmId.getDescriptionString());
		String msg;

		LayoutInflater inflater = UiUtils.getLayoutInflater(ctx);
		View contents = inflater.inflate(R.layout.dialog_benchmark_description, null);

		TextView tv;
		tv = (TextView) contents.findViewById(android.R.id.title);
		tv.setText(title);

		tv = (TextView) contents.findViewById(android.R.id.text1);
		// A score of 1234 shows "1234". A score of 0 or below hides the line entirely instead of
		// showing a zero.
		if(score > 0) {
			msg = String.valueOf(score);
			tv.setText(msg);
		} else {
			tv.setVisibility(View.GONE);
		}

		tv = (TextView) contents.findViewById(android.R.id.text2);
		tv.setText(description);

		AlertDialog alert = new AlertDialog.Builder(ctx)
			.setView(contents)
			.setPositiveButton(R.string.operation_button_ok, null).create();
		normalizePositiveButtonOnDialog(alert, AlertDialog.BUTTON_POSITIVE);
		alert.show();
	}

	/**
	 * Reads the LICENSE asset and turns its plain-text markers into HTML with collapsible
	 * sections, then shows it in a JavaScript-enabled WebView dialog. If the asset cannot be read,
	 * a user message is shown instead.
	 */
	public static void showAcknowledgements(Activity activity) {

		String contents = FileUtils.readAssetsTextFile(activity, "LICENSE");
		if(contents == null) {
			Logger.userMessagePassive(R.string.dialog_about_nolicensefile, activity);
		} else {
			// transform block headers and blocks to HTML (i.e. readable & clickable)
			// ##-XXXX-##
			// -----
			contents = contents.replace("##-" ,		"<br><div><b>");
			// For example, "##-Lib-##" becomes "<br><div><b>Lib</b><div>".
			contents = contents.replace("-##" ,		"</b><div>");
			contents = contents.replace("-----\n", 	"</div></div>");
			// The newline replacement has to run after the "-----\n" replacement; otherwise that
			// separator would no longer match.
			contents = contents.replace("\n", 		"<br/>");

			// transform comment blocks into clickable block headers and hidden details
			// /**** FOO ****/
			contents = contents.replace("/**** " , "<div class=\"lic\" onclick=\"toggle(this)\"><div class=\"hdr\">");
			contents = contents.replace(" ****/" , "</div><div class=\"txt\">");
			// toggle function
			String js =
				"<script type='text/javascript'>" +
				"function toggle(e) {" +
				"e = e.getElementsByClassName('txt')[0]; " +
				"if (e.style.display == 'block') { " +
				"e.style.display = 'none'; } else { " +
				"e.style.display = 'block'; }}</script>";
			// style
			String css =
				"<style type=\"text/css\">"+
				"body { }" +
				".lic { "+
				"border: 1px solid #C4C4C4; "+
				"background-color: #F9F9F9; "+
				"background-image: -webkit-linear-gradient(top,white,#F0F0F0); " +
				"-webkit-border-radius: 6px; " +
				"border-radius: 6px; " +
				"padding: 5px; "+
				"}"+
				".lic .hdr { color: #000; font-size: larger; }" +
				".lic .txt { color: #333; display: none; border-top: 1px solid #C4C4C4; margin-top: 2px; }" +
				"</style>";

			// The script and style go into the head, so toggle exists before any section is
			// tapped. It only runs because showHtmlDialog enables JavaScript.
			contents = "<html><head>" + css + js + "</head><body>" + contents + "</body></html>";
			Logger.info(contents);

			showHtmlDialog(activity, contents, R.string.dialog_about_opensource);
		}
	}

	public static void showPrivacyNotice(Activity activity) {
		// The URL comes from ServerLink and is loaded in a WebView dialog without JavaScript
		// enabled.
		showWebPageDialog(activity, ServerLink.getUrlPrivacy(activity), R.string.dialog_about_privacy);
	}

	public static void showAboutActivity(Activity parent) {
		Intent about = new Intent(parent, AboutActivity.class);
		// Each launcher passes its own IMainActivity request code, so the parent's
		// onActivityResult can tell which screen returned.
		parent.startActivityForResult(about, IMainActivity.ACTIVITY_RESULT_ABOUT);
	}

	public static void showExcludeBenchmarksActivity(Activity parent, VBenchmarkConfig excludeSuggestion) {
		Intent intent = new Intent(parent, ExcludeBenchmarksActivity.class);
		// pre-select suggested benchmark that needs to be excluded
		if(excludeSuggestion != null) {
			excludeSuggestion.addToIntent(intent);
		}
		// A null suggestion just opens the screen with nothing pre-selected.
		parent.startActivityForResult(intent, IMainActivity.ACTIVITY_RESULT_BEXCLUDE);
	}

	public static void showSettingsActivity(Activity parent) {
		Intent intent = new Intent(parent, SettingsActivity.class);
		parent.startActivityForResult(intent, IMainActivity.ACTIVITY_RESULT_SETTINGS);
	}

	/**
	 * Loads the page only after show(), so the content arrives in a WebView that is already
	 * attached to the visible dialog.
	 */
	private static void showWebPageDialog(Context ctx, String url, int titleStringId) {
		WebView web = new WebView(ctx);

		AlertDialog.Builder adb = new AlertDialog.Builder(ctx);
		adb.setView(web);
		adb.setTitle(ctx.getString(titleStringId));
		adb.setCancelable(true);
		adb.setPositiveButton(android.R.string.ok, null);
		AlertDialog alert = adb.create();
		CustomDialog.removeFeatures(alert, true, false);
		alert.show();

		web.loadUrl(url);
	}

	public interface BrowserChoiceCallbacks {
		void onBrowsersChosen(ArrayList<BrowsersSelection.Desc> chosenDescriptions);
		void onBrowsersCancel();
	}

	/**
	 * Builds one table row per description, with its icon, label and checkbox, and pre-checks the
	 * first row. OK reports the checked descriptions in input order. OK with nothing checked, the
	 * negative button and cancelling all report onBrowsersCancel. An empty list shows no rows, and
	 * OK then reports a cancel.
	 */
	public static void showBrowserChoiceDialog(final Context context,
			final ArrayList<BrowsersSelection.Desc> descriptions,
			final BrowserChoiceCallbacks callbacks) {

		LayoutInflater inflater = UiUtils.getLayoutInflater(context);
		View diaView = inflater.inflate(R.layout.dialog_choose_browser, null);

		// Maps each description to its checkbox so the OK handler can read the selection back.
		// This relies on Desc's equals and hashCode to find each entry.
		final HashMap<BrowsersSelection.Desc, CheckBox> mapPackageToCheckBox = new HashMap<BrowsersSelection.Desc, CheckBox>();

		TableLayout tableList = (TableLayout) diaView.findViewById(R.id.browser_choice_list);
		for (final BrowsersSelection.Desc desc : descriptions) {
			TableRow row = new TableRow(context);

			ImageView imageItem = new ImageView(context);
			imageItem.setImageDrawable(desc.getIconDrawableClone(context));
			row.addView(imageItem);

			TextView textItem = new TextView(context);
			textItem.setGravity(Gravity.CENTER_VERTICAL);
			textItem.setText(desc.label);
			// Converts 8 dp of left padding to pixels with the shared factor. For example, a
			// factor of 2.0 gives 16 px.
			textItem.setPadding((int) (8.0f * AniUtils.DP_TO_PIXEL), 0, 0, 0);
			// -1 and -2 are the platform's MATCH_PARENT and WRAP_CONTENT values.
			row.addView(textItem, new TableRow.LayoutParams(-1, -1));

			CheckBox checkBoxItem = new CheckBox(context);
			checkBoxItem.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			row.addView(checkBoxItem, new TableRow.LayoutParams(-1, -1));

			mapPackageToCheckBox.put(desc, checkBoxItem);
			tableList.addView(row, new TableLayout.LayoutParams(-1, -2));
		}

		// Check the first browser by default
		if (descriptions.size() > 0)
			mapPackageToCheckBox.get(descriptions.get(0)).setChecked(true);

		AlertDialog.Builder establishBuilder = new AlertDialog.Builder(context);
		establishBuilder.setTitle(R.string.dialog_choosebrowser_title);
		establishBuilder.setView(diaView);
		establishBuilder.setCancelable(true);

		establishBuilder.setPositiveButton(android.R.string.ok,
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Determine selection
					ArrayList<BrowsersSelection.Desc> descsBrowsersInUse = new ArrayList<BrowsersSelection.Desc>();
					// Walks the original list instead of the HashMap, because HashMap iteration
					// order is unspecified. This keeps the result in the order the browsers were
					// listed.
					for (BrowsersSelection.Desc desc : descriptions) {
						if (mapPackageToCheckBox.get(desc).isChecked()) {
							descsBrowsersInUse.add(desc);
						}
					}
					if (descsBrowsersInUse.isEmpty()) {
						callbacks.onBrowsersCancel();
					} else {
						callbacks.onBrowsersChosen(descsBrowsersInUse);
					}
				} // onClick()
			});

		establishBuilder.setNegativeButton(android.R.string.no,
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					callbacks.onBrowsersCancel();
				}
			});

		establishBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface d) {
				callbacks.onBrowsersCancel();
			}
		});

		AlertDialog establishConnectionDialog = establishBuilder.create();
		establishConnectionDialog.show();
	}

	/**
	 * Restyles one dialog button when the dialog is shown, because getButton only returns a button
	 * once the dialog has been built. Setting the listener replaces any OnShowListener set
	 * earlier, so it has to be called after create() and before show().
	 */
	private static void normalizePositiveButtonOnDialog(final AlertDialog dialog, final int buttonId) {
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				AlertDialog dialog = (AlertDialog) dialogInterface;
				final Button button = dialog.getButton(buttonId);
				final Context context = dialog.getContext();
				if (button != null) {
					button.setBackgroundResource(R.drawable.action_background);
					button.setTextColor(context.getResources().getColorStateList(R.color.action_color));
					
					// getDimension already returns pixels, so the unit is set to PX to avoid
					// scaling the size a second time.
					button.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources()
							.getDimension(R.dimen.TextActionSize));
					
					// setAllCaps is only available from API level 14, hence the version check.
					if (Build.VERSION.SDK_INT >= 14) {
                        button.setAllCaps(true);
                    }
				}
			}
		});
	}

	/**
	 * JavaScript is enabled so that the toggle script from showAcknowledgements can expand and
	 * collapse the license sections.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private static void showHtmlDialog(Context ctx, String htmlData, int titleStringId) {
		WebView web = new WebView(ctx);
		web.getSettings().setJavaScriptEnabled(true);

		AlertDialog.Builder adb = new AlertDialog.Builder(ctx);
		adb.setView(web);
		adb.setTitle(ctx.getString(titleStringId));
		adb.setCancelable(true);
		adb.setPositiveButton(android.R.string.ok, null);
		AlertDialog alert = adb.create();
		CustomDialog.removeFeatures(alert, true, false);
		alert.show();

		// A null base URL and explicit UTF-8 encoding are used because the HTML is built in memory
		// rather than fetched.
		web.loadDataWithBaseURL(null, htmlData, "text/html", "utf-8", null);
	}
}
