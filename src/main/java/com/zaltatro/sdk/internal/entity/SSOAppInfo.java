/*
 * A Parcelable holder for the SSO client's app id, app key, code, version code, device fingerprint
 * and package name, so it can cross the service binder and be stored. It is a plain bean with
 * getters and setters, plus a toString that lists every field for logging. writeToParcel and
 * CREATOR must handle the fields in the same order, because a parcel is read back by position, not
 * by name.
 */
package com.zaltatro.sdk.internal.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class SSOAppInfo implements Parcelable{

    private long appId;
    private String appKey;
    private String code;
    private int versionCode; // 版本号
    private String machineSN; // 设备指纹
    private String packageName; // 包名

    public long getAppId() {
        return appId;
    }

    public void setAppId(long appId) {
        this.appId = appId;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public String getMachineSN() {
        return machineSN;
    }

    public void setMachineSN(String machineSN) {
        this.machineSN = machineSN;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    @Override
    public String toString() {
        // Builds "SSOAppInfo: appId=..., appKey=..., code=..., versionCode=..., machineSN=...,
        // packageName=..." with null fields printed as "null".
        StringBuilder builder = new StringBuilder();

        builder.append("SSOAppInfo: ");

        String tmpStr = "appId=" + appId + ", ";
        builder.append(tmpStr);

        tmpStr = "appKey=" + appKey + ", ";
        builder.append(tmpStr);

        tmpStr = "code=" + code + ", ";
        builder.append(tmpStr);

        tmpStr = "versionCode=" + versionCode + ", ";
        builder.append(tmpStr);

        tmpStr = "machineSN=" + machineSN + ", ";
        builder.append(tmpStr);

        tmpStr = "packageName=" + packageName;
        builder.append(tmpStr);

        return builder.toString();
    }

    @Override
    public int describeContents() {
        // Returns 0 because the object holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order is appId, appKey, code, versionCode, machineSN, packageName;
        // createFromParcel reads in the same order, so any new field must be added at the same
        // place in both.
        dest.writeLong(appId);
        dest.writeString(appKey);
        dest.writeString(code);
        dest.writeInt(versionCode);
        dest.writeString(machineSN);
        dest.writeString(packageName);
    }

    /**
     * The Parcelable framework uses this CREATOR to rebuild the object on the receiving side of a
     * binder call.
     */
    public static final Parcelable.Creator<SSOAppInfo> CREATOR
            = new Parcelable.Creator<SSOAppInfo>() {

        @Override
        public SSOAppInfo createFromParcel(Parcel source) {
            // Fields are assigned directly instead of through setters; this works because the
            // creator is nested inside the class.
            SSOAppInfo dest = new SSOAppInfo();

            dest.appId = source.readLong();
            dest.appKey = source.readString();
            dest.code = source.readString();
            dest.versionCode = source.readInt();
            dest.machineSN = source.readString();
            dest.packageName = source.readString();

            return dest;
        }

        @Override
        public SSOAppInfo[] newArray(int size) {
            // Returns an array of the requested size with every slot null.
            return new SSOAppInfo[size];
        }
    };

}
