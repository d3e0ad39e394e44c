// Stand-in for the sign-in SDK's XMPassportInfo: the signed-in system account.
package com.xiaomi.passport.data;

import com.xiaomi.passport.accountmanager.MiAccountManager;

import android.accounts.Account;
import android.content.Context;

/**
 * Pairs a context with the signed-in system account found through MiAccountManager.
 */
public class XMPassportInfo {
    public final Context context;
    public final Account account;

    private XMPassportInfo(Context context, Account account) {
        this.context = context;
        this.account = account;
    }

    /**
     * Null when there is no signed-in account.
     */
    public static XMPassportInfo build(Context context, String sid) {
        Account account = MiAccountManager.get(context).getXiaomiAccount();
        return account == null ? null : new XMPassportInfo(context, account);
    }
}
