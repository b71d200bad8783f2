package com.sysalix.vellamo.main;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.os.Build;
import android.os.Parcelable;

import com.sysalix.skunkworks.utils.Logger;
import com.sysalix.skunkworks.utils.PlatformUtils;
import com.sysalix.vellamo.benchmarks.BenchmarkResult;
import com.sysalix.vellamo.main.scores.ChapterScore;
import com.sysalix.vellamo.main.scores.ChapterScoresManager;
import com.sysalix.vellamo.shared.VChapter;
import com.sysalix.vellamo.shared.VChapterConfig;
import com.sysalix.vellamo.shared.VTargetAttributes;
import com.sysalix.vellamo.shared.VellamoBuildConfig;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;

/**
 * Sends and receives score challenges between devices over NFC.
 */
@TargetApi(10)
public class NfcManager {

	/**
	 * MIME type used for communication over NFC
	 */
	private static final String NDEF_MIME_TYPE = "application/com.sysalix.vellamo";

	private final IMainActivity mIMain;
	private final NfcAdapter mNfcAdapter;

	/**
	 * This is a function for debug purposes only. It will inject a synthetic
	 * NFC intent into the system. This intent will be able to start a challenge
	 * on the local device.
	 */
	public static void injectSyntheticFakeIntent(Context context, String deviceName) {

		// NdefMessage and the NFC extras need API 10. On older devices this does nothing.
		if (Build.VERSION.SDK_INT >= 10) {
			ArrayList<ChapterScore> submissions = new ArrayList<>();
			for (VChapter chapter : VellamoBuildConfig.OFFICIAL_CHAPTERS) {
				VChapterConfig fakeConfig = new VChapterConfig(chapter, null, null);
				// Each official chapter gets a random score from 0 to 2000, so the injected
				// challenge looks like a full remote result.
				ChapterScore fakeScore = new ChapterScore(VTargetAttributes.THIS_DEVICE, fakeConfig, true,
						(int) Math.round(Math.random() * 2000), 0, new Date(), "", new ArrayList<BenchmarkResult>());
				submissions.add(fakeScore);
			}

			MsgChallengeV3 challenge = new MsgChallengeV3(deviceName, submissions);

			NdefMessage[] messages = new NdefMessage[1];
			messages[0] = new NdefMessage(createNdefRecords(challenge.toJSON()));

			Intent intent = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED);
			intent.setType("application/com.sysalix.vellamo");
			intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, messages);

			PlatformUtils.safeLaunchIntent(context, intent);
		}

	}

	@TargetApi(14)
	NfcManager(IMainActivity mainActivity) {
		mIMain = mainActivity;

		// using this object we can check if NFC is available
		mNfcAdapter = NfcAdapter.getDefaultAdapter(mIMain.getContext());

		// Returning here leaves no push callback registered. isNfcAvailable then reports false.
		if (mNfcAdapter == null) {
			Logger.info("NFC is not available on this device, won't do side-by-side comparisons.");
			return;
		}

		// on API 14+, we set up an additional push message if the user requests it.
		if (Build.VERSION.SDK_INT >= 14) {
			NfcAdapter.CreateNdefMessageCallback bumpCallback = new NfcAdapter.CreateNdefMessageCallback() {

				@Override
				public NdefMessage createNdefMessage(NfcEvent event) {
					// This runs on an NFC thread when a beam starts. Returning null means nothing
					// is pushed.
					byte[] serializedMessageToBeam = retreiveChallengePayload();
					return serializedMessageToBeam == null ? null : new NdefMessage(createNdefRecords(serializedMessageToBeam));
				}
			};

			mNfcAdapter.setNdefPushMessageCallback(bumpCallback, mIMain.getActivity());
		}

	}

	boolean isNfcAvailable() {
		return mNfcAdapter != null;
	}

	/**
	 * Returns false only when there is no intent or it carries no NDEF extras, so the caller can
	 * handle it some other way. Once NDEF data is present it returns true even if decoding fails,
	 * which counts the intent as consumed.
	 */
	boolean filterIntent(Intent intent, ChapterScoresManager submissionManager) {

		// as far as I know there is only one case where we make interest of
		// them. If we see a NFC intent, we decode the data. Otherwise we will
		// not accept it.

		if (intent == null)
			return false;

		Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
		if (rawMsgs == null)
			return false;

		// Only the first message and, below, its first record are examined. Any further ones are
		// ignored.
		NdefMessage msg = (NdefMessage) rawMsgs[0];

		if (msg == null) {
			Logger.warn("got no NDEF messages. skipping potential actions");
			return true;
		}

		NdefRecord[] records = msg.getRecords();

		if (records == null || records.length < 1) {
			Logger.warn("got an NFC message but with not records. skipping potential actions");
			return true;
		}

		NdefRecord record = records[0];
		if (record == null) {
			Logger.warn("got a NDEF message but one record, but is null. skipping potential actions");
			return true;
		}

		byte[] payloadBytes = record.getPayload();
		// Only MIME-media records are accepted, matching what createNdefRecords writes.
		if (payloadBytes == null || record.getTnf() != NdefRecord.TNF_MIME_MEDIA) {
			Logger.warn("got a NDEF mesage but invalid. skipping potential actions");
			return true;
		}

		String payloadString = unserializeString(payloadBytes);
		if (payloadString == null) {
			Logger.warn("got a NDEF mesage with undecodeable payload. skipping potential actions");
			return true;
		}

		MsgChallengeV3 challenge = MsgChallengeV3.createFromJSON(payloadString);
		if (challenge == null) {
			Logger.warn("got a NDEF mesage with undecodeable challenge. skipping potential actions");
			return true;
		}

		mIMain.onRemoteChallengeReceived(challenge);
		return true;

	}

	/**
	 * Creates a custom MIME type encapsulated in an NDEF record
	 *
	 * @param text
	 *            to be transmitted (ASCII)
	 */
	private static NdefRecord[] createNdefRecords(String text) {
		return createNdefRecords(serializeString(text));
	}

	/**
	 * Creates a custom MIME type encapsulated in an NDEF record
	 *
	 * @param payloadBytes
	 *            Payload bytes
	 */
	private static NdefRecord[] createNdefRecords(byte[] payloadBytes) {
		byte[] mimeBytes = serializeString(NDEF_MIME_TYPE);

		// The record has an empty ID. The MIME type is the record type, and that is what the
		// receiving intent filter matches.
		NdefRecord mimeRecord = new NdefRecord(NdefRecord.TNF_MIME_MEDIA, mimeBytes, new byte[0], payloadBytes);

		return new NdefRecord[]{mimeRecord};
	}

	/**
	 * This is the asynchronous callback that is called when an Android Beam is
	 * about to start.
	 *
	 * @return the serialized challenge to beam, or null if there is nothing to send.
	 */
	private byte[] retreiveChallengePayload() {
		MsgChallengeV3 challenge = mIMain.onRemoteChallengeSend();
		if (challenge == null) {
			Logger.apierror("nothing to beam on the other side");
			return null;
		}

		String jsonChallenge = challenge.toJSON();

		return serializeString(jsonChallenge);
	}

	private static byte[] serializeString(String string) {
		// US-ASCII turns any non-ASCII character, for instance in a device name, into '?', so that
		// text is lost both ways.
		return string == null ? null : string.getBytes(Charset.forName("US-ASCII"));
	}

	private static String unserializeString(byte[] bytes) {
		String stringObject = null;
		try {
			// US-ASCII is always supported, so the catch branch is not expected to run.
			stringObject = new String(bytes, "US-ASCII");
		} catch (UnsupportedEncodingException e) {
			Logger.apierror("unserializeString: encoding error");
			stringObject = null;
		}
		return stringObject;
	}

}
