// Stand-in for the sign-in SDK's AccountHelper: the profile is read from the system
// account's user data ("userName", "avatarAddress").
package com.xiaomi.passport.utils;

import com.xiaomi.accountsdk.account.data.XiaomiUserCoreInfo;
import com.xiaomi.passport.data.XMPassportInfo;

import android.accounts.AccountManager;

import java.util.List;

/**
 * Builds the profile from the passport account's name and its stored user data.
 */
public final class AccountHelper {
    private AccountHelper() {
    }

    public static XiaomiUserCoreInfo getXiaomiUserCoreInfo(XMPassportInfo passportInfo, String sid,
            List<XiaomiUserCoreInfo.Flag> flags) {
        AccountManager accountManager = AccountManager.get(passportInfo.context);
        return new XiaomiUserCoreInfo(passportInfo.account.name,
                accountManager.getUserData(passportInfo.account, "userName"),
                accountManager.getUserData(passportInfo.account, "avatarAddress"));
    }
}
