/*
 * Sends and receives score challenges over NFC as one-record NDEF messages with the app's own MIME
 * type. The constructor stores itself as the shared instance. When an adapter exists on API 14 and
 * up, it also installs an Android Beam callback that builds the payload from the stored
 * VellamoInfo scores, but only once a run id is present. filterIntent unpacks the first record of
 * an incoming message, decodes its ASCII JSON and opens ChallengeActivity. injectSimulatedIntent
 * builds the same message from given values and launches it as an NDEF_DISCOVERED intent; it does
 * nothing until a manager has been constructed.
 */
package com.sysalix.vellamo;

import android.annotation.TargetApi;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.os.Build;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;

import com.sysalix.skunkworks.utils.Logger;
import com.sysalix.skunkworks.utils.PlatformUtils;
import com.sysalix.vellamo.shared.VellamoInfo;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

@TargetApi(10)
public class NfcManager {

    /**
     * Used as the record type when sending and as the type of the simulated intent.
     */
    private static final String NDEF_MIME_TYPE = "application/com.sysalix.vellamo";

    /**
     * Overwritten by each constructor call; only injectSimulatedIntent reads it.
     */
    private static NfcManager sInstance = null;
    private NfcAdapter mNfcAdapter = null;
    private final FragmentActivity mVellamoActivity;

    @TargetApi(14)
    NfcManager(FragmentActivity vellamoActivity) {
        mVellamoActivity = vellamoActivity;
        sInstance = this;
        // Null when the device has no NFC, and isNfcAvailable reports exactly that.
        mNfcAdapter = NfcAdapter.getDefaultAdapter(mVellamoActivity);
        if (mNfcAdapter == null)
            Logger.info("NFC is not available on this device, won't do side-by-side comparisons.");
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Android Beam callback on level 14
            mNfcAdapter.setNdefPushMessageCallback(new NfcAdapter.CreateNdefMessageCallback() {
                public NdefMessage createNdefMessage(NfcEvent event) {
                    byte[] serializedMessageToBeam = createChallengePayload();
                    // Returning null makes Beam send nothing, which is the case while no run id is
                    // stored.
                    if (serializedMessageToBeam == null)
                        return null;
                    NdefMessage message = new NdefMessage(createNdefRecords(serializedMessageToBeam));
                    return message;
                }
            }, mVellamoActivity);
        }
    }

    public static void injectSimulatedIntent(String fakeDeviceName, String fakeFullSid, int h5score, int metScore) {
        if (sInstance != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
            // fakeFullSid fills both chapter run-id slots, so the two ids in the simulated
            // challenge are equal.
            final ChallengeParcel challenge = new ChallengeParcel(fakeDeviceName, h5score, metScore,
                fakeFullSid, fakeFullSid);
            NdefMessage[] messages = new NdefMessage[] {
                new NdefMessage(createNdefRecords(challenge.toJSON())),
            };

            // now simulate an incoming Intent
            final Intent whateverWeReceived = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED);
            whateverWeReceived.setType(NDEF_MIME_TYPE);
            whateverWeReceived.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, messages);

            // Sent through the normal launch path, so whichever component handles NDEF_DISCOVERED
            // for this type receives it.
            PlatformUtils.safeLaunchIntent(sInstance.mVellamoActivity, whateverWeReceived);
        }

        return;
    }

    boolean isNfcAvailable() {
        return (mNfcAdapter != null);
    }

    /**
     * Returns true whenever the intent carries an EXTRA_NDEF_MESSAGES array, even if the content
     * is then rejected and only logged. Only the first message and its first record are examined.
     */
    boolean filterIntent(Intent intent) {
        boolean consumed = false;

        if (intent != null) {
            Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
            if (rawMsgs != null) {
                // process messages, consume intent, return true
                NdefMessage msg = (NdefMessage) rawMsgs[0];
                consumed = true;
                if (msg == null) {
                    Logger.warn("NfcManager: got no NDEF messages. skipping potential actions");
                }
                else {
                    NdefRecord[] records = msg.getRecords();
                    if (records == null || records.length < 1) {
                        Logger.warn("NfcManager: got an NFC message but with not records. skipping potential actions");
                    }
                    else {
                        NdefRecord rec = records[0];
                        if (rec == null) {
                            Logger.warn("NfcManager: got a NDEF message but one record, but is null. skipping potential actions");
                        }
                        else {
                            byte[] payload = rec.getPayload();
                            // The record only has to be MIME-typed; its type string is not
                            // compared with NDEF_MIME_TYPE.
                            if (payload == null || rec.getTnf() != NdefRecord.TNF_MIME_MEDIA) {
                                Logger.warn("NfcManager: got a NDEF mesage but invalid. skipping potential actions");
                            }
                            else {
                                // Decoded as US-ASCII, matching serializeString on the sending
                                // side.
                                String jsonPayload = unserializeString(payload);
                                if (jsonPayload == null) {
                                    Logger.warn("NfcManager: got a NDEF mesage with undecodeable payload. skipping potential actions");
                                }
                                else {
                                    ChallengeParcel remoteChallengeInfo = ChallengeParcel.fromJSON(jsonPayload);
                                    if (remoteChallengeInfo == null) {
                                        Logger.warn("NfcManager: got a NDEF mesage with undecodeable challenge. skipping potential actions");
                                    }
                                    else {
                                        ChallengeActivity.launch(mVellamoActivity, remoteChallengeInfo);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return consumed;
    }

    /**
     * A null string gives null. Characters outside ASCII are replaced by the charset's replacement
     * byte.
     */
    private static byte[] serializeString(String string) {
        if (string == null) return null;
        return string.getBytes(Charset.forName("US-ASCII"));
    }

    private static String unserializeString(byte[] bytes) {
        String result = null;
        try {
            // US-ASCII is a charset every Java platform must support, so the catch is not expected
            // to run and a non-null array gives a non-null string.
            result = new String(bytes, "US-ASCII");
        } catch (UnsupportedEncodingException e) {
            Logger.apierror("unserializeString: encoding error");
        }
        return result;
    }

    private static NdefRecord[] createNdefRecords(String payload) {
        return createNdefRecords(serializeString(payload));
    }

    private static NdefRecord[] createNdefRecords(byte[] payload) {
        byte[] mimeBytes = serializeString(NDEF_MIME_TYPE);
        // A single MIME record: the type is the MIME string's bytes, the id is empty and the
        // payload is the JSON bytes.
        NdefRecord recordMIME = new NdefRecord(NdefRecord.TNF_MIME_MEDIA, mimeBytes, new byte[0], payload);
        return new NdefRecord[] { recordMIME };
    }

    private byte[] createChallengePayload() {
        // Without a stored run id there are no results to share.
        if ((VellamoInfo.LAST_SID == null) || (VellamoInfo.LAST_SID.length() < 1)) {
            return null;
        }

        final ChallengeParcel challenge = new ChallengeParcel(
            VellamoInfo.DEVICE_PRETTYNAME, VellamoInfo.CHAPTER_HTML5_SCORE,
            VellamoInfo.CHAPTER_METAL_SCORE, VellamoInfo.CHAPTER_HTML5_SID,
            VellamoInfo.CHAPTER_METAL_SID);

        return serializeString(challenge.toJSON()); // serialized as a JSON string
    }
}
