/*
 * Shows a chooser for taking a photo or picking one from the gallery, then passes the chosen image
 * URI, or null on cancel or failure, to a static callback. That callback must be set through
 * setFileChooseCallback before the activity starts; onCreate finishes at once if it is missing.
 * The camera path checks the permission, may show an explanation dialog and then a permission
 * request, and then launches capture into a prepared file URI. The gallery path launches
 * ACTION_PICK directly. notifyFileChooseCallback clears the callback after one call, so each
 * registration is notified at most once; onDestroy uses it as a null fallback and unregisters the
 * listeners added to the shared DialogManager.
 */
package com.xiaomi.xiaoailite.widgets.web;

import app.widgets.web.WebClientManager;

import app.sdk.common.util.log.LogUtils;
import lib.app.base.ui.dialog.ItemListDialogBase;
import lib.app.base.ui.dialog.impl.ConfirmDialog;
import lib.app.base.ui.dialog.impl.DialogManager;
import lib.app.base.ui.dialog.impl.ListDialog;
import lib.app.base.ui.dialog.impl.PermissionRequest;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.CollectionUtils;
import com.blankj.utilcode.util.PermissionUtils;
import com.xiaomi.widgets.R;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * Description: 粗糙的选择照片界面实现.
 */

public class SelectPicActivity extends AppCompatActivity {

    private static final String TAG = "SelectPicActivity";

    /**
     * Request codes tell onActivityResult which launch produced the result; any other code returns
     * without notifying or finishing.
     */
    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_GALLERY = 2;

    /**
     * Set in startCameraCapture before the camera launches and read back in onActivityResult as
     * the result when the camera returns no data URI.
     */
    private Uri cameraImageUri;

    /**
     * Static, so it is shared by every instance; it is cleared after its first notification.
     */
    private static WebClientManager.FileChooseCallback fileChooseCallback;

    private DialogManager.DialogStatusListener styleDialogListener;
    private DialogManager.DialogStatusListener permissionDialogListener;
    /**
     * Set by the list dialog's onPrepareBeforeDismiss; once true, the list dialog's dismissal no
     * longer cancels the pick. Nothing in this class resets it.
     */
    private boolean dismissPrepared = false;
    /**
     * Set when the user confirms the explanation dialog, so that dialog's dismissal does not
     * cancel the pick.
     */
    private boolean permissionRequested = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //打开界面
        if (fileChooseCallback != null) {
            showPicSelectDialog();
        } else {
            finishWithoutAnimation();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        LogUtils.d(TAG, "onActivityResult resultCode: " + resultCode);

        // Any non-OK result, such as backing out of the camera or the gallery, delivers null
        // instead of an array.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CAMERA: {
                    // Camera apps given EXTRA_OUTPUT often return no data Intent, or one without
                    // data, so the prepared file URI stands in for the result.
                    Uri imageUri = data == null || data.getData() == null ? this.cameraImageUri : data.getData();
                    notifyFileChooseCallback(new Uri[]{imageUri});
                    break;
                }

                case REQUEST_GALLERY: {
                    // A gallery result with no data produces an array holding one null element,
                    // not a null array.
                    Uri galleryPictureUri = data == null ? null : data.getData();
                    notifyFileChooseCallback(new Uri[]{galleryPictureUri});
                    break;
                }

                default:
                    return;
            }
        } else {
            notifyFileChooseCallback(null);
        }
        finishWithoutAnimation();
    }

    @Override
    public void onDestroy() {
        // If a result was already delivered the callback is null and this does nothing; otherwise
        // the pending callback receives null.
        notifyFileChooseCallback(null);
        removeDialogListeners();
        super.onDestroy();
    }

    /**
     * Clearing the static field after the call makes later calls no-ops, for example the one from
     * onDestroy after a result was delivered.
     */
    private void notifyFileChooseCallback(Uri[] uris) {
        if (fileChooseCallback != null) {
            LogUtils.d(TAG, "notifyFileChooseCallback");
            fileChooseCallback.onFileChoose(uris);
            fileChooseCallback = null;
        }
    }

    /**
     * Passing zero for both transition animations closes the activity with no visible transition.
     */
    private void finishWithoutAnimation() {
        finish();
        overridePendingTransition(0, 0);
    }

    private void showPicSelectDialog() {
        // Position 0 of the string array starts the camera path and position 1 the gallery path;
        // any other position does nothing.
        String[] styles = getResources().getStringArray(R.array.widget_picture_select_style);

        List<String> stylesList = Arrays.asList(styles);
        ListDialog listDialog = new ListDialog(this, stylesList, -1, new ItemListDialogBase.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                if (position == 0) {
                    // 拍照
                    requestCameraPermission();
                } else if (position == 1) {
                    // 相册
                    startGalleryPick();
                }
            }

            @Override
            public void onPrepareBeforeDismiss() {
                dismissPrepared = true;
            }
        });
        // DialogManager is a singleton whose listeners hear about every dialog, so the dismissed
        // dialog is compared with this list dialog. Dismissing it before onPrepareBeforeDismiss
        // has run cancels the pick and closes the activity.
        styleDialogListener = new DialogManager.DialogStatusListener() {
            @Override
            public void onShowed(@NonNull Dialog dialog) {
                // do nothing.
            }

            @Override
            public void onDismissed(@NonNull Dialog dialog) {
                if (!dismissPrepared) {
                    if (listDialog.getDialog() == dialog) {
                        notifyFileChooseCallback(null);
                        finishWithoutAnimation();
                    }
                }
            }
        };

        DialogManager.getInstance().askForShow(listDialog);
        DialogManager.getInstance().addOnDialogStatusListener(styleDialogListener);
    }

    private void startGalleryPick() {
        // Picks one image from external media; if the launch throws, for example because no app
        // handles it, the pick is cancelled.
        Intent intent = new Intent(Intent.ACTION_PICK)
                .setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");

        try {
            startActivityForResult(intent, REQUEST_GALLERY);
        } catch (Exception e) {
            LogUtils.e(TAG, "selectPictureFromGallery failed: " + e.toString());
            notifyFileChooseCallback(null);
            finishWithoutAnimation();
        }
    }

    private void startCameraCapture() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        Context context = getApplicationContext();
        File imageFile = createCameraImageFile(context);

        // Below Android N a plain file URI is passed. From N on, a FileProvider content URI is
        // used; its authority, package name plus ".fileprovider", must match a provider declared
        // by the app.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            cameraImageUri = Uri.fromFile(imageFile);

        } else {
            cameraImageUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", imageFile);
            // 授权给外部相机读写Url
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }


        // EXTRA_OUTPUT asks the camera app to write the full image to this URI, which is why
        // onActivityResult can fall back to it.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);

        try {
            startActivityForResult(intent, REQUEST_CAMERA);
        } catch (Exception e) {
            LogUtils.e(TAG, "selectPictureFromCamera failed: " + e.toString());
            cancelFileChoose();
        }
    }

    /**
     * Returns only a path, photo_<current millis>.jpg, inside the app-specific external "pic"
     * directory; the file itself is not created here.
     */
    private static File createCameraImageFile(Context context) {
        // temp file for camera
        File dir = context.getExternalFilesDir("pic");
        dir.mkdirs();
        return new File(dir, "photo_" + System.currentTimeMillis() + ".jpg");
    }

    /**
     * With CAMERA already granted, capture starts at once. Otherwise an explanation dialog is
     * shown: confirming leads to the system request, and dismissing it without confirming cancels
     * the pick.
     */
    private void requestCameraPermission() {
        final String[] permissions = {Manifest.permission.CAMERA};
        if (PermissionUtils.isGranted(permissions)) {
            //有权限直接进行拍照
            startCameraCapture();

        } else {
            //显示描述
            DialogManager dialogManager = DialogManager.getInstance();

            Resources resources = this.getResources();
            ConfirmDialog confirmDialog = new ConfirmDialog(this);
            confirmDialog.setTitle(resources.getString(R.string.widgets_camera_permission_title));
            confirmDialog.setMessage(resources.getString(R.string.widgets_camera_permission_message));
            confirmDialog.setCancelButtonText(resources.getString(R.string.widgets_cancel));
            confirmDialog.setConfirmButtonText(resources.getString(R.string.widgets_confirm));
            confirmDialog.setOnConfirmListener(view -> showPermissionRequest(dialogManager, permissions, view));

            permissionDialogListener = new DialogManager.DialogStatusListener() {
                @Override
                public void onShowed(@NonNull Dialog dialog) {
                    // do nothing.
                }

                @Override
                public void onDismissed(@NonNull Dialog dialog) {
                    if (!permissionRequested && dialog == confirmDialog.getDialog()) {
                        notifyFileChooseCallback(null);
                        finishWithoutAnimation();
                    }
                }
            };
            // The listener is registered before the dialog is queued, so it is already in place
            // when the dialog is shown or dismissed.
            dialogManager.addOnDialogStatusListener(permissionDialogListener);
            dialogManager.askForShow(confirmDialog);
        }
    }

    private void showPermissionRequest(DialogManager dialogManager, String[] permissions, View view) {
        // Set before the request is queued so the explanation dialog's onDismissed check skips
        // cancelling once the user has confirmed.
        permissionRequested = true;
        PermissionRequest permissionRequest = new PermissionRequest(permissions, new PermissionUtils.FullCallback() {

            @Override
            public void onGranted(List<String> permissionsGranted) {
                startCameraCapture();
            }

            @Override
            public void onDenied(List<String> permissionsDeniedForever, List<String> permissionsDenied) {
                Activity activity = SelectPicActivity.this;
                // If the activity is no longer alive, nothing more is done here.
                if (!ActivityUtils.isActivityAlive(activity)) {
                    return;
                }

                // Permanently denied permissions cannot be asked for again, so the app details
                // settings screen is opened for a manual grant; in every denied case the pick is
                // then cancelled.
                if (!CollectionUtils.isEmpty(permissionsDeniedForever)) {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.fromParts("package", activity.getPackageName(), null));

                    try {
                        activity.startActivity(intent);
                    } catch (Exception e) {
                        LogUtils.e(TAG, "ACTION_APPLICATION_DETAILS_SETTINGS failed: " + e.toString());
                    }
                }

                notifyFileChooseCallback(null);
                finishWithoutAnimation();
            }
        });

        dialogManager.askForShow(permissionRequest);
    }

    private void cancelFileChoose() {
        notifyFileChooseCallback(null);
        finishWithoutAnimation();
    }

    /**
     * Removes both listeners from the singleton so it no longer refers to this activity after
     * destruction.
     */
    private void removeDialogListeners() {
        if (styleDialogListener != null) {
            DialogManager.getInstance().removeOnDialogStatusListener(styleDialogListener);
            styleDialogListener = null;
        }
        if (permissionDialogListener != null) {
            DialogManager.getInstance().removeOnDialogStatusListener(permissionDialogListener);
            permissionDialogListener = null;
        }
    }

    /**
     * Must be called before the activity starts; it replaces any previous callback without
     * notifying it.
     */
    public static void setFileChooseCallback(WebClientManager.FileChooseCallback callback) {
        fileChooseCallback = callback;
    }
}
