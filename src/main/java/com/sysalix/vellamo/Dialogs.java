/*
 * Shows the app's modal dialogs (trouble report, quit confirmation, changelog, EULA, crash resume,
 * challenge, license and privacy pages) and starts the about, exclusion and settings screens. Each
 * dialog method inflates a layout or creates a WebView, attaches button and cancel listeners to an
 * AlertDialog.Builder, then creates and shows the dialog. Dialog outcomes reach the caller through
 * the DialogsCallbacks methods, or through a Runnable for the trouble dialog. No state is kept
 * between calls, so every call builds a fresh dialog.
 */
package com.sysalix.vellamo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.sysalix.skunkworks.ui.CustomDialog;
import com.sysalix.skunkworks.ui.UiUtils;
import com.sysalix.skunkworks.utils.FileUtils;
import com.sysalix.skunkworks.utils.Logger;
import com.sysalix.skunkworks.utils.PlatformUtils;
import com.sysalix.vellamo.benchmarks.AbstractBenchmark;
import com.sysalix.vellamo.shared.VBenchmarkConfig;
import com.sysalix.vellamo.shared.VellamoInfo;

public class Dialogs {
	/**
	 * Shows the trouble text with Yes/No buttons; callOnOK runs only when Yes is pressed, while No
	 * or a cancel just dismisses. When forceKill is true the Yes button is never added, so the
	 * dialog can only be closed and callOnOK never runs.
	 */
	public static void showTroubleDialog(final Activity activity, String txt, boolean forceKill, final Runnable callOnOK) {

		View view = activity.getLayoutInflater()
				.inflate(R.layout.dialog_trouble, null);
		TextView t = (TextView) view.findViewById(R.id.dia_trouble_desc);
		// txt is parsed as HTML, so markup such as bold tags in it is rendered rather than shown
		// literally.
		t.setText(Html.fromHtml(txt));

		// The bar view is detached and re-added only on API level 11 and later; older devices keep
		// the inflated layout unchanged.
		if (Build.VERSION.SDK_INT >= 11) {
			UiUtils.removeAndReaddViewToParent(view.findViewById(R.id.dia_trouble_bar));
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);		
		builder.setTitle(R.string.dialog_trouble_title);		
		builder.setView(view);
		builder.setCancelable(true);
		if (!forceKill) {						
			builder.setPositiveButton(R.string.ba_dialog_yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						callOnOK.run();
					}
				});
		}		
		builder.setNegativeButton(R.string.ba_dialog_no,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
		});		
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
		});		
		AlertDialog dialog = builder.create();		
		dialog.show();
	}
	
	/**
	 * Reports the user's choice through callbacks; a null callbacks still shows the dialog, but
	 * every button then only closes it.
	 */
	public static void showQuitConfirmationDialog(Activity activity, DialogsCallbacks callbacks) {		
		View view = activity.getLayoutInflater().inflate(R.layout.dialog_confirmquit, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setView(view);
		builder.setCancelable(true);
		builder.setPositiveButton(R.string.dialog_confirmquit_accept, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (callbacks != null) {
					callbacks.onQuitAccepted();
				}				
			}
		});
		builder.setNegativeButton(R.string.dialog_confirmquit_refuse, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (callbacks != null) {
					callbacks.onQuitRejected();
				}
			}
		});		
		// Cancelling with back or an outside touch is reported as onQuitAccepted, the same as the
		// accept button.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				if (callbacks != null) {
					callbacks.onQuitAccepted();
				}
			}
		});		
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Both the OK button and a cancel report onChangelogDismissed, so the caller gets one
	 * notification however the dialog closes.
	 */
	static void showChangelogDialog(Activity activity, DialogsCallbacks callbacks) {
		View view = activity.getLayoutInflater().inflate(R.layout.dialog_changelog, null);		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setView(view);
		builder.setTitle(activity.getString(R.string.dialog_changelog_title));
		builder.setCancelable(true);
		builder.setPositiveButton(android.R.string.ok,				
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (callbacks != null) {
						callbacks.onChangelogDismissed();
					}
				}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				if (callbacks != null) {
					callbacks.onChangelogDismissed();
				}
			}
		});		
		AlertDialog dialog = builder.create();
		CustomDialog.removeFeatures(dialog, true, false);
		dialog.show();
	}
	
	public static void showEulaDialog(Activity activity, DialogsCallbacks callbacks) {
		View view = activity.getLayoutInflater().inflate(R.layout.dialog_eula, null);		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setView(view);
		builder.setTitle(activity.getString(R.string.dialog_eula_title));
		builder.setCancelable(true);
		// With callbacks the EULA asks for a decision; without them it is shown read-only with a
		// single OK button that reports nothing.
		if (callbacks != null) {
			builder.setPositiveButton(R.string.dialog_eula_accept, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					callbacks.onEulaAccepted();
				}
			});
			// Refuse reports onEulaRejected(true), while a cancel below reports
			// onEulaRejected(false), letting the caller tell an explicit refusal from a dismissal.
			builder.setNegativeButton(R.string.dialog_eula_refuse, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					callbacks.onEulaRejected(true);
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					callbacks.onEulaRejected(false);
				}
			});
		} else {
			builder.setPositiveButton(android.R.string.ok, null);
		}
		
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Fills the crash layout with the benchmark's name and description when given. A null
	 * benchmarkName switches every text to the variant for the whole app restarting. The exclude
	 * button is shown only when both id and name are present.
	 */
	public static void showResumeCrashDialog(Activity activity, final String benchmarkId, String benchmarkName, String benchmarkDesc, final DialogsCallbacks callbacks) {
		View view = activity.getLayoutInflater().inflate(R.layout.dialog_resume_crash, null);
		
		TextView t = (TextView) view.findViewById(R.id.dia_resume_benchmark_name);
		if (benchmarkName != null) t.setText(benchmarkName);
		
		t = (TextView) view.findViewById(R.id.dia_resume_benchmark_description);
		if (benchmarkDesc != null) t.setText(benchmarkDesc);
		
		String headerString, titleString;
		String statusString;
		
		TextView mi = (TextView) view.findViewById(R.id.dia_resume_benchmark_descheader);
		TextView st = (TextView) view.findViewById(R.id.dia_resume_benchmark_status);
		
		if (benchmarkName == null) {
			headerString = activity.getString(R.string.dialog_resume_crash_restartheader);
			titleString = activity.getString(R.string.dialog_resume_crash_titlevellamo);
			statusString = activity.getString(R.string.dialog_resume_crash_textvellamo);			
			// Here t still points at the description view, so for a null name the restart text
			// replaces any benchmarkDesc set just above.
			t.setText(R.string.dialog_resume_crash_restarttext);
		} else {
			headerString = activity.getString(R.string.dialog_resume_crash_descheader);
			titleString = activity.getString(R.string.dialog_resume_crash_titlebenchmark);
			statusString = activity.getString(R.string.dialog_resume_crash_textbenchmark);			
		}

		Button exclButton = (Button) view.findViewById(R.id.dia_resume_button_exclude);
		// The exclude button is a plain view button, not a dialog button, so pressing it calls
		// onExcludeBenchmark without closing the dialog.
		if (benchmarkId != null && benchmarkName != null) {
			exclButton.setOnClickListener(new View.OnClickListener() {				
				public void onClick(View v) {
					callbacks.onExcludeBenchmark(benchmarkId);					
				}
			});
			
		} else {
			exclButton.setVisibility(View.GONE);
		}		
		mi.setText(headerString);		
		st.setText(statusString);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setView(view);
		builder.setTitle(titleString);
		builder.setCancelable(true);
		builder.setPositiveButton(android.R.string.ok, null);
		AlertDialog dialog = builder.create();        
		dialog.show();
	}
	
	public static void showTransparencyWebsite(Activity activity) {
		String url = "http://app.example/api/v2/transparency/index.html";
		PlatformUtils.safeLaunchIntent(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}
	
	public static void showAcknowledgements(Activity activity) {
		// A null result from the asset read leads to the passive user message below instead of a
		// dialog.
		String content = FileUtils.readAssetsTextFile(activity, "LICENSE");
		
		if (content == null) {			
			Logger.userMessagePassive(activity.getString(R.string.dialog_about_nolicensefile), activity);
		} else {		
			// turn the LICENSE markers into collapsible HTML sections
			content = content.replace("##-", "<br><div><b>")
						.replace("-##", "</b><div>")
						.replace("-----\n", "</div></div>")
						.replace("\n", "<br/>")
						.replace("/**** ", "<div class=\"lic\" onclick=\"toggle(this)\"><div class=\"hdr\">")
						.replace(" ****/", "</div><div class=\"txt\">");
			
			// The stylesheet hides every .txt body by default; toggle, bound to each .lic onclick,
			// flips that block's first .txt child between none and block, so a tap expands or
			// collapses one license.
			String html = "<html><head>"
					+ "<style type=\"text/css\">"
					+ "body { }"
					+ ".lic { "
					+ "border: 1px solid #C4C4C4;"
					+ " background-color: #F9F9F9;"
					+ " background-image: -webkit-linear-gradient(top,white,#F0F0F0);"
					+ " -webkit-border-radius: 6px; border-radius: 6px;"
					+ " padding: 5px; }"
					+ ".lic .hdr { color: #000; font-size: larger; }"
					+ ".lic .txt { color: #333; display: none; border-top: 1px solid #C4C4C4; margin-top: 2px; }"
					+ "</style>"
					+ "<script type='text/javascript'>"
					+ "function toggle(e) {"
					+ "e = e.getElementsByClassName('txt')[0];"
					+ " if (e.style.display == 'block') { e.style.display = 'none'; }"
					+ " else { e.style.display = 'block'; }}</script>"
					+ "</head><body>"
					+ content + "</body></html>";
			
			Logger.wtf(html);
			// The acknowledgement page depends on JavaScript for its collapsible sections, which
			// showHtmlDialog enables.
			showHtmlDialog(activity, html, R.string.dialog_about_opensource);
		}
	}
	
	public static void showPrivacyNotice(Activity activity) {
		String url = "http://app.example/api/v2/transparency/privacy.html";
		showWebPageDialog(activity, url, R.string.dialog_about_privacy);		
	}
	
	/**
	 * Shows HTML text in a WebView inside an OK-only dialog. JavaScript is turned on so inline
	 * handlers such as toggle work. The data is loaded after show, with a null base URL and latin1
	 * as the declared encoding.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private static void showHtmlDialog(Activity activity, String htmlData, int titleStringId) {
		WebView wv = new WebView(activity);		
		wv.getSettings().setJavaScriptEnabled(true);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setView(wv);
		builder.setTitle(activity.getString(titleStringId));
		builder.setCancelable(true);
		builder.setPositiveButton(android.R.string.ok, null);
		AlertDialog dialog = builder.create();
		CustomDialog.removeFeatures(dialog, true, false);
		dialog.show();
		wv.loadDataWithBaseURL(null, htmlData, "text/html", "latin1", null);
	}
	
	/**
	 * Like showHtmlDialog but loads a remote URL, and JavaScript is left at the WebView default
	 * rather than enabled.
	 */
	private static void showWebPageDialog(Activity activity, String url, int titleStringId) {
		WebView wv = new WebView(activity);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setView(wv);
		builder.setTitle(activity.getString(titleStringId));
		builder.setCancelable(true);
		builder.setPositiveButton(android.R.string.ok, null);
		AlertDialog dialog = builder.create();
		CustomDialog.removeFeatures(dialog, true, false);
		dialog.show();
		wv.loadUrl(url);		
	}
	
	/**
	 * Not cancelable, so back or an outside touch cannot close it; the user has to choose one of
	 * the two buttons.
	 */
	static void showChallengeRequest(Activity activity, final ChallengeParcel challenge, final DialogsCallbacks callbacks) {
		
		View view = activity.getLayoutInflater().inflate(R.layout.dialog_challenge, null);
		
		// Own results count as present only when LAST_SID is non-null and non-empty; that decides
		// between an accept button and an OK button that reports onChallengeRunAllInstead.
		boolean haveOwnData = (VellamoInfo.LAST_SID != null && VellamoInfo.LAST_SID.length() > 0);
		
		TextView t = (TextView) view.findViewById(R.id.dia_challenge_name);
		t.setText(challenge.DevicePrettyName);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setView(view);
		builder.setCancelable(false);
			
		if (haveOwnData) {
			builder.setPositiveButton(R.string.dialog_challenge_accept, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (callbacks != null) callbacks.onChallengeAccepted(challenge);					
				}
			});
		} else {	
			// Without own data the body text is swapped for the alternative HTML text before the
			// OK button is wired.
			t = (TextView) view.findViewById(R.id.dia_challenge_text);		
			String text = activity.getString(R.string.dialog_challenge_text_alt);
			t.setText(Html.fromHtml(text));
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {					
					if (callbacks != null) callbacks.onChallengeRunAllInstead();
				}
			});
		}
		builder.setNegativeButton(R.string.dialog_challenge_refuse, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (callbacks != null) callbacks.onChallengeRejected();
			}
		});
		
		AlertDialog dialog = builder.create();		
		dialog.show();		
	}
	
	/**
	 * Each screen is started for a result with its own request code (256 here, 512 and 768 below),
	 * so the calling activity's onActivityResult can tell which one returned.
	 */
	static void showAboutActivity(Activity activity) {
		activity.startActivityForResult(new Intent(activity, com.sysalix.vellamo.main.AboutActivity.class),
				256);
	}
	
	static void showExcludeBenchmarksActivity(Activity activity, String appendId) {
		Intent intent = new Intent(activity, com.sysalix.vellamo.main.ExcludeBenchmarksActivity.class);
		// The config is attached only when appendId is non-empty and AbstractBenchmark.ID resolves
		// it to a benchmark, whose chapter is read from that result.
		if (appendId != null && appendId.length() > 0 && AbstractBenchmark.ID(appendId) != null) {
			new VBenchmarkConfig(appendId, AbstractBenchmark.ID(appendId).getChapter(), "", "").addToIntent(intent);
		}
		activity.startActivityForResult(intent, 512);
	}
	
	static void showSettingsActivity(Activity activity) {		
		activity.startActivityForResult(new Intent(activity, com.sysalix.vellamo.main.SettingsActivity.class), 
				768);
	}
	
	/**
	 * Outcomes of the dialogs above; each method is called from a button or cancel listener, and
	 * onEulaRejected's flag is true only for the explicit refuse button.
	 */
	public interface DialogsCallbacks {		
		void onEulaAccepted();		
		void onEulaRejected(boolean explicit);		
		void onChallengeAccepted(ChallengeParcel parcel);
		void onChallengeRejected();
		void onChallengeRunAllInstead();
		void onChangelogDismissed();		
		void onQuitAccepted();
		void onQuitRejected();
		void onExcludeBenchmark(String benchmarkId);
	}	
}
