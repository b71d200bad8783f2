/*
 * Turns a finished benchmark session parcel into per-chapter scores, uploads them to the server
 * and builds a log dump for automatic runs. The constructor runs process at once. process parses
 * the parcelled JSON results and scores them through ScoresMorpher. It then groups them by chapter
 * config and builds a full ChapterScore when every benchmark id of the chapter has results, plus a
 * partial one for any leftover ids. Every ChapterScore gets the one shared UploadWrapper, which
 * sends a single combined submission and then stamps each score with the outcome. Lines collected
 * in mAutomaticStrings are printed once by outputVAutomatic after the upload ends.
 */
package com.sysalix.vellamo.main.scores;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.sysalix.skunkworks.utils.AndroidTargetInfo;
import com.sysalix.skunkworks.utils.Logger;
import com.sysalix.vellamo.benchmarks.BenchmarkResult;
import com.sysalix.vellamo.benchmarks.BenchmarkResultsHTMLRender;
import com.sysalix.vellamo.main.IMainActivity;
import com.sysalix.vellamo.main.comm.IServerApiV3;
import com.sysalix.vellamo.service.BenchmarkSessionParcel;
import com.sysalix.vellamo.shared.VChapter;
import com.sysalix.vellamo.shared.VChapterConfig;
import com.sysalix.vellamo.shared.VTargetAttributes;
import com.sysalix.vellamo.shared.VellamoInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class BenchmarkSessionProcessor
{
	/**
	 * Implemented by UploadWrapper and handed to each ChapterScore; a false return stops the loop
	 * in submitAllNewChapterScores.
	 */
	public interface UploadInterface
	{
		boolean uploadToServer();
	}

	/**
	 * Receives the outcome of the whole-session submission from UploadWrapper, one call per server
	 * response or cancellation.
	 */
	public interface UploadSessionDelegate
	{
		void onSubmissionFailed(int errorCode, String errorMessage);
		void onSubmissionSuccessful(String submissionIdV3);
	}

	private final Context mContext;

	private final IMainActivity mIMain;
	private final boolean mIsAutomatic;
	private final String mAutomaticJobId;
	/**
	 * Parsed results in parcel order, failed ones included; they feed chapter grouping, the
	 * submission object and the "b:" lines.
	 */
	private final ArrayList<BenchmarkResult> mBenchmarksResults;
	private final ArrayList<ChapterScore> mChapterScores;

	private static class ChapterStats
	{
		double score;
		int roundedScore;
		int chapterFailures;
		/**
		 * Bit 1 is set by computeChapterStats when any benchmark had no usable run; the session's
		 * trouble bits for the chapter are OR'd in later.
		 */
		long troubleFlags;
		ArrayList<BenchmarkResult> allBenchmarks;

		ChapterStats()
		{
			score = 0;
			roundedScore = 0;
			chapterFailures = 0;
			troubleFlags = 0;
		}
	}

	private final UploadWrapper mUploadWrapper;
	/**
	 * Lines printed between the automatic tags: one "c:" line per chapter score, then one "b:"
	 * line per result and per raw value.
	 */
	private final ArrayList<String> mAutomaticStrings;
	/**
	 * Stays null unless an upload succeeds, in which case the dump prints "s: null".
	 */
	private String mAutomaticCloudSubmissionIdV3;
	/**
	 * Makes outputVAutomatic a one-shot.
	 */
	private boolean mAutomaticPrinted;

	/**
	 * Null when no result failed; otherwise holds one map per failed result with name, code and
	 * reason.
	 */
	private ArrayList<HashMap<String, String>> mFailureData;

	BenchmarkSessionProcessor(IMainActivity mainActivity, BenchmarkSessionParcel session)
	{
		mIMain = mainActivity;
		mContext = mIMain.getContext();
		mIsAutomatic = session.IsAutomatic;
		mAutomaticJobId = session.AutomaticId;
		mBenchmarksResults = new ArrayList<BenchmarkResult>();
		mChapterScores = new ArrayList<ChapterScore>();
		mUploadWrapper = new UploadWrapper();
		mAutomaticStrings = new ArrayList<String>();
		mAutomaticCloudSubmissionIdV3 = null;
		mAutomaticPrinted = false;
		mFailureData = null;

		// Runs last, so the lists it appends to already exist and the scores are ready as soon as
		// construction returns.
		process(mContext, session);
	}

	public ArrayList<ChapterScore> getChapterScores()
	{
		Logger.notImplemented("disable this and make it MVC");
		return mChapterScores;
	}

	/**
	 * The delegate is set before any score submits so callbacks can reach it. The loop stops at
	 * the first score whose submitToServer returns false. With no scores it returns true.
	 */
	public boolean submitAllNewChapterScores(UploadSessionDelegate delegate)
	{
		boolean result = true;
		mUploadWrapper.setUploadDelegate(delegate);
		for( ChapterScore cs : mChapterScores )
		{
			if( !cs.submitToServer() )
			{
				result = false;
				break;
			}
		}

		return result;
	}

	private class UploadWrapper implements UploadInterface, IServerApiV3.ApiCallDelegate<IServerApiV3.SubmissionResponse>
	{
		private UploadSessionDelegate mDelegate;
		/**
		 * Set when a request is sent and cleared only on error, so after a success every further
		 * upload request is refused.
		 */
		private boolean mUploading;

		public void setUploadDelegate(UploadSessionDelegate dlg)
		{
			mDelegate = dlg;
		}

		@Override
		public boolean uploadToServer()
		{
			boolean result = true;
			if( mUploading )
				Logger.apierror("upload called more than once");
			else
			{
				JSONObject obj = ServerUplink.buildSubmissionObject(mChapterScores, mBenchmarksResults, mIsAutomatic);
				if( obj == null )
				{
					result = false;
					Logger.apierror("null submission object");
				}
				else
				{
					mUploading = true;
					mIMain.getServerApiInterface().apiSubmitScore(this, obj);
				}
			}

			return result;
		}

		@Override
		public void onCallStarted()
		{
		}

		@Override
		public void onCallProgress(int progress)
		{
		}

		@Override
		public void onCallCancelled()
		{
			// Cancellation goes through the error path with code 1, so scores, the dump and the
			// delegate see it as an ordinary failure.
			IServerApiV3.ResponseBase response = new IServerApiV3.ResponseBase();
			response.errorCode = 1;
			response.errorMessage = "canceled";
			onCallEndError(response);
		}

		@Override
		public void onCallEndDone(IServerApiV3.SubmissionResponse response)
		{
			// The server-issued device id is stored only when none is persisted yet and the
			// response carries a non-empty one.
			if( VellamoInfo.PERSISTENT_DID == null && response.deviceIdV3 != null && !response.deviceIdV3.isEmpty() )
				VellamoInfo.setServerSideDeviceId(mContext, response.deviceIdV3);

			if( mIsAutomatic )
			{
				// Stored before printing so the dump's "s:" line carries the submission id.
				mAutomaticCloudSubmissionIdV3 = response.submissionIdV3;
				outputVAutomatic();
			}

			for( ChapterScore cs : mChapterScores )
				cs.setSubmissionId(response.submissionIdV3);
			// Saved after every score has its id, so the stored scores include it.
			mIMain.getChapterScoresManager().doStoreToDisk();

			if( mDelegate != null )
				mDelegate.onSubmissionSuccessful(response.submissionIdV3);
		}

		@Override
		public void onCallEndError(IServerApiV3.ResponseBase error)
		{
			// On error the submission id stays null. A failure after a retry prints nothing,
			// because outputVAutomatic runs only once.
			if( mIsAutomatic )
				outputVAutomatic();
			for( ChapterScore cs : mChapterScores )
				cs.setSubmissionFailed(error.errorCode, error.errorMessage);

			if( mDelegate != null )
				mDelegate.onSubmissionFailed(error.errorCode, error.errorMessage);

			// Cleared last, which allows a retry once the failure has been reported.
			mUploading = false;
		}
	}

	/**
	 * Matches with VChapterConfig.equals and keeps the input order.
	 */
	private static ArrayList<BenchmarkResult> filterResultsByChapterConfig(ArrayList<BenchmarkResult> list, VChapterConfig config)
	{
		ArrayList<BenchmarkResult> result = new ArrayList<BenchmarkResult>();
		for( BenchmarkResult br : list )
		{
			if( br.getChapterConfig().equals(config) )
				result.add(br);
		}

		return result;
	}

	/**
	 * Everything goes through Log.e under one tag: "d:" model, "s:" submission id, "i:" job id,
	 * with "null" for a missing or empty value.
	 */
	private static void outputVAutomaticResults(Context context, String submissionId, String automaticId, ArrayList<String> strings)
	{
		String dumpTag = "VAUTOMATIC";
		Log.e(dumpTag, "<automatic>");
		Log.e(dumpTag, "d: " + AndroidTargetInfo.getSafeModelName());
		Log.e(dumpTag, "s: " + ((submissionId == null || submissionId.isEmpty()) ? "null" : submissionId));
		Log.e(dumpTag, "i: " + ((automaticId == null || automaticId.length() <= 0) ? "null" : automaticId));
		for( String line : strings )
			Log.e(dumpTag, line);
		Log.e(dumpTag, "</automatic>");

		Logger.userMessagePassive("Automatic data written on the log.", context);
	}

	/**
	 * The flag is set even when the session is not automatic, so the first call always uses up the
	 * one-shot.
	 */
	public void outputVAutomatic()
	{
		if( mAutomaticPrinted )
			Logger.apierror("calling more than once");
		else
		{
			if( mIsAutomatic )
				outputVAutomaticResults(mContext, mAutomaticCloudSubmissionIdV3, mAutomaticJobId, mAutomaticStrings);
			mAutomaticPrinted = true;
		}
	}

	private void process(Context context, BenchmarkSessionParcel session)
	{
		// 1. deserialize parcelled benchmark results
		for( String brStr : session.mUndisplayedResults )
		{
			// Null strings and unparseable JSON are logged and skipped; they do not abort the
			// session.
			if( brStr == null )
				Logger.apierror("invalid result string");
			else
			{
				BenchmarkResult br = BenchmarkResult.createFromJSON(brStr);
				if( br == null )
					Logger.apierror("invalid result object");
				else
					mBenchmarksResults.add(br);
			}
		}

		// 2. compute the scores of the benchmark results
		ScoresMorpher.computeBenchmarksResults(context, mBenchmarksResults);

		// 3. extract all configs available from results
		ArrayList<VChapterConfig> configs = new ArrayList<VChapterConfig>();
		// Configs are made unique through equals and kept in first-seen order.
		for( BenchmarkResult br : mBenchmarksResults )
		{
			VChapterConfig config = br.getChapterConfig();
			if( !configs.contains(config) )
				configs.add(config);
		}

		final VTargetAttributes target = VTargetAttributes.THIS_DEVICE;

		// 4. extract different benchmarks run with each config and calculate chapter score by chapter config
		for( VChapterConfig config : configs )
		{
			VChapter chapter = config.Chapter;
			ArrayList<BenchmarkResult> chapterBenchs = filterResultsByChapterConfig(mBenchmarksResults, config);

			// Buckets results by benchmark id, so repeated runs of one benchmark land in the same
			// list.
			HashMap<String, ArrayList<BenchmarkResult>> benchFilesToResultsMap = new HashMap<String, ArrayList<BenchmarkResult>>();
			for( BenchmarkResult r : chapterBenchs )
			{
				String path = r.getBenchmarkId();
				// add new bucket in hashmap
				if( !benchFilesToResultsMap.containsKey(path) )
					benchFilesToResultsMap.put(path,new ArrayList<BenchmarkResult>());
				// put result in bucket
				benchFilesToResultsMap.get(path).add(r);
			}

			ArrayList<String> allChapterBenchmarkIds = chapter.getBenchmarkIds(context);
			Logger.apiAssert( ! allChapterBenchmarkIds.isEmpty() );
			// An empty id list counts as not full, so all results of that config go to the partial
			// score.
			boolean fullChapterAvailable = ! allChapterBenchmarkIds.isEmpty();
			// For example, with chapter ids A, B, C and results only for A and B, the chapter is
			// not full, so A and B both form a partial score.
			for( String benchId : allChapterBenchmarkIds )
			{
				if( !benchFilesToResultsMap.containsKey(benchId) )
				{
					fullChapterAvailable = false;
					break;
				}
			}

			if( fullChapterAvailable )
			{
				// full benchmark chapters
				// extract their results into a sequential array of runs
				ArrayList<ArrayList<BenchmarkResult>> benchmarksSequence = new ArrayList<ArrayList<BenchmarkResult>>();
				ArrayList<BenchmarkResult> allBench = new ArrayList<BenchmarkResult>();
				for( String chapterBenchmarkId : allChapterBenchmarkIds )
				{
					// Removing the entries leaves only ids outside the chapter's list. With
					// results for A, B, C and D, that gives a full score plus a partial score for
					// D. The containsKey check above guarantees runs is not null.
					ArrayList<BenchmarkResult> runs = benchFilesToResultsMap.remove(chapterBenchmarkId);
					allBench.addAll(runs);
					benchmarksSequence.add(runs);
				}
				ChapterStats stats = computeChapterStats(benchmarksSequence);
				stats.troubleFlags |= session.Trouble.getTroubleForChapter(chapter);

				String chapterPath = BenchmarkSessionProcessor.writePersistentResult(context, config, true, stats);
				// The full score passes the unrounded stats.score, while the partial one below
				// passes roundedScore.
				ChapterScore score = new ChapterScore(target, config, true, stats.score, stats.troubleFlags, new Date(), chapterPath, allBench);
				score.setBenchmarkSessionUploader(mUploadWrapper);
				mChapterScores.add(score);

				StringBuilder b = new StringBuilder();
				b.append("c: ");
				config.saveToAutomationCSV(b);
				b.append(',');
				b.append(fullChapterAvailable);
				b.append(',');
				b.append(String.valueOf(stats.roundedScore));
				b.append(',');
				b.append(String.valueOf(stats.troubleFlags));
				mAutomaticStrings.add(b.toString());
			}

			if( !benchFilesToResultsMap.isEmpty() )
			{
				// each partial chapter intended as single benchmark
				// extract their results into a sequential array of runs
				ArrayList<ArrayList<BenchmarkResult>> benchmarksSequence = new ArrayList<ArrayList<BenchmarkResult>>();
				ArrayList<BenchmarkResult> allBench = new ArrayList<BenchmarkResult>();
				// HashMap key order is unspecified, so the order of benchmarks in a partial
				// chapter is undefined; the summed score does not depend on it.
				for( String chapterBenchmarksKey : benchFilesToResultsMap.keySet() )
				{
					ArrayList<BenchmarkResult> runs = benchFilesToResultsMap.get(chapterBenchmarksKey);
					allBench.addAll(runs);
					benchmarksSequence.add(runs);
				}
				ChapterStats stats = computeChapterStats(benchmarksSequence);
				stats.troubleFlags |= session.Trouble.getTroubleForChapter(chapter);

				String chapterPath = BenchmarkSessionProcessor.writePersistentResult(context, config, false, stats);
				ChapterScore score = new ChapterScore(target, config, false, stats.roundedScore, stats.troubleFlags, new Date(), chapterPath, allBench);
				score.setBenchmarkSessionUploader(mUploadWrapper);
				mChapterScores.add(score);

				StringBuilder b = new StringBuilder();
				b.append("c: ");
				config.saveToAutomationCSV(b);
				b.append(',');
				b.append(false);
				b.append(',');
				b.append(String.valueOf(stats.roundedScore));
				b.append(',');
				b.append(String.valueOf(stats.troubleFlags));
				mAutomaticStrings.add(b.toString());
			}
		}

		// 5. debug information
		mFailureData = null;
		// The list is created lazily, so it remains null when nothing failed.
		for( BenchmarkResult r : mBenchmarksResults )
		{
			if( r.getHasFailed() )
			{
				String code = String.valueOf(r.getFailedCode());
				String reason = r.getFailureExplanation();
				HashMap<String,String> hashMap;
				hashMap = new HashMap<String, String>();
				hashMap.put("name", r.getLocalizedName(context));
				hashMap.put("code", code);
				hashMap.put("reason", (reason == null) ? "" : reason);
				if( mFailureData == null )
					mFailureData = new ArrayList<HashMap<String,String>>();
				mFailureData.add(hashMap);
			}
		}

		for( BenchmarkResult r : mBenchmarksResults )
		{
			BenchmarkResult br = r;

			StringBuilder b = new StringBuilder();

			// write benchmark finalized stats
			b.append("b: ");
			b.append(br.getBenchmarkId());
			b.append(',');
			br.getChapterConfig().saveToAutomationCSV(b);
			b.append(',');
			b.append(br.getFailedCode());
			b.append(',');
			b.append(br.getScore());
			b.append(',');
			b.append(br.getDuration());

			mAutomaticStrings.add(b.toString());

			// Each raw value becomes its own line keyed as "id.key".
			if( session.DumpRawScores )
			{
				String rawDataKey = br.getBenchmarkId() + '.';
				Map<String,Double> rawData = br.getRawData();
				for( Map.Entry<String,Double> es : rawData.entrySet() )
				{
					mAutomaticStrings.add("b: " + rawDataKey + es.getKey() + ',' + String.valueOf(es.getValue()));
				}
			}
		}
	}

	/**
	 * The score is the sum of per-benchmark averages over usable runs. For example, runs of 10, a
	 * failure and 20 average to 15. A second benchmark with only failed runs adds nothing and
	 * raises chapterFailures to 1. The result is score 15, rounded 15, trouble bit 1.
	 */
	private static ChapterStats computeChapterStats(ArrayList<ArrayList<BenchmarkResult>> benchmarksSequence)
	{
		ChapterStats stats = new ChapterStats();

		stats.allBenchmarks = new ArrayList<BenchmarkResult>();
		for( ArrayList<BenchmarkResult> runs : benchmarksSequence )
		{
			stats.allBenchmarks.addAll(runs);

			double runScoreSum = 0;
			int runsNoFailed = 0;
			for( BenchmarkResult b : runs )
			{
				Double runScore = b.getScore();
				// Runs with a null score are skipped like failed ones.
				if( !b.getHasFailed() && (runScore != null) )
				{
					++runsNoFailed;
					runScoreSum += runScore;
				}
			}

			if( runsNoFailed < 1 )
				++stats.chapterFailures;
			else
			{
				double runScoreAvg = runScoreSum/runsNoFailed;
				stats.score += runScoreAvg;
			}
		}
		// Math.round rounds half up: 14.5 gives 15, -14.5 gives -14.
		stats.roundedScore = (int)Math.round(stats.score);

		// flag chapters with failed benchmarks
		if( stats.chapterFailures > 0 )
			stats.troubleFlags |= 1L;

		return stats;
	}

	private static String writePersistentResult(Context context, VChapterConfig config, boolean all, ChapterStats stats)
	{
		// The prefix is the chapter id, then "_flavor", then "_fragrance" only when a flavor
		// exists, then "_partial" for partial chapters. For example, flavor "f", no fragrance and
		// partial gives "<id>_f_partial".
		String filePrefix = config.Chapter.toChapterId();
		if( config.ChapterFlavor != null )
		{
			filePrefix += "_" + config.ChapterFlavor;
			if( config.ChapterFragrance != null )
				filePrefix += "_" + config.ChapterFragrance;
		}
		if( !all )
			filePrefix += "_partial";

		// generate html page containing scores
		Resources res = context.getResources();
		// Whatever the renderer returns becomes the chapter path stored in the ChapterScore.
		String copyFile = BenchmarkResultsHTMLRender.generateResultsWebPage(
				context,
				stats.roundedScore,
				stats.troubleFlags,
				stats.allBenchmarks,
				config.Chapter.toLocalizedName(res),
				filePrefix,
				config.Chapter.toScoreColor(res));

		Logger.debugHere();
		return copyFile;
	}
}
