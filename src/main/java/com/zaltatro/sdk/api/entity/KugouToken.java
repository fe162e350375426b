/*
 * Holds a mutable pair of user id and access token that crosses processes as a Parcelable, and
 * isValid decides whether a token read back counts as a sign-in.
 */
package com.zaltatro.sdk.api.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * A signed-in user's id and access token.
 */
public class KugouToken implements Parcelable
{

    private long userId;

    private String accessToken;

    public long getUserId()
    {
        return userId;
    }

    public void setUserId(long userId)
    {
        this.userId = userId;
    }

    public String getAccessToken()
    {
        return accessToken;
    }

    public void setAccessToken(String accessToken)
    {
        this.accessToken = accessToken;
    }

    /**
     * KugouTokenKeeper reads user id 0 and "" when nothing is saved: such a token is not valid.
     */
    public boolean isValid()
    {
        // Both parts are required: id 10001 with a null or empty token is invalid, and so is any
        // id of 0 or below, whatever the token.
        return userId > 0 && !TextUtils.isEmpty(accessToken);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The parcel order is id then token, and createFromParcel reads them in that same order.
        dest.writeLong(userId);
        dest.writeString(accessToken);
    }

    public static final Parcelable.Creator<KugouToken> CREATOR = new Parcelable.Creator<KugouToken>()
    {

        @Override
        public KugouToken createFromParcel(Parcel source)
        {
            // The default constructor leaves id 0 and token null until the reads fill them in.
            KugouToken dest = new KugouToken();
            dest.userId = source.readLong();
            dest.accessToken = source.readString();
            return dest;
        }

        @Override
        public KugouToken[] newArray(int size)
        {
            return new KugouToken[size];
        }

    };

}
