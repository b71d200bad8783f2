/*
 * Describes a benchmark target device by its platform model, build id and OS version, plus an
 * optional product name and maker, and whether it is the device running the app. Instances come
 * either from the platform build info (THIS_DEVICE) or from JSON, and saveToJsonObject writes the
 * same keys back, so the two forms round-trip. getPrettyQualifiedName fills a resource template
 * once and caches the result. For the local device it first loads product name and maker from
 * preferences, which grabDataFromCloudSelfTargetAttributes writes while clearing the cache so the
 * next call rebuilds the label.
 */
package com.sysalix.vellamo.shared;

import android.content.Context;
import android.os.Build;

import com.sysalix.skunkworks.utils.AndroidTargetInfo;
import com.sysalix.skunkworks.utils.JSONUtils;
import com.sysalix.skunkworks.utils.Logger;
import com.sysalix.vellamo.R;

import org.json.JSONException;
import org.json.JSONObject;

public class VTargetAttributes {

	//
	// THIS DEVICE ONLY
	//
	
	private final boolean mIsThisDevice; 
	public boolean getIsThisDevice() { return mIsThisDevice; }
	
	/**
	 * Built lazily by getPrettyQualifiedName; setting it back to null forces the label to be
	 * rebuilt on the next call.
	 */
	private String mCachedPrettyQualifiedName;
	public String getPrettyQualifiedName(Context context) {
		if (mCachedPrettyQualifiedName == null) {
			if (mIsThisDevice) {
				// Only fields that are still null are loaded from preferences, so values already
				// known, for example from JSON, take precedence.
				if (mProductName == null) mProductName = IRemember.testString(context, "cached-product-name", null);
				if (mProductMaker == null) mProductMaker = IRemember.testString(context, "cached-manufacturer-name", null);
				// A stored maker of "unknown" becomes empty, so its slot disappears. An "unknown"
				// name becomes null, so the model is substituted for it below.
				if ("unknown".equals(mProductMaker)) mProductMaker = "";
				if ("unknown".equals(mProductName)) mProductName = null;
			}
			String prettyName = context.getString(R.string.device_composite_name);
			// The trim removes whitespace left at either end when the maker slot is filled with an
			// empty string.
			prettyName = prettyName.replace("$PROD_MAKER", mProductMaker != null ? mProductMaker : "").trim();
			prettyName = prettyName.replace("$PROD_NAME", mProductName != null ? mProductName : mAndroidModel);
			prettyName = prettyName.replace("$ANDROID_VERSION", mAndroidVersion);
			
			String deviceLabel = context.getString( mIsThisDevice ? R.string.chapter_name_device_this : R.string.chapter_name_device_other);
			deviceLabel = deviceLabel.replace("$PRETTY_NAME", prettyName); 
			mCachedPrettyQualifiedName = deviceLabel;
		}
		return mCachedPrettyQualifiedName;
	}
	
	/** caches the product name and maker reported by the cloud for this device */
	public void grabDataFromCloudSelfTargetAttributes(Context c, VTargetAttributes tothis, String selfTargetKey) {
		// Stores only when this target still lacks a product name and the other target has one.
		// mProductName itself stays null here, so for the local device the new values are read
		// back from preferences on the next getPrettyQualifiedName call.
		if (mProductName == null && tothis != null && tothis.mProductName != null) {
			IRemember.setString(c, "cached-product-name", tothis.mProductName);
			IRemember.setString(c, "cached-manufacturer-name", tothis.mProductMaker);
			mCachedPrettyQualifiedName = null; 
		}
		if (selfTargetKey != null && !selfTargetKey.isEmpty())
			IRemember.setString(c, "cached-selftarget-key", selfTargetKey);
	}
	
	/**
	 * Compares the android model names.
	 * 
	 * @param localityCheck also require both to be (or not be) this device
	 */
	public boolean isSameModel(VTargetAttributes other, boolean localityCheck) {
		// A null model on either side gives false. With localityCheck set, two equal models still
		// differ if only one of them is the local device.
		return (mAndroidModel != null && other.mAndroidModel != null &&
				mAndroidModel.equals(other.mAndroidModel) &&
				(!localityCheck || (mIsThisDevice == other.mIsThisDevice)));
	}

	private static final String CLOUD_REPLY_PRODUCT_UNKNOWN = "unknown";
	private static final String PVT_JSON_KEY_ISLOCAL = "local";
	
	/** static for THIS device. instance for others */
	public static final VTargetAttributes THIS_DEVICE = new VTargetAttributes(AndroidTargetInfo.getSafeModelName(), Build.ID, Build.VERSION.RELEASE, true);
	
	private final String mAndroidModel;
	private final String mAndroidBuild;
	private final String mAndroidVersion;
	private String mProductName; // some kind of friendly (?) name
	private String mProductMaker;
	/**
	 * The arguments in order are the model, the build id and the OS version; both product fields
	 * start as null.
	 */
	private VTargetAttributes(String brand, String product, String os, boolean isTearDeviceLocal) { mAndroidModel = brand; mAndroidBuild = product; mAndroidVersion = os; mProductName = null; mProductMaker = null; mIsThisDevice = isTearDeviceLocal; }

	private static final String JSON_KEY_ANDROID_MODEL = "android_model";
	private static final String JSON_KEY_ANDROID_BUILD = "android_build";
	private static final String JSON_KEY_ANDROID_VERSION = "android_version";
	private static final String JSON_KEY_PRODUCT_NAME = "product_name";
	private static final String JSON_KEY_PRODUCT_MAKER = "product_maker";

	/**
	 * The three platform keys are required, and getString throws JSONException if one is missing.
	 * The product fields fall back to null, and "local" is read with false as its default.
	 */
	public VTargetAttributes(JSONObject jTargetAttributes) throws JSONException {
		mAndroidModel = jTargetAttributes.getString(JSON_KEY_ANDROID_MODEL);
		mAndroidBuild = jTargetAttributes.getString(JSON_KEY_ANDROID_BUILD);
		mAndroidVersion = jTargetAttributes.getString(JSON_KEY_ANDROID_VERSION);
		mProductName = jTargetAttributes.optString(JSON_KEY_PRODUCT_NAME, null);
		mProductMaker = jTargetAttributes.optString(JSON_KEY_PRODUCT_MAKER, null);
		mIsThisDevice = JSONUtils.readBoolean(jTargetAttributes, PVT_JSON_KEY_ISLOCAL, false);
	}

	public JSONObject saveToJsonObject() {
		JSONObject jTargetAttributes = new JSONObject();
		try {
			jTargetAttributes.put(JSON_KEY_ANDROID_MODEL, mAndroidModel);
			jTargetAttributes.put(JSON_KEY_ANDROID_BUILD, mAndroidBuild);
			jTargetAttributes.put(JSON_KEY_ANDROID_VERSION, mAndroidVersion);
			// Null product fields are left out, so the JSON constructor reads them back as null.
			if (mProductName != null) jTargetAttributes.put(JSON_KEY_PRODUCT_NAME, mProductName);
			if (mProductMaker != null) jTargetAttributes.put(JSON_KEY_PRODUCT_MAKER, mProductMaker);
			jTargetAttributes.put(PVT_JSON_KEY_ISLOCAL, mIsThisDevice);
		} catch (JSONException e) {
			// On a write error the error is logged and the object is returned with whatever keys
			// were already put.
			Logger.apiException(e, "json write error: " + e.getMessage());
		}
		return jTargetAttributes;
	}

}
