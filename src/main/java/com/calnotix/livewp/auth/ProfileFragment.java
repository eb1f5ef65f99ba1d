/*
 * Lets the user fill in or edit a profile (gender, nickname and avatar) and submit it. Every edit
 * is written straight into the shared UserInfo.MINE object. The avatar goes from the gallery or
 * camera to a crop activity, then an upload token is fetched and the image is put into object
 * storage, after which MINE.avatar holds its key. Commit checks MINE, calls updateUserInfo and, in
 * registration mode, follows with fetchUserInfo before sending AUTH_FINISH. The fields mCallback,
 * mTask and mDialog hold the in-flight request, upload and progress dialog, which a dialog cancel
 * or onDestroyView releases, while mFilePath carries each image file from one step to the next.
 */
package com.calnotix.livewp.auth;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.facebook.drawee.view.SimpleDraweeView;
import com.calnotix.callkit.api.CallKitCallback;
import com.calnotix.callkit.api.CallKitContext;
import com.calnotix.callkit.base.BaseFragment;
import com.calnotix.callkit.bean.user.UserInfo;
import com.calnotix.callkit.http.HttpCallback;
import com.calnotix.callkit.http.HttpError;
import com.calnotix.callkit.utils.CipherUtils;
import com.calnotix.callkit.utils.ImageLoader;
import com.calnotix.callkit.utils.TimeUtils;
import com.calnotix.callkit.utils.ToastUtils;
import com.calnotix.livewp.R;
import com.calnotix.livewp.bean.AliyunToken;
import com.calnotix.livewp.bean.IntentExtra;
import com.calnotix.livewp.bean.RespInfo;
import com.calnotix.livewp.http.DataService;

import io.reactivex.disposables.Disposable;

import java.io.File;
import java.util.Locale;

//注册/完善资料 fragment
public class ProfileFragment extends BaseFragment {

    /**
     * Side length in pixels of the square image that onCropImage asks the cropper to produce.
     */
    private static final int MAX_IMAGE_WIDTH = 256;
    /**
     * Request codes that onActivityResult switches on to tell gallery, camera and crop results
     * apart.
     */
    private static final int REQUEST_GALLERY_IMAGE = 101;
    private static final int REQUEST_CAMERA_CROP = 102;
    private static final int REQUEST_CAMERA_IMAGE = 100;
    /**
     * Bound to the looper of the thread that builds the fragment; upload callbacks post through it
     * so their toast and dialog work runs there instead of on the upload's callback thread.
     */
    private Handler mHandler = new Handler();

    /**
     * True in settings mode, false in registration; it decides whether gender is editable and what
     * follows a successful commit.
     */
    private boolean mSetting;
    /**
     * The pending HTTP request, or null when none is running; each request's completion and each
     * cancel path reset it.
     */
    private Disposable mCallback;
    private ProgressDialog mDialog;
    private OSSAsyncTask mTask;
    private SimpleDraweeView mAvatar;
    /**
     * Path of the current image file: makeFilePath replaces it, and picking from the gallery
     * clears it because that path comes from the result.
     */
    private String mFilePath;

    /**
     * The mode is stored in the arguments bundle rather than a field, so it is read back in
     * onViewCreated even after the fragment is recreated.
     */
    public static ProfileFragment create(boolean setting) {
        Bundle args = new Bundle();
        args.putBoolean("setting", setting);
        ProfileFragment f = new ProfileFragment();
        f.setArguments(args);
        return f;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without arguments mSetting keeps its default false, so the fragment behaves as
        // registration.
        Bundle args = getArguments();
        if (args != null) {
            mSetting = args.getBoolean("setting");
        }

        TextView gender = view.findViewById(R.id.gender);
        // Gender is chosen only during registration; in settings mode it is read-only, with
        // MINE.gender 1 shown as "男" and any other value as "女".
        if (!mSetting) {
            gender.findViewById(R.id.gender).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showGenderOptions((TextView) v);
                }
            });
        } else {
            gender.setText(UserInfo.MINE.gender == 1 ? "男" : "女");
        }


        view.findViewById(R.id.avatar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showImageOptions();
            }
        });

        TextView nickname = view.findViewById(R.id.nickname);
        nickname.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Editing the nickname is handed to the host through a view event; this fragment
                // only shows the current MINE.nickname.
                notifyViewEvent(IntentExtra.AUTH_NICKNAME, null);
            }
        });
        nickname.setText(UserInfo.MINE.nickname);

        view.findViewById(R.id.commit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in the order gender, nickname, avatar and the first missing one shows
                // a toast; only when all three are set does onCommit run. The avatar counts as set
                // once an upload has stored its key in MINE.avatar.
                if (UserInfo.MINE.gender == 0) {
                    ToastUtils.showToast(getContext(), "请设置性别", Toast.LENGTH_SHORT);
                } else if (TextUtils.isEmpty(UserInfo.MINE.nickname)) {
                    ToastUtils.showToast(getContext(), R.string.nickname_empty, Toast.LENGTH_SHORT);
                } else if (TextUtils.isEmpty(UserInfo.MINE.avatar)) {
                    ToastUtils.showToast(getContext(), "请设置图像", Toast.LENGTH_SHORT);
                } else {
                    onCommit();
                }
            }
        });

        // Kept in a field so onChangeAvatar can preview the cropped file before it is uploaded.
        mAvatar = view.findViewById(R.id.avatar);
        ImageLoader.loadFromUrl(mAvatar, UserInfo.MINE.avatar);

        // Only 11-character numbers are masked: "13812345678" shows as "138****5678". Any other
        // length, or null, is shown as it is.
        if (UserInfo.MINE.mobile == null || UserInfo.MINE.mobile.length() != 11) {
            ((TextView) view.findViewById(R.id.mobile)).setText(UserInfo.MINE.mobile);
        } else {
            ((TextView) view.findViewById(R.id.mobile)).setText(UserInfo.MINE.mobile.substring(0, 3) + "****" + UserInfo.MINE.mobile.substring(7));
        }
    }

    @Override
    public void onDestroyView() {
        // Pending requests and their progress dialog are released with the view, so their
        // callbacks no longer reach a destroyed fragment.
        if (mCallback != null) {
            mCallback.dispose();
            mCallback = null;
        }
        if (mTask != null) {
            mTask.cancel();
            mTask = null;
        }
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
        super.onDestroyView();
    }

    /**
     * The choice goes to both the label and MINE.gender: option1 gives 1 and option2 gives 2.
     * Passing null labels keeps the texts already in the sheet layout.
     */
    protected void showGenderOptions(final TextView gender) {
        showOptions(new View.OnClickListener() {
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.option1:
                        gender.setText("男");
                        UserInfo.MINE.gender = 1;
                        break;
                    case R.id.option2:
                        gender.setText("女");
                        UserInfo.MINE.gender = 2;
                        break;
                }
            }
        }, null, null);
    }

    /**
     * Option1 opens the gallery and option2 the camera, which writes a full-size photo to a fresh
     * path from makeFilePath. If no activity can handle the intent, the exception is printed and
     * nothing else happens.
     */
    private void showImageOptions() {
        showOptions(new View.OnClickListener() {
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.option1:
                        mFilePath = null;
                        try {
                            startActivityForResult(new Intent(Intent.ACTION_PICK,
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI).setType("image/*"), REQUEST_GALLERY_IMAGE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case R.id.option2:
                        try {
                            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                                    .putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(makeFilePath()))), REQUEST_CAMERA_IMAGE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }
        }, "从相册中选择", "拍照");
    }

    /**
     * Builds <external storage>/<package>/<millis in hex>.jpg, so millis 1000 gives ".../3e8.jpg".
     * mkdirs on the full path also creates a directory named like the file, and delete removes
     * just that last directory, leaving the parent folders and a free file name. The result is
     * also stored in mFilePath.
     */
    private String makeFilePath() {
        String sdcard = Environment.getExternalStorageDirectory().getAbsolutePath();
        mFilePath = String.format(Locale.ROOT, "%s/%s/%x.jpg", sdcard, getContext().getPackageName(), System.currentTimeMillis());
        File file = new File(mFilePath);
        file.mkdirs();
        file.delete();
        return mFilePath;
    }

    /**
     * Both options call the same listener, which tells them apart by view id, and the sheet is
     * dismissed after the listener returns; cancel only dismisses.
     */
    private void showOptions(final View.OnClickListener listener, String option1, String option2) {
        final BottomSheetDialog sheet = new BottomSheetDialog(getContext());
        sheet.setContentView(R.layout.options_sheet);
        sheet.setCanceledOnTouchOutside(true);
        sheet.setOwnerActivity(getActivity());

        TextView view = sheet.findViewById(R.id.option1);
        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                listener.onClick(v);
                sheet.dismiss();
            }
        });
        if (option1 != null) {
            view.setText(option1);
        }

        view = sheet.findViewById(R.id.option2);
        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                listener.onClick(v);
                sheet.dismiss();
            }
        });
        if (option2 != null) {
            view.setText(option2);
        }

        sheet.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sheet.dismiss();
            }
        });

        sheet.show();
    }

    /**
     * Wraps a filesystem path as a file: Uri so gallery paths and camera photos share the
     * Uri-based crop step.
     */
    private void onCropImage(String path) {
        onCropImage(Uri.fromFile(new File(path)));
    }

    private void onCropImage(Uri uri) {
        // A new output path replaces mFilePath, so after cropping it points at the crop output
        // (for a camera photo, no longer at the photo) and onChangeAvatar loads and uploads that
        // file.
        Uri out = Uri.fromFile(new File(makeFilePath()));
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        //crop为true是设置在开启的intent中设置显示的view可以剪裁
        intent.putExtra("crop", true);
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        //返回数据不是小图
        intent.putExtra("return-data", false);
        intent.putExtra("output", out);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true); // no face detection
        //输出的大小
        intent.putExtra("outputX", MAX_IMAGE_WIDTH);
        intent.putExtra("outputY", MAX_IMAGE_WIDTH);

        try {
            startActivityForResult(intent, REQUEST_CAMERA_CROP);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed activity is ignored, leaving mFilePath and the avatar unchanged.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case REQUEST_CAMERA_IMAGE:
                // The camera wrote its photo to the mFilePath set by makeFilePath before launch,
                // so that file is what gets cropped.
                onCropImage(mFilePath);
                break;
            case REQUEST_GALLERY_IMAGE:
                if (data != null) {
                    Uri selectedImage = data.getData();
                    // file: Uris can be cropped directly. Others are resolved to a path through
                    // the DATA column, and nothing happens if the cursor, its row, the column or
                    // the path is missing.
                    if ("file".equals(selectedImage.getScheme())) {
                        onCropImage(selectedImage);
                        break;
                    }
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};
                    Cursor cursor = getContext().getContentResolver().query(selectedImage,
                            filePathColumn, null, null, null);
                    if (cursor != null) {
                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        String picturePath = cursor.moveToFirst() && columnIndex >= 0
                                ? cursor.getString(columnIndex) : null;
                        cursor.close();
                        if (picturePath != null) {
                            onCropImage(picturePath);
                        }
                    }
                }
                break;
            case REQUEST_CAMERA_CROP:
                // Only a non-null result intent counts as a finished crop; the image itself is
                // read from mFilePath, not from the intent.
                if (data != null) {
                    onChangeAvatar();
                }
                break;
        }
    }

    /**
     * Previews the local file, shows a cancellable dialog, then requests an upload token. If the
     * response lacks data.result, the dialog is simply dismissed with no message. The cancel
     * listener is attached after the request starts and stops whichever of the token request or
     * upload is pending.
     */
    protected void onChangeAvatar() {
        ImageLoader.loadFromUrl(mAvatar, "file://" + mFilePath);

        mDialog = ProgressDialog.show(getContext(), "", "正在上传图片，请稍候...", true, true);
        mDialog.setOwnerActivity(getActivity());
        mDialog.show();

        mCallback = HttpCallback.apply(DataService.API.fetchImageToken())
                .subscribeWith(new HttpCallback<RespInfo<AliyunToken, Object>>() {
                    @Override
                    protected void onCompleted(RespInfo<AliyunToken, Object> value, HttpError error) {
                        mCallback = null;
                        if (value != null && value.data != null && value.data.result != null) {
                            onUploadImage(value.data.result);
                        } else {
                            mDialog.dismiss();
                        }
                    }
                });

        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (mCallback != null) {
                    mCallback.dispose();
                    mCallback = null;
                }
                if (mTask != null) {
                    mTask.cancel();
                    mTask = null;
                }
            }
        });
    }

    protected void onUploadImage(AliyunToken token) {
        // The client is built from the temporary credentials and endpoint in the fetched token, so
        // each upload uses a fresh client.
        OSSStsTokenCredentialProvider provider = new OSSStsTokenCredentialProvider(token.access_key_id, token.access_key_secret, token.token);
        OSSClient oss = new OSSClient(getContext(), token.endpoint, provider);
        // The object key is image/<yyyyMM/dd of now>/<MD5 of user id + millis + "00">.jpg; for
        // user id 42 at millis 1700000000000 the hashed text is "42170000000000000".
        String uid = UserInfo.MINE.user_id + System.currentTimeMillis() + "00";
        final String key = "image/" + TimeUtils.formatDateTime(System.currentTimeMillis(), "yyyyMM/dd")
                + "/" + CipherUtils.hashWithMD5(uid) + ".jpg";
        PutObjectRequest por = new PutObjectRequest(token.bucket, key, mFilePath);
        mTask = oss.asyncPutObject(por, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                mTask = null;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mTask = null;
                        ToastUtils.showToast(getContext(), "图像上传成功", Toast.LENGTH_SHORT);
                        if (mDialog != null) {
                            mDialog.dismiss();
                            mDialog = null;
                        }
                    }
                });

                // Runs on the callback thread right after the UI work is posted; storing the key
                // makes the avatar check in the commit handler pass.
                UserInfo.MINE.avatar = key;
            }

            // Either exception may be null, so each is printed only if present; the toast and
            // dialog dismissal then run through mHandler.
            public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                if (clientException != null) {
                    clientException.printStackTrace();
                }
                if (serviceException != null) {
                    serviceException.printStackTrace();
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mTask = null;
                        ToastUtils.showToast(getContext(), "图像上传失败", Toast.LENGTH_SHORT);
                        if (mDialog != null) {
                            mDialog.dismiss();
                            mDialog = null;
                        }
                    }
                });
            }
        });
    }

    protected void onCommit() {
        // The dialog is kept both in a local variable for the callbacks and in mDialog so
        // onDestroyView can dismiss it.
        final ProgressDialog dialog = mDialog = ProgressDialog.show(getContext(), "", "正在上传资料，请稍候...", true, true);
        mCallback = CallKitContext.updateUserInfo(new CallKitCallback<String>() {
            @Override
            public void onCompleted(String error) {
                mCallback = null;
                if (error != null) {
                    if ("ok".equals(error)) {
                        if (mSetting) {
                            dialog.dismiss();
                            ToastUtils.showToast(getContext(), "资料更新成功", Toast.LENGTH_SHORT);
                        } else {
                            // In registration mode success is not final yet: the same dialog stays
                            // up while the user info is fetched again.
                            onFetchUserInfo(dialog);
                        }
                    } else {
                        dialog.dismiss();
                        ToastUtils.showToast(getContext(), error, Toast.LENGTH_SHORT);
                    }
                } else {
                    dialog.dismiss();
                    ToastUtils.showToast(getContext(), mSetting ? R.string.profile_failed : R.string.register_failed, Toast.LENGTH_SHORT);
                }
            }
        });

        // Cancelling only disposes the request in mCallback; fields already written to MINE stay
        // as they are.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (mCallback != null) {
                    mCallback.dispose();
                    mCallback = null;
                }
            }
        });
    }

    /**
     * Replaces mCallback with the fetch request, so the cancel listener set in onCommit, which
     * reads the field, disposes this request too. The dialog is always dismissed; registration
     * counts as successful only when the fetch returns true and the user is no longer a guest, and
     * only then is AUTH_FINISH sent.
     */
    public void onFetchUserInfo(final ProgressDialog dialog) {
        mCallback = CallKitContext.fetchUserInfo(new CallKitCallback<Boolean>() {
            @Override
            public void onCompleted(Boolean success) {
                dialog.dismiss();
                if (success == null || !success || UserInfo.MINE.isGuest()) {
                    ToastUtils.showToast(getContext(), R.string.register_failed, Toast.LENGTH_SHORT);
                } else {
                    ToastUtils.showToast(getContext(), R.string.register_success, Toast.LENGTH_SHORT);
                    notifyViewEvent(IntentExtra.AUTH_FINISH, null);
                }
            }
        });
    }
}
