/*
 * Lets the signed-in user edit nickname, gender, birthday and avatar, prefilled from UserSession,
 * and sends them to the server. Avatar changes run as a chain of activity results. The camera or
 * gallery (after a runtime permission if one is missing) hands a picture to the system crop
 * screen, and the crop is written to photo.png in external storage. It is then downsampled,
 * re-encoded and uploaded, and the returned save id and display URL are kept in fields. Submitting
 * checks that all four values are present, posts them with that save id, and on success writes
 * them back into UserSession, posts a UserInfoChangeEvent on EventBus and closes once the user
 * confirms.
 */
package com.galdeza.theater.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.Glide;
import com.galdeza.theater.R;
import com.galdeza.theater.event.UserInfoChangeEvent;
import com.galdeza.theater.util.CommonUtils;
import com.galdeza.theater.util.ImageUtils;
import com.galdeza.theater.util.JsonUtils;
import com.galdeza.theater.util.LogUtils;
import com.galdeza.theater.util.ToastUtils;
import com.galdeza.theater.util.UserSession;
import com.galdeza.theater.base.BaseActivity;
import com.galdeza.theater.base.ApiConfig;
import com.galdeza.theater.bean.StateEditInfoBean;
import com.galdeza.theater.bean.UploadHeaderBean;
import com.galdeza.theater.view.CircularImage;
import com.galdeza.theater.view.DialogBuilder;
import com.galdeza.theater.view.BirthPickerPopup;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.request.PostRequest;
import org.greenrobot.eventbus.EventBus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Holds the form state in plain fields. gender, birthday and the avatarSaveId/headerUrl pair are
 * filled either from the session in bindData or by user actions, and submitInfo reads them all.
 */
public class EditInfoActivity extends BaseActivity {

    /**
     * Overlay shown only while the profile update request is in flight; the avatar upload does not
     * toggle it.
     */
    private View loadingView;
    private CircularImage headerImage;
    private EditText nameInput;
    private TextView submitView;
    private TextView birthView;
    private TextView genderView;
    private LinearLayout ageLayout;
    private LinearLayout genderLayout;

    /**
     * Request codes for the three activity results. onActivityResult tells camera (161), gallery
     * (160) and crop (162) apart by these, so they must stay distinct.
     */
    private final int cameraRequestCode = 161;
    private final int albumRequestCode = 160;

    /**
     * Absolute path of the picture being processed: the camera's target file, or the file path
     * read from the gallery row.
     */
    private String imagePath;

    /**
     * Server-side id of the current avatar, sent as "avatar" on submit. It is set together with
     * headerUrl, from the session or from a successful upload.
     */
    private String avatarSaveId;
    private String headerUrl;
    /**
     * Gender code as the server expects it: "0", "1" or "2". The labels shown in genderView are
     * only for display.
     */
    private String gender;
    /**
     * Birthday text exactly as the picker or session gives it. It is posted unchanged as "birth".
     */
    private String birthday;
    private BirthPickerPopup birthPicker;
    /**
     * Requested together when the gallery is chosen, though only the write permission is checked
     * before asking and only the first grant result is read afterwards.
     */
    private static String[] storagePermissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_edit_info;
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        // The camera may outlive this screen: the photo's path comes back with the new one.
        if (savedInstanceState != null) {
            imagePath = savedInstanceState.getString("imagePath");
        }
        loadingView = findViewById(R.id.fl_loading);
        CommonUtils.setVisible(loadingView, false);

        headerImage = (CircularImage) findViewById(R.id.civ_header);
        nameInput = (EditText) findViewById(R.id.et_name);
        submitView = (TextView) findViewById(R.id.tv_submit);
        birthView = (TextView) findViewById(R.id.tv_birth);
        genderView = (TextView) findViewById(R.id.tv_gender);
        ageLayout = (LinearLayout) findViewById(R.id.ll_age);
        genderLayout = (LinearLayout) findViewById(R.id.ll_gender);

        // The picker's callback updates both the visible label and the birthday field, so
        // submitInfo sees the new date without reading the view.
        birthPicker = new BirthPickerPopup(CommonUtils.getContext());
        birthPicker.setDateListener(new BirthPickerPopup.OnDateSelectedListener() {
            @Override
            public void onDateSelected(String time) {
                birthView.setText(time);
                birthday = time;
            }
        });
        bindData();
    }


    /**
     * 绑定数据
     */
    private void bindData() {
        // Prefills the nickname from the session; an empty or missing title gives an empty field
        // rather than a placeholder.
        if (TextUtils.isEmpty(UserSession.getUserTitle())) {
            nameInput.setText("");
        } else {
            nameInput.setText(UserSession.getUserTitle());
        }
        nameInput.requestFocus();
        // Maps the stored code to its label. Any value other than "0", "1" or "2" leaves gender
        // null, and submitInfo will then refuse to send.
        if (!TextUtils.isEmpty(UserSession.getSex())) {
            if (UserSession.getSex().equals("0")) {
                gender = UserSession.getSex();
                genderView.setText("女");
            }
            if (UserSession.getSex().equals("1")) {
                gender = UserSession.getSex();
                genderView.setText("男");
            }
            if (UserSession.getSex().equals("2")) {
                gender = UserSession.getSex();
                genderView.setText("保密");
            }
        }
        if (!TextUtils.isEmpty(UserSession.getBirth())) {
            birthday = UserSession.getBirth();
            birthView.setText(UserSession.getBirth());
        }

        // With no stored icon URL the bundled default image is shown and headerUrl stays empty, so
        // the user must upload an avatar before submitting.
        if (TextUtils.isEmpty(UserSession.getIconUrl())) {
            Glide.with(CommonUtils.getContext()).load(R.drawable.new_header).centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL).into(headerImage);
        } else {
            // Both avatar fields come from the session here so an unchanged avatar can be
            // resubmitted as is.
            avatarSaveId = UserSession.getUserIconId();
            headerUrl = UserSession.getIconUrl();
            Glide.with(CommonUtils.getContext()).load(UserSession.getIconUrl()).centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL).into(headerImage);
        }


        submitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitInfo();
            }
        });

        // Hides the soft keyboard before the bottom picker opens, so it does not cover the popup.
        ageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard();
                ageLayout.requestFocus();
                ageLayout.setFocusable(true);
                ageLayout.setFocusableInTouchMode(true);
                birthPicker.showAtBottom(view);
            }
        });


        // Each sheet item sets the label and the matching server code together; picking "男" for
        // example stores "1".
        genderLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard();
                genderLayout.requestFocus();
                genderLayout.setFocusable(true);
                genderLayout.setFocusableInTouchMode(true);
                new DialogBuilder(EditInfoActivity.this)
                        .builder()
                        .setCancelable(true)
                        .setCanceledOnTouchOutside(true)
                        .addSheetItem("男", DialogBuilder.DialogColor.Blue, new DialogBuilder.ActionSheetListener() {
                            @Override
                            public void onClick(int which) {
                                genderView.setText("男");
                                gender = "1";
                            }
                        })
                        .addSheetItem("女", DialogBuilder.DialogColor.Blue, new DialogBuilder.ActionSheetListener() {
                            @Override
                            public void onClick(int which) {
                                genderView.setText("女");
                                gender = "0";
                            }
                        })
                        .addSheetItem("保密", DialogBuilder.DialogColor.Blue, new DialogBuilder.ActionSheetListener() {
                            @Override
                            public void onClick(int which) {
                                genderView.setText("保密");
                                gender = "2";
                            }
                        }).show();
            }
        });


        // Avatar source chooser. The dialog can only be closed through one of its items, since
        // cancel and outside touch are both disabled.
        headerImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                new DialogBuilder(EditInfoActivity.this)
                        .builder()
                        .setTitle("更换头像")
                        .setCancelable(false)
                        .setCanceledOnTouchOutside(false)
                        .addSheetItem("拍照", DialogBuilder.DialogColor.Blue, new DialogBuilder.ActionSheetListener() {
                            @Override
                            public void onClick(int which) {
                                // Without camera permission the request is made with code 1, and
                                // handlePermissionGrant launches the camera once it is granted, so
                                // the user does not tap again.
                                if (ContextCompat.checkSelfPermission(EditInfoActivity.this,
                                        Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                                    ActivityCompat.requestPermissions(EditInfoActivity.this, new String[]{Manifest.permission.CAMERA}, 1);
                                } else {
                                    // A unique file name per shot, from the current time in
                                    // milliseconds, keeps a new photo from overwriting an earlier
                                    // one in the cache folder.
                                    imagePath = ImageUtils.getCachePath() + "cacheImage" + File.separator + "shareImage_"
                                            + System.currentTimeMillis() + ".jpg";
                                    File outImage = new File(imagePath);
                                    Intent it = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                        it.putExtra(MediaStore.EXTRA_OUTPUT,
                                                FileProvider.getUriForFile(CommonUtils.getContext(),
                                                        "com.galdeza.goldenline.fileProvider", outImage));
                                    } else {
                                        it.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(outImage));
                                    }
                                    startActivityForResult(it, cameraRequestCode);
                                }
                            }
                        })
                        .addSheetItem("在相册中选择", DialogBuilder.DialogColor.Blue, new DialogBuilder.ActionSheetListener() {
                            @Override
                            public void onClick(int which) {
                                // Permission request code 2 is the gallery path, mirrored in
                                // handlePermissionGrant.
                                int permission = ActivityCompat.checkSelfPermission(CommonUtils.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
                                if (permission != PackageManager.PERMISSION_GRANTED) {
                                    ActivityCompat.requestPermissions(EditInfoActivity.this, storagePermissions, 2);
                                } else {
                                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                    startActivityForResult(intent, albumRequestCode);
                                }
                            }
                        }).show();

            }
        });

    }


    String tempPath = null;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A cancelled result at any step ends the chain here, so no later branch has to check for
        // cancellation.
        if (resultCode == RESULT_CANCELED) {
            return;
        }
        // Gallery result: the picked item's content URI is resolved to a file path through
        // MediaStore before cropping.
        if (requestCode == albumRequestCode && resultCode == RESULT_OK && intent != null) {
            Uri uriImage = intent.getData();
            String[] projection = {MediaStore.Images.Media.DATA};
            //好像是android多媒体数据库的封装接口，具体的看Android文档
            Cursor cursor = getContentResolver().query(uriImage, projection, null, null, null);
            // This reads the file path from the first row's DATA column. That path is then wrapped
            // through the FileProvider so the crop activity can be granted access to it; a picture
            // with no local file (a cloud photo) is cropped from its own content link.
            cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndex(projection[0]);
            imagePath = cursor.getString(columnIndex);
            cursor.close();
            LogUtils.log("imagePath--------------" + imagePath);
            // When no file path was found, the original content URI goes to the crop screen
            // unchanged.
            startCrop(imagePath == null ? uriImage : FileProvider.getUriForFile(CommonUtils.getContext(),
                    "com.galdeza.goldenline.fileProvider", new File(imagePath)));
        }
        // The camera intent returns no data of its own; the photo is in the file imagePath named
        // when the capture started.
        if (requestCode == cameraRequestCode && resultCode != RESULT_CANCELED) {
            startCrop(FileProvider.getUriForFile(CommonUtils.getContext(),
                    "com.galdeza.goldenline.fileProvider", new File(imagePath)));
        }
        // The crop writes its result to a fixed file instead of returning it in the intent, so
        // only a non-null result intent is needed to go on.
        if (requestCode == cropRequestCode && intent != null) {
            handleCroppedPhoto();
        }


    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored here and read back in initView, so a camera result that arrives after recreation
        // still knows its file.
        outState.putString("imagePath", imagePath);
    }

    /**
     * Writes the bitmap to external storage as name + ".png", deleting any earlier file of that
     * name first. Errors while writing are swallowed, so callers cannot tell whether the file was
     * written.
     */
    private void saveBitmap(Bitmap bmp, String name) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory() + "/" + name + ".png");
        if (file.exists()) {
            file.delete();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 90 has no effect on the output; the stream
            // is flushed only when compress reports success.
            if (bmp.compress(Bitmap.CompressFormat.PNG, 90, out)) {
                out.flush();
            }
        } catch (Exception e) {

        }
    }


    /**
     * 处理截图
     */
    private void handleCroppedPhoto() {
        try {
            // The same fixed path that startCrop passes as the crop output, so this reads what the
            // crop screen just wrote.
            File file = new File(Environment.getExternalStorageDirectory() + "/photo.png");
            String photoPath = String.valueOf(file);
            Bitmap bitmap = BitmapFactory.decodeFile(photoPath);
            // Rewrites the crop output over itself as PNG, since name "photo" gives the same
            // photo.png path.
            saveBitmap(bitmap, "photo");
            try {
                // Upload errors get their own message; failures before this point are swallowed
                // silently by the outer catch.
                uploadHeader(file.getAbsolutePath());
            } catch (Exception ex) {
                ToastUtils.showToast("保存头像失败");
            }
        } catch (Exception e) {
        }
    }


    /**
     * Crop output size in pixels, used with the 1:1 aspect in startCrop.
     */
    private int cropWidth = 480;
    private int cropHeight = 480;
    private final int cropRequestCode = 162;

    /**
     * Starts the system crop activity on the given image URI. The result comes back with
     * cropRequestCode, and the cropped image is found in photo.png in external storage.
     */
    public void startCrop(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        // Read and write grants let the crop app open a FileProvider content URI that it could not
        // reach otherwise.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1); // 输出图片的比例
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", cropWidth);
        intent.putExtra("outputY", cropHeight);
        intent.putExtra("output", Uri.parse("file://" + new File(Environment.getExternalStorageDirectory() + "/photo.png").getAbsolutePath()));
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        // With return-data false the bitmap is not put into the result intent, which keeps large
        // images out of the binder transaction; the file is the only output.
        intent.putExtra("return-data", false);
        startActivityForResult(intent, cropRequestCode);
    }


    /**
     * Decodes the file at a power-of-two sample size so the longer side ends up near 600 px, and
     * returns null on any error. Sizes are read first by a bounds-only decode, then the file is
     * opened again for the real decode.
     */
    public static Bitmap decodeSampledBitmap(String path) {
        try {
            int reqWidth = 600;
            int reqHeight = 600;
            File file = new File(path);
            Bitmap mediaBitmap = null;
            /*
             * 第一次解析将inJustDecodeBounds设置为true，来获取图片大小
             */

            if (file != null) {
                final BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                FileInputStream fis = new FileInputStream(file);
                BitmapFactory.decodeStream(fis, null, options);
                fis.close();

                // Both dimensions come from the bounds-only pass, so no pixel memory has been
                // allocated yet.
                final int height = options.outHeight;
                final int width = options.outWidth;
                int inSampleSize = 1;
                // Images within 600×600 keep inSampleSize 1. Only reqHeight enters the ratio
                // below, set against the longer side; reqWidth matters only in this check.
                if (height > reqHeight || width > reqWidth) {
                    int powerOfTwo = 1;// inSampleSize 以 2 为底的指数
                    // The exponent is log base 0.5 of (600 / longer side), rounded. A 2400×1800
                    // image gives 0.25, exponent 2, sample 4, so 600×450. A 1000 px side gives
                    // 0.6, about 0.74, which rounds to 1, so sample 2. A 700 px side gives about
                    // 0.22, which rounds to 0, so sample 1.
                    double diff1 = reqHeight / (double) Math.max(height, width);
                    double diff2 = Math.log(diff1);
                    double diff3 = diff2 / Math.log(0.5);
                    powerOfTwo = (int) Math.round(diff3);
                    inSampleSize = (int) Math.pow(2, powerOfTwo);
                }

                // A fresh Options object, so inJustDecodeBounds is false and this pass returns a
                // real bitmap.
                BitmapFactory.Options newOpts = new BitmapFactory.Options();
                newOpts.inSampleSize = inSampleSize;
                FileInputStream fis2 = new FileInputStream(file);
                mediaBitmap = BitmapFactory.decodeStream(fis2, null, newOpts);

                fis2.close();
            }
            return mediaBitmap;
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Takes the cropped file, downsamples it, re-encodes it as JPEG through
     * ImageUtils.saveBitmapToFile, and posts that file as multipart data. The reply's save id and
     * show URL become the avatar fields used by submitInfo.
     */
    private void uploadHeader(String imagePath) {
        Bitmap bitmap = decodeSampledBitmap(imagePath);


        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // Quality 100 JPEG into memory, then decoded again into the bitmap that ImageUtils saves
        // to a file and whose path is returned.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        String savedPath = ImageUtils.saveBitmapToFile(BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length));
        final File anImage = new File(savedPath);


        // Tagging with this activity lets OkGo find or cancel the request by tag.
        PostRequest postRequest = OkGo.post(ApiConfig.BASE_URL + "/20/api/mwlive/setup/file_upload.do")
                .params("user_id", UserSession.getUserId())
                .params("file_type", "1")
                .params("biz_type", "1")
                .params("file_data", anImage)
                .tag(this);
        postRequest.execute(new StringCallback() {
            @Override
            public void onSuccess(String body, Call call, Response response) {
                parseUploadResponse(body, call, response);
            }

            public void parseUploadResponse(String body, Call call, Response response) {
                LogUtils.log("fileUpload-----" + body);
                try {
                    UploadHeaderBean uploadHeaderBean = JsonUtils.fromJson(body, UploadHeaderBean.class);
                    // The upload reply's code is compared as a string, unlike the numeric code in
                    // the modify reply.
                    if (uploadHeaderBean.code.equals("200")) {
                        ToastUtils.showToast("图片上传成功");
                        Glide.with(CommonUtils.getContext()).load(uploadHeaderBean.data.show_url).centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL).into(headerImage);
                        avatarSaveId = uploadHeaderBean.data.save_id;
                        headerUrl = uploadHeaderBean.data.show_url;
                    } else {
                        ToastUtils.showToast("图片上传失败");
                    }
                } catch (Exception e) {
                    ToastUtils.showToast("图片上传失败");
                }
            }

            @Override
            public void onError(Call call, Response response, Exception e) {
                super.onError(call, response, e);
                ToastUtils.showToast("网络异常");
            }
        });
    }


    /**
     * Checks name, avatar URL, gender and birthday in that order and shows a toast for the first
     * one missing, so at most one message appears per tap. Only when all are set does it post the
     * update.
     */
    private void submitInfo() {
        // Trimmed, so a name of only spaces counts as empty, and the trimmed text is also what
        // gets sent and stored.
        if (TextUtils.isEmpty(nameInput.getText().toString().trim())) {
            ToastUtils.showToast("请设置你的用户名");
        } else if (TextUtils.isEmpty(headerUrl)) {
            ToastUtils.showToast("请上传头像");
        } else if (TextUtils.isEmpty(gender)) {
            ToastUtils.showToast("性别信息不能为空哦");
        } else if (TextUtils.isEmpty(birthday)) {
            ToastUtils.showToast("生日信息不能为空哦");
        } else {
            // The loading overlay is hidden again in both callbacks, whatever the outcome.
            CommonUtils.setVisible(loadingView, true);
            // Sends avatarSaveId as "avatar" while headerUrl only gates the check above; the two
            // always change together in this class.
            PostRequest postRequest = OkGo.post(ApiConfig.BASE_URL + "/user/modify")
                    .params("uid", UserSession.getUserId())
                    .params("avatar", avatarSaveId)
                    .params("sex", gender)
                    .params("birth", birthday)
                    .params("nick", nameInput.getText().toString().trim())
                    .tag(this);
            postRequest.execute(new StringCallback() {
                @Override
                public void onSuccess(String body, Call call, Response response) {
                    parseModifyResponse(body, call, response);
                }

                public void parseModifyResponse(String body, Call call, Response response) {
                    LogUtils.log("modify-----" + body);
                    try {
                        StateEditInfoBean info = JsonUtils.fromJson(body, StateEditInfoBean.class);
                        // Success needs both the numeric code 200 and the message "success";
                        // anything else, including a parse error, shows the failure toast.
                        if (info.code == 200 && info.msg.equals("success")) {
                            // The local session is updated only after the server accepts, and the
                            // event lets other screens that listen on EventBus reload the profile.
                            UserSession.updateProfile(headerUrl, nameInput.getText().toString().trim(), gender, birthday);
                            EventBus.getDefault().post(new UserInfoChangeEvent());

                            // Cannot be cancelled, so the screen closes only through the positive
                            // button's finish().
                            AlertDialog.Builder dialog = new AlertDialog.Builder(EditInfoActivity.this);
                            dialog.setMessage("信息提交成功");
                            dialog.setCancelable(false);
                            dialog.setTitle("提示");
                            dialog.setPositiveButton("好的", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    finish();
                                }
                            });
                            dialog.show();

                        } else {
                            ToastUtils.showToast("信息提交失败");
                        }
                    } catch (Exception e) {
                        ToastUtils.showToast("信息提交失败");
                    }
                    // Runs on every path of the parse, after both success and failure.
                    CommonUtils.setVisible(loadingView, false);
                }

                @Override
                public void onError(Call call, Response response, Exception e) {
                    super.onError(call, response, e);
                    ToastUtils.showToast("网络异常");
                    CommonUtils.setVisible(loadingView, false);
                    LogUtils.log("fileUpload-----error");
                }
            });
        }
    }



    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The grant result goes on to handlePermissionGrant, which continues the action the user
        // chose before being asked.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        handlePermissionGrant(requestCode, grantResults);
    }

    /**
     * 授权反馈
     */
    private void handlePermissionGrant(int requestCode, int[] grantResults) {
        // Code 1 comes from the camera item. When granted it repeats that item's launch steps,
        // including a new time-stamped file in imagePath; a refusal does nothing.
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                imagePath = ImageUtils.getCachePath() + "cacheImage" + File.separator + "shareImage_"
                        + System.currentTimeMillis() + ".jpg";
                File outImage = new File(imagePath);
                Intent it = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    it.putExtra(MediaStore.EXTRA_OUTPUT,
                            FileProvider.getUriForFile(CommonUtils.getContext(),
                                    "com.galdeza.goldenline.fileProvider", outImage));
                } else {
                    it.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(outImage));
                }
                startActivityForResult(it, cameraRequestCode);
            }
        }

        if (requestCode == 2) {
            // Code 2 comes from the gallery item. Only the first result, for
            // READ_EXTERNAL_STORAGE, decides whether the picker opens.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent, albumRequestCode);
            }
        }

    }


}
