/*
 * Wraps a single session-info string so it can be handed to BenchmarkService as a Parcelable
 * extra. writeToParcel and the private Parcel constructor write and read that one string.
 */
package com.sysalix.vellamo.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Interactive Session Parcel.
 * Package up multiple parameters for a BenchmarkingService.
 *
 * @see com.sysalix.vellamo.service.BenchmarkService
 */
public class InteractiveSessionParcel implements Parcelable {

    /**
     * Intent extra key: "com.sysalix.vellamo/InteractiveSessionParcel".
     */
    final public static String EXTRA_NAME = "com.sysalix.vellamo" + "/" + InteractiveSessionParcel.class.getSimpleName();

    public final String SessionInfo;

    public InteractiveSessionParcel(String sessionInfo) {

        SessionInfo = sessionInfo;
    }

    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(SessionInfo);
    }

    /**
     * Factory the framework uses to rebuild instances; Parcelable requires it to be public, static
     * and named CREATOR.
     */
    public static final Parcelable.Creator<InteractiveSessionParcel> CREATOR = new Parcelable.Creator<InteractiveSessionParcel>() {
        @Override
        public InteractiveSessionParcel createFromParcel(Parcel in) {
            return new InteractiveSessionParcel(in);
        }

        @Override
        public InteractiveSessionParcel[] newArray(int size) {
            return new InteractiveSessionParcel[size];
        }
    };

    private InteractiveSessionParcel(Parcel in) {
        SessionInfo = in.readString();
    }
}
