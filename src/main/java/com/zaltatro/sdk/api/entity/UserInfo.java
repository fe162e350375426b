/*
 * Holds one user's profile as plain fields with getters and setters, and carries it between
 * Android components through Parcel. writeToParcel writes the fields in a fixed order that differs
 * from the declaration order. CREATOR.createFromParcel reads them back in exactly that order, so
 * the two lists must be edited together. toString builds a multi-line text dump. On a new instance
 * the numeric fields start at 0 and the string fields start at null.
 */
package com.zaltatro.sdk.api.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class UserInfo implements Parcelable
{

    /**
     * Primitive, so it is 0 until set; UserInfoKeeper also uses 0 as the read default when no id
     * is saved.
     */
    private long userId;

    private String userName;

    private String nickName;

    /**
     * Kept as an int code that this class gives no meaning to; UserInfoKeeper.readUserInfo returns
     * -1 here when nothing is saved.
     */
    private int sex;

    private String userPic;

    private int grade;

    private int vipType;

    /**
     * Times and dates are kept as strings exactly as given; nothing in this class parses or checks
     * their format.
     */
    private String vipBeginTime;

    private String vipEndTime;

    private String regTime;

    private String trueName;

    private String province;

    private String city;

    private String memo;

    private String signature;
    
    private String lastLoginTime;
    
    private String birthday;

    public long getUserId()
    {
        return userId;
    }

    public void setUserId(long userId)
    {
        this.userId = userId;
    }

    public String getUserName()
    {
        return userName;
    }

    public void setUserName(String userName)
    {
        this.userName = userName;
    }

    public String getNickName()
    {
        return nickName;
    }

    public void setNickName(String nickName)
    {
        this.nickName = nickName;
    }

    public int getSex()
    {
        return sex;
    }

    public void setSex(int sex)
    {
        this.sex = sex;
    }

    public String getUserPic()
    {
        return userPic;
    }

    public void setUserPic(String userPic)
    {
        this.userPic = userPic;
    }

    public int getGrade()
    {
        return grade;
    }

    public void setGrade(int grade)
    {
        this.grade = grade;
    }

    public int getVipType()
    {
        return vipType;
    }

    public void setVipType(int vipType)
    {
        this.vipType = vipType;
    }

    public String getVipBeginTime()
    {
        return vipBeginTime;
    }

    public void setVipBeginTime(String vipBeginTime)
    {
        this.vipBeginTime = vipBeginTime;
    }

    public String getVipEndTime()
    {
        return vipEndTime;
    }

    public void setVipEndTime(String vipEndTime)
    {
        this.vipEndTime = vipEndTime;
    }

    public String getRegTime()
    {
        return regTime;
    }

    public void setRegTime(String regTime)
    {
        this.regTime = regTime;
    }

    public String getTrueName()
    {
        return trueName;
    }

    public void setTrueName(String trueName)
    {
        this.trueName = trueName;
    }

    public String getProvince()
    {
        return province;
    }

    public void setProvince(String province)
    {
        this.province = province;
    }

    public String getCity()
    {
        return city;
    }

    public void setCity(String city)
    {
        this.city = city;
    }

    public String getMemo()
    {
        return memo;
    }

    public void setMemo(String memo)
    {
        this.memo = memo;
    }

    public String getSignature()
    {
        return signature;
    }

    public void setSignature(String signature)
    {
        this.signature = signature;
    }

    public String getLastLoginTime()
    {
        return lastLoginTime;
    }

    public void setLastLoginTime(String lastLoginTime)
    {
        this.lastLoginTime = lastLoginTime;
    }

    public String getBirthday()
    {
        return birthday;
    }

    public void setBirthday(String birthday)
    {
        this.birthday = birthday;
    }

    @Override
    public String toString()
    {
        // Each field goes on its own line, except userId, which shares the first line with the
        // "UserInfo: " prefix. Null strings print as "null". userPic is not included.
        StringBuilder info = new StringBuilder();
        info.append("UserInfo: ");
        info.append("userId=" + userId + "\n");
        info.append("userName=" + userName + "\n");
        info.append("nickName=" + nickName + "\n");
        info.append("sex=" + sex + "\n");
        info.append("grade=" + grade + "\n");
        info.append("vipType=" + vipType + "\n");
        info.append("vipBeginTime=" + vipBeginTime + "\n");
        info.append("vipEndTime=" + vipEndTime + "\n");
        info.append("regTime=" + regTime + "\n");
        info.append("trueName=" + trueName + "\n");
        info.append("province=" + province + "\n");
        info.append("city=" + city + "\n");
        info.append("memo=" + memo + "\n");
        info.append("signature=" + signature + "\n");
        info.append("lastLoginTime=" + lastLoginTime + "\n");
        info.append("birthday=" + birthday + "\n");
        return info.toString();
    }

    @Override
    public int describeContents()
    {
        // Returns 0 because no field is a file descriptor or other special object.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // This write order is the parcel layout, because Parcel stores values by position, not by
        // name. It must match createFromParcel field for field. Swapping two same-typed writes,
        // such as vipBeginTime and vipEndTime, would silently swap those values on the reading
        // side.
        dest.writeLong(userId);
        dest.writeString(userName);
        dest.writeString(nickName);
        // userPic is written before the three ints, out of declaration order, and createFromParcel
        // mirrors this.
        dest.writeString(userPic);
        dest.writeInt(sex);
        dest.writeInt(grade);
        dest.writeInt(vipType);
        dest.writeString(vipBeginTime);
        dest.writeString(vipEndTime);
        dest.writeString(regTime);
        dest.writeString(trueName);
        dest.writeString(province);
        dest.writeString(city);
        dest.writeString(memo);
        dest.writeString(signature);
        dest.writeString(lastLoginTime);
        dest.writeString(birthday);
    }

    /**
     * Static field that the Android runtime looks up by name to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<UserInfo> CREATOR = new Parcelable.Creator<UserInfo>()
    {

        @Override
        public UserInfo createFromParcel(Parcel source)
        {
            // Fields are assigned directly rather than through the setters. Each read takes the
            // next value in the order writeToParcel produced.
            UserInfo dest = new UserInfo();
            dest.userId = source.readLong();
            dest.userName = source.readString();
            dest.nickName = source.readString();
            dest.userPic = source.readString();
            dest.sex = source.readInt();
            dest.grade = source.readInt();
            dest.vipType = source.readInt();
            dest.vipBeginTime = source.readString();
            dest.vipEndTime = source.readString();
            dest.regTime = source.readString();
            dest.trueName = source.readString();
            dest.province = source.readString();
            dest.city = source.readString();
            dest.memo = source.readString();
            dest.signature = source.readString();
            dest.lastLoginTime = source.readString();
            dest.birthday = source.readString();
            return dest;
        }

        @Override
        public UserInfo[] newArray(int size)
        {
            // Returns an array of nulls of the requested length, for Parcel to fill when unpacking
            // arrays of this type.
            return new UserInfo[size];
        }

    };

}
