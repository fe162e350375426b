/*
 * Sends a fully filled profile through a Parcel, and through the Bundle conversion plus the saved
 * store. Results are compared by toString and userPic together, since toString leaves the picture
 * out. A third test fixes the defaults read from an empty store.
 */
package com.zaltatro.sdk;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.Parcel;

import com.zaltatro.sdk.api.entity.UserInfo;
import com.zaltatro.sdk.api.utils.UserInfoKeeper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserInfoTest {

    /**
     * Every field gets a value distinct from its default, so a field that either path drops or
     * swaps shows up.
     */
    private static UserInfo sample() {
        UserInfo user = new UserInfo();
        user.setUserId(9);
        user.setUserName("bob");
        user.setNickName("Bobby");
        user.setSex(2);
        user.setUserPic("bob.png");
        user.setGrade(3);
        user.setVipType(1);
        user.setVipBeginTime("b");
        user.setVipEndTime("e");
        user.setRegTime("r");
        user.setTrueName("t");
        user.setProvince("p");
        user.setCity("c");
        user.setMemo("m");
        user.setSignature("s");
        user.setLastLoginTime("l");
        user.setBirthday("d");
        return user;
    }

    private static void assertSame(UserInfo expected, UserInfo actual) {
        assertEquals(expected.toString(), actual.toString());
        assertEquals(expected.getUserPic(), actual.getUserPic());
    }

    @Test
    public void parcelKeepsEveryField() {
        Parcel parcel = Parcel.obtain();
        sample().writeToParcel(parcel, 0);
        // The position must be rewound before reading back what was just written.
        parcel.setDataPosition(0);
        assertSame(sample(), UserInfo.CREATOR.createFromParcel(parcel));
    }

    @Test
    public void bundleAndStoreKeepEveryField() {
        Application app = RuntimeEnvironment.getApplication();
        UserInfoKeeper.writeUserInfo(app, UserInfoKeeper.convertUserInfoToBundle(sample()));
        assertSame(sample(), UserInfoKeeper.readUserInfo(app));
    }

    @Test
    public void emptyStoreReadsDefaults() {
        Application app = RuntimeEnvironment.getApplication();
        // The store is cleared first so that the read sees nothing saved.
        UserInfoKeeper.clear(app);
        UserInfo user = UserInfoKeeper.readUserInfo(app);
        // A missing number reads back as 0 for the id but as -1 for sex, grade and vip type, and a
        // missing string reads back as empty, not null.
        assertEquals(0, user.getUserId());
        assertEquals(-1, user.getSex());
        assertEquals(-1, user.getGrade());
        assertEquals(-1, user.getVipType());
        assertEquals("", user.getUserName());
        assertEquals("", user.getBirthday());
    }
}
