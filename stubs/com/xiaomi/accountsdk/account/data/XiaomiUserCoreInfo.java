// Stand-in for the sign-in SDK's XiaomiUserCoreInfo profile.
package com.xiaomi.accountsdk.account.data;

/**
 * Immutable holder of user id, name, avatar address.
 */
public class XiaomiUserCoreInfo {
    public final String userId;
    public final String userName;
    public final String avatarAddress;

    public XiaomiUserCoreInfo(String userId, String userName, String avatarAddress) {
        this.userId = userId;
        this.userName = userName;
        this.avatarAddress = avatarAddress;
    }

    public enum Flag {
        BASE_INFO
    }
}
