/*
 * Holds the three registration values unchanged after construction and carries them across
 * processes as a Parcelable.
 */
package com.zaltatro.sdk.api.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The app's registration on the open platform: app id, app key and code (the app's public key).
 */
public class AppInfo implements Parcelable
{

    private long appId;

    private String appKey;

    private String code;

    public AppInfo(long appId, String appKey, String code)
    {
        this.appId = appId;
        this.appKey = appKey;
        this.code = code;
    }

    public long getAppId()
    {
        return appId;
    }

    public String getAppKey()
    {
        return appKey;
    }

    public String getCode()
    {
        return code;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The write order appId, appKey, code must match the reads in createFromParcel, because
        // swapping the two strings would silently exchange key and code.
        dest.writeLong(appId);
        dest.writeString(appKey);
        dest.writeString(code);
    }

    public static final Parcelable.Creator<AppInfo> CREATOR = new Parcelable.Creator<AppInfo>()
    {

        @Override
        public AppInfo createFromParcel(Parcel source)
        {
            // Java evaluates arguments left to right, so these reads follow the write order.
            return new AppInfo(source.readLong(), source.readString(), source.readString());
        }

        @Override
        public AppInfo[] newArray(int size)
        {
            return new AppInfo[size];
        }

    };

}
