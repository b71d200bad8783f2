/*
 * Builds server URLs from the VellamoBuildConfig templates and uploads benchmark results. Callers
 * first assemble a JSON payload with buildDataSubmissionObject, then pass it to submitData.
 * submitData starts a PostTask: doInBackground POSTs the payload up to the given number of times,
 * and onPostExecute on the UI thread parses the reply and calls back on UplinkCallback. The
 * callback receives exactly one of success, with the device and submission ids, or failure.
 */
package com.sysalix.vellamo.shared;

import static com.sysalix.vellamo.config.VellamoBuildConfig.SERVER_U_API_COMPARE;
import static com.sysalix.vellamo.config.VellamoBuildConfig.SERVER_U_API_GETD;
import static com.sysalix.vellamo.config.VellamoBuildConfig.SERVER_U_API_GETS;
import static com.sysalix.vellamo.config.VellamoBuildConfig.SERVER_U_API_PLOT;
import static com.sysalix.vellamo.config.VellamoBuildConfig.SERVER_U_API_PLOT_S;
import static com.sysalix.vellamo.config.VellamoBuildConfig.SERVER_U_API_POST;

import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;

import com.sysalix.skunkworks.utils.AndroidTargetInfo;
import com.sysalix.skunkworks.utils.Logger;
import com.sysalix.vellamo.benchmarks.BenchmarkResult;
import com.sysalix.vellamo.config.VellamoGitVersion;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ServerUplink {
	/**
	 * Appends the submission suffix only for a non-null, non-empty id. For example, chapter
	 * "metal" with id "42" yields the plot URL ending in "plot/metal/submission/42"; with id "" it
	 * ends at "plot/metal".
	 */
	public static String getBubblePlotUrl(String chapterId, String optionalSubmissionId) {
		String apiUrl = SERVER_U_API_PLOT.replace("$CHAPTERID", chapterId);
		if (optionalSubmissionId != null && optionalSubmissionId.length() > 0) {
			// include the submission ID in the URL to display the compare option
			apiUrl += SERVER_U_API_PLOT_S.replace("$SUBMISSIONID", optionalSubmissionId);
		}

		return apiUrl;
	}

	/**
	 * For ids "7" and "9", the query becomes "id=7,9"; the ids are inserted as given, without
	 * encoding.
	 */
	public static String getCompareUrl(String chapterId, String mySubmissionId, String otherSubmissionId) {
		String apiUrl = SERVER_U_API_COMPARE.replace("$CHAPTERID", chapterId);
		String csSubIds = mySubmissionId + "," + otherSubmissionId;
		apiUrl = apiUrl.replace("$CSSUBMISSIONIDS", csSubIds);

		return apiUrl;
	}

	@Deprecated
	public static String getGetDeviceUrl(String deviceId) {
		return SERVER_U_API_GETD.replace("$DEVICEID", deviceId);
	}

	@Deprecated
	public static String getGetLastSidUrl(String submissionId) {
		return SERVER_U_API_GETS.replace("$SUBMISSIONID", submissionId);
	}

	/**
	 * Returns null if any JSON insertion throws, so callers must check before submitting. The
	 * device_id key is left out when the id is null or empty. Benchmarks and chapters are
	 * serialized in list order, each by its own toSubmissionJSON.
	 */
	public static JSONObject buildDataSubmissionObject(
			String deviceId, ArrayList<BenchmarkResult> benchResults, ArrayList<VChapterScore> chapterScores) {
        JSONObject submitObj = new JSONObject();

        try {
        	if (deviceId != null && deviceId.length() > 0)
        		submitObj.put("device_id", deviceId);

        	// add all the informational items inside a sub object
        	JSONObject sysInfoObj = new JSONObject();
        	sysInfoObj.put(AndroidTargetInfo.INFO_OS, AndroidTargetInfo.getInfo(AndroidTargetInfo.INFO_OS));
        	sysInfoObj.put(AndroidTargetInfo.INFO_CPU, AndroidTargetInfo.getInfo(AndroidTargetInfo.INFO_CPU));
        	sysInfoObj.put(AndroidTargetInfo.INFO_MEMORY, AndroidTargetInfo.getInfo(AndroidTargetInfo.INFO_MEMORY));
        	sysInfoObj.put(AndroidTargetInfo.INFO_DEVICE, AndroidTargetInfo.getInfo(AndroidTargetInfo.INFO_DEVICE));
        	sysInfoObj.put(AndroidTargetInfo.INFO_SCREEN, AndroidTargetInfo.getInfo(AndroidTargetInfo.INFO_SCREEN));
        	sysInfoObj.put(AndroidTargetInfo.INFO_NETWORK, AndroidTargetInfo.getInfo(AndroidTargetInfo.INFO_NETWORK));
        	sysInfoObj.put(AndroidTargetInfo.INFO_STORAGE, AndroidTargetInfo.getInfo(AndroidTargetInfo.INFO_STORAGE));
        	sysInfoObj.put(AndroidTargetInfo.INFO_SENSORS, AndroidTargetInfo.getInfo(AndroidTargetInfo.INFO_SENSORS));
        	submitObj.put("system_info", sysInfoObj);

        	submitObj.put("client_version", VellamoInfo.VERSION_STRING);
        	submitObj.put("client_sha1", VellamoGitVersion.VERSION_STRING);

        	JSONArray benchsArray = new JSONArray();
        	for (BenchmarkResult res : benchResults) {
            	JSONObject benchObj = res.toSubmissionJSON();
            	benchsArray.put(benchObj);
        	}
        	submitObj.put("benchmarks", benchsArray);

        	JSONArray chaptersArray = new JSONArray();
        	for (VChapterScore score : chapterScores) {
        		JSONObject chapterObj = score.toSubmissionJSON();
        		chaptersArray.put(chapterObj);
        	}
        	submitObj.put("chapters", chaptersArray);
        }
        catch (JSONException je) {
        	Logger.wtf("Error building the JSON object for submission " + je.getMessage());
        	submitObj = null;
        }
        
        return submitObj;
	}
	
	/**
	 * The upload runs asynchronously. The method returns at once, and the outcome arrives only
	 * through the callback. The retry value is the total number of POST attempts.
	 */
	public static void submitData(JSONObject submissionObject, UplinkCallback callback, int retry) {
		String jsonDataString = null;
		boolean writeToLog = false;
		if (!writeToLog) {
			jsonDataString = submissionObject.toString();
		}
		// launch an async task for upload
		new PostTask(callback, retry).execute(jsonDataString);
	}

	private static final boolean DEBUG_COMM = false;
	private static final boolean DISPLAY_CARROT_INSTEAD = false;

	public interface UplinkCallback {
		public void onSubmissionSuccessful(String deviceId, String submissionId);
		public void onSubmissionFailed();
	}

	/**
	 * Receives the JSON string, returns the server's response body or null, and reports progress
	 * as the number of attempts left.
	 */
	private static class PostTask extends AsyncTask<String, Integer, String> {
		// internal constants
		private static final int HTTP_CODE_ACCEPTED = 202;
		private static final int HTTP_CODE_OK = 200;

		// class members
		private final UplinkCallback mCallback;
		/**
		 * Number of POST attempts. Zero or less skips the loop, so doInBackground returns null and
		 * the callback reports failure.
		 */
		private int mTotalTries;

		public PostTask(UplinkCallback callback, int totalTries) {
			mCallback = callback;
			mTotalTries = totalTries;
		}

		@Override
		protected void onPostExecute(String result) {
			// Null means every attempt failed. Bodies shorter than three characters are also
			// failures, since they are too short to hold a JSON object with content.
			if (result == null || result.length() < 3) {
				// the submission failed completely, propagate the error upwards
				mCallback.onSubmissionFailed();
			}
			else {
				try {
					JSONTokener toks = new JSONTokener(result);
					// Any top-level value other than an object, such as an array, falls through to
					// the failure path below.
					Object obj = toks.nextValue();
					if (obj instanceof JSONObject) {
						JSONObject jobj = (JSONObject) obj;

						// in original setup, the keys would be "device-id" and "submission-id"
						// but now, with the v2 version of the API, they are changed to device_id and submission_id
						String deviceId = null, submissionId = null;
						// The underscore key is tried first. If both spellings are missing,
						// getString throws, and the catch routes to the failure path.
						if (jobj.has("device_id"))
							deviceId = jobj.getString("device_id");
						else
							deviceId = jobj.getString("device-id");

						if (jobj.has("submission_id"))
							submissionId = jobj.getString("submission_id");
						else
							submissionId = jobj.getString("submission-id");

						if (deviceId != null && submissionId != null) {
							mCallback.onSubmissionSuccessful(deviceId, submissionId);
							return;
						}
					}
				}
				catch (JSONException je) { /* this code segment is executed also on exception */ }

				Logger.apierror("ServerUplink.submitData: error parsing the JSON response" +
						" (" + result + ")");
				mCallback.onSubmissionFailed();
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// do nothing here
		}

		@Override
		protected String doInBackground(String... params) {
			String jsonDataString = params[0];

			AndroidHttpClient httpClient = AndroidHttpClient.newInstance("Android");
			HttpPost postRequest = new HttpPost(SERVER_U_API_POST);
			try {
				HttpEntity body = new StringEntity(jsonDataString);
				postRequest.setEntity(body);
			}
			catch (UnsupportedEncodingException uee) {
				Logger.wtf("ServerUplink.postScores: can't set entity from string.");
				httpClient.close();
				return null;
			}

			String results = null;
			for (int i = 0; i < mTotalTries; ++i) {
				// actually perform the request
				HttpResponse response;
				try {
					// A network exception counts as one failed attempt and moves straight to the
					// next attempt, without logging a status.
					response = httpClient.execute(postRequest);
				} catch (Exception e) {
					Logger.wtf("ServerUplink.postScores: can't submit score to the server: " + e.getMessage());
					continue;
				}

				// fetch the actual response, and check the code and parse the thing
				StatusLine sl = response.getStatusLine();
				int httpStatus = sl.getStatusCode();

				// on to the content
				results = null;
				try {
					results = EntityUtils.toString(response.getEntity());
				}
				catch (Exception tse) {
					Logger.info("ServerUplink.postScores: can't parse the response from the server: " +
							tse.getMessage());
				}

				try {
					// Consuming the entity releases the connection, so the shared client can carry
					// out the next attempt.
					response.getEntity().consumeContent();
				}
				catch (IOException ioex) {
					// disregard
				}

				// Success needs both a 200 or 202 status and a readable body. An accepted status
				// with an unreadable body is treated like an error and retried.
				if (httpStatus == HTTP_CODE_ACCEPTED ||  
						httpStatus == HTTP_CODE_OK) {
					if (DEBUG_COMM) Logger.debug("RESPONSE: " + sl.getStatusCode() + " " + sl.getReasonPhrase());

					if (results != null) {
						if (DEBUG_COMM) Logger.debug("Response content: " + results);

						// the request was successful
						httpClient.close();
						break;  // out of the loop
					}
				}

				// in unsuccessful, report the status line from our previous HTTP response
				Logger.info("ServerUplink.postScores: server responded with an error: " + 
						sl.getReasonPhrase() + " (" + httpStatus + ")");
				Logger.apierror("ServerUplink.postScores: the content of the response was: " + results);

				// clear out the result, as it is unusable
				results = null;

				if (DISPLAY_CARROT_INSTEAD) {
					publishProgress(0);
				}
				else {
					// TODO: display this progress in UI
					publishProgress(mTotalTries - i - 1);
				}
			}

			// two possible cases to have reached here: either the server responded with an OK 200
			// or no acknowledgement
			if (results == null) {
				// Reached when no attempt produced an accepted response with a body. The client is
				// closed here because the success path already closed it before breaking.
				Logger.info("ServerUplink.postScores: tried for " + mTotalTries + " times but submission was still unsuccessful");
				httpClient.close();  // still, close the client
				results = null;
			}

			return results;
		}

	}
}
