/*
 * Holds reusable Rx threading setups.
 */
package com.xiaomi.common.utils;

import io.reactivex.SingleTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Rx transformers that run the work on the io scheduler and answer on the main thread.
 */
public final class SchedulerUtils {
    public static final SchedulerUtils instance = new SchedulerUtils();

    private SchedulerUtils() {
    }

    public <T> SingleTransformer<T, T> ioToMainSingleTransformer() {
        // Used as single.compose(SchedulerUtils.instance.ioToMainSingleTransformer()): the work
        // runs on the io scheduler and the result reaches the subscriber on the main thread.
        return single -> single.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }
}
