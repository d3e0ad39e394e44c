/*
 * Receives the lifecycle calls of the screen that shows a builder's page, each with that screen's
 * Activity. It is stored on the WebBuilder through setLifeCycleObserver.
 */
package lib.app.base.ui.web;

import android.app.Activity;
import android.content.Intent;

/**
 * Follows the life cycle of the screen that shows a builder's page.
 */
public interface WebLifecycleObserver {
    void onCreate(Activity activity);

    void onStart(Activity activity);

    void onResume(Activity activity);

    void onPause(Activity activity);

    void onStop(Activity activity);

    void onDestroy(Activity activity);

    /**
     * Carries the screen's result callbacks so that a page-started request can read its answer.
     */
    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

    void onNewIntent(Activity activity, Intent intent);
}
