/*
 * Shows and edits the signed-in user's profile: portrait, nickname, gender, identity and grade. On
 * create it fills the rows from the locally stored user info, then refreshes them from the server
 * using the stored token. Each row opens a child screen (nickname, identity, grade), a dialog
 * (gender) or a photo picker. Text fields come back through onActivityResult, a dialog callback or
 * a local broadcast, and all of them go through sendFieldUpdate, which on status 200 redraws the
 * row with displayField and stores the value with saveUserField. A picked portrait is uploaded as
 * multipart data and also decoded in the background into portraitBitmap, which fetchUserInfo later
 * puts into the image cache under the new portrait URL's key.
 */
package com.kk.union.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.kk.union.R;
import com.kk.union.log.ErrorReporter;
import com.kk.union.media.ImagePicker;
import com.kk.union.net.userinfo.UserInfoActionImpl;
import com.kk.union.net.userinfo.UserInfoCallback;
import com.kk.union.net.login.ThirdPartyLoginRet;
import com.kk.union.net.login.UserManager;
import com.kk.union.net.netbean.BasicResp;
import com.kk.union.net.queue.ImageManager;
import com.kk.union.net.request.MineInfoRequest;
import com.kk.union.net.request.NoResponseRequest;
import com.kk.union.user.IdentityPrefs;
import com.kk.union.util.AppConfig;
import com.kk.union.util.DisplayUtils;
import com.kk.union.util.Logger2;
import com.kk.union.util.NetworkUtils;
import com.kk.union.util.UiUtil;
import com.kk.union.util.UrlUtil;
import com.kk.union.view.CircleImageView;
import com.kk.union.view.GenderPickerDialog;
import com.kk.union.view.PhotoSelectDialog;

import java.io.File;
import java.util.LinkedHashMap;

public class MineInfoEditActivity extends BaseActivity implements View.OnClickListener,
        GenderPickerDialog.GenderPickedListener {

    public static final String USER_INFO_PATH = "/api/oauth/user.do";

    public static final String USER_UPDATE_PATH = "/api/oauth/update.do";

    /**
     * The KEY_ names choose a branch in displayField and saveUserField, and they are also the
     * query parameter names that sendFieldUpdate sends to the server, so renaming one changes the
     * request.
     */
    private final String KEY_NICKNAME = "nickname";

    private final String KEY_GENDER = "gender";

    private final String KEY_IDENTITY = "identity";

    private final String KEY_GRADE = "grade";

    /**
     * Request codes for the child screens; onActivityResult forwards every result to the portrait
     * picker before checking these codes.
     */
    public static final int REQUEST_NICKNAME = 1;

    public static final int REQUEST_IDENTITY = 2;

    private CircleImageView portraitView;

    private TextView nicknameText;

    private TextView genderText;

    private TextView identityText;

    private TextView gradeText;

    private UserManager userManager;

    private PhotoSelectDialog portraitPicker;

    /**
     * Set when a picked image's path exists on disk, and cleared by resetAfterUpload after a
     * successful upload.
     */
    private Uri portraitUri;

    private String portraitPath;

    /**
     * Downscaled preview of the picked image, written by PortraitDecodeTask and used once by
     * fetchUserInfo, which moves it into the image cache and sets this field back to null.
     */
    private Bitmap portraitBitmap;

    private ClassUpdateReceiver classReceiver;

    private final int identityFlagStudent = 1;

    private final int identityFlagParent = 2;

    /**
     * initViews must run before loadUserInfo because displayField writes into the views it looks
     * up; cached values appear at once, and fetchUserInfo then replaces identity and grade with
     * server data.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mine_info_edit);
        userManager = UserManager.getInstance(this.getApplicationContext());
        initViews();
        loadUserInfo();
        registerClassReceiver();
        fetchUserInfo();
    }

    private void initViews() {
        findViewById(R.id.image_back).setOnClickListener(this);
        TextView titleView = (TextView) findViewById(R.id.title_text);
        titleView.setText(R.string.edit_mine_info);
        portraitView = (CircleImageView) findViewById(R.id.edit_mine_info_portrait);
        nicknameText = (TextView) findViewById(R.id.edit_nickname);
        genderText = (TextView) findViewById(R.id.edit_gender);
        identityText = (TextView) findViewById(R.id.edit_identify);
        gradeText = (TextView) findViewById(R.id.edit_class);

        findViewById(R.id.edit_mine_info_portrait_layout).setOnClickListener(this);
        findViewById(R.id.edit_mine_info_nickname_layout).setOnClickListener(this);
        findViewById(R.id.edit_mine_info_gender_layout).setOnClickListener(this);
        findViewById(R.id.edit_mine_info_identity_layout).setOnClickListener(this);
        findViewById(R.id.edit_mine_info_class_layout).setOnClickListener(this);
    }

    /**
     * Gender and identity are stored as ints and turned into strings here so displayField can
     * parse them back. The grade code is converted to a display name first; an unknown code gives
     * an empty string and so the value_empty text.
     */
    private void loadUserInfo() {
        ThirdPartyLoginRet.LoginUserInfo userInfo = userManager.getUserInfo();
        displayField(KEY_NICKNAME, userInfo.getNickname());
        ImageManager.getInstance().displayCircleImage(userInfo.getPortrait(), portraitView,
                R.drawable.union_mine_portrait_default_small);
        displayField(KEY_GENDER, String.valueOf(userInfo.getGender()));
        displayField(KEY_IDENTITY, String.valueOf(userInfo.getIdentity()));
        displayField(KEY_GRADE, codeToGradeName(this, userInfo.getGrade()));
    }


    /**
     * Registered in onCreate and removed in onDestroy; the receiver turns grade broadcasts into
     * server updates.
     */
    private void registerClassReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.kk.union.action.broadcast_update_user_info_class");
        classReceiver = new ClassUpdateReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(classReceiver, filter);
    }

    private void unregisterClassReceiver() {
        if (classReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(classReceiver);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.image_back:
                finish();
                break;
            case R.id.edit_mine_info_portrait_layout:
                pickPortrait();
                break;
            case R.id.edit_mine_info_nickname_layout:
                // The current nickname is passed so the edit screen can prefill it; the edited
                // text comes back under REQUEST_NICKNAME.
                Intent intent = new Intent(this, MineInfoEditNicknameActivity.class);
                intent.putExtra("param_user_nickname", userManager.getUserInfo().getNickname());
                startActivityForResult(intent, REQUEST_NICKNAME);
                break;
            case R.id.edit_mine_info_gender_layout:
                showGenderPicker();
                break;
            case R.id.edit_mine_info_identity_layout: //jump to identity select
                openIdentityPage();
                break;
            case R.id.edit_mine_info_class_layout: // class info page
                openGradePage();
                break;

            case R.id.logout_btn:
                userManager.logout();
                LocalBroadcastManager.getInstance(this).sendBroadcast(
                        new Intent("com.kk.union.action.broadcast_broadcast_logout"));
                finish();
                break;

            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ErrorReporter.onEvent(this, "mine_info_edit_resume");
    }

    /**
     * Maps a raw field value to row text. An unparseable gender falls back to 0 and an unparseable
     * identity to -1, so gender "x" shows gender_empty and identity "x" shows identity_unknown,
     * while identity "0" shows identity_other. An empty nickname leaves the previous text
     * unchanged.
     */
    private void displayField(String key, String value) {
        if (key.equals(KEY_NICKNAME)) {
            if (!TextUtils.isEmpty(value)) {
                nicknameText.setText(value);
            }
        } else if (key.equals(KEY_GENDER)) {
            int gender = 0;
            try {
                gender = Integer.parseInt(value);
            } catch (NumberFormatException e) {
            }
            if (gender == 1) {
                genderText.setText(R.string.gender_male);
            } else if (gender == 2) {
                genderText.setText(R.string.gender_female);
            } else {
                genderText.setText(R.string.gender_empty);
            }
        } else if (key.equals(KEY_IDENTITY)) {
            int identity = -1;
            try {
                identity = Integer.parseInt(value);
            } catch (NumberFormatException e) {
            }
            if (identity == 1) {
                identityText.setText(R.string.identity_student);
            } else if (identity == 2) {
                identityText.setText(R.string.identity_parent);
            } else if (identity == 3) { // 老师角色
                identityText.setText(R.string.identity_teacher);
            } else if (identity == 0){ // 无（其他）
                identityText.setText(R.string.identity_other);
            } else {
                identityText.setText(R.string.identity_unknown);
            }
        } else if (key.equals(KEY_GRADE)) {
            if (!TextUtils.isEmpty(value)) {
                gradeText.setText(value);
            } else {
                gradeText.setText(R.string.value_empty);
            }
        }
    }

    /**
     * Writes one field into the stored user info and persists it, with the same parse fallbacks as
     * displayField (gender 0, identity -1). Only a nickname change is broadcast to other screens.
     */
    private void saveUserField(String key, String value) {
        ThirdPartyLoginRet.LoginUserInfo userInfo = userManager.getUserInfo();
        if (key.equals(KEY_NICKNAME)) { // 更新本地用户昵称
            userInfo.setNickname(value);
            userInfo.saveUserInfo();
            LocalBroadcastManager.getInstance(this).sendBroadcast(
                    new Intent("com.kk.union.action.broadcast_update_userinfo"));
        } else if (key.equals(KEY_GENDER)) {
            int gender = 0;
            try {
                gender = Integer.parseInt(value);
            } catch (NumberFormatException e) {
            }
            userInfo.setGender(gender);
            userInfo.saveUserInfo();
        } else if (key.equals(KEY_IDENTITY)) {
            int identity = -1;
            try {
                identity = Integer.parseInt(value);
            } catch (NumberFormatException e) {
            }
            userInfo.setIdentity(identity);
            userInfo.saveUserInfo();
        } else if (key.equals(KEY_GRADE)) {
            userInfo.setGrade(value);
            userInfo.saveUserInfo();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The photo dialog sees every result first so it can handle its own camera or gallery
        // requests; the request-code checks below then handle the child screens.
        if (portraitPicker != null) {
            portraitPicker.handleActivityResult(requestCode, resultCode, data);
        }
        if (requestCode == REQUEST_NICKNAME) {
            if (resultCode == RESULT_OK && data != null) {
                sendFieldUpdate(KEY_NICKNAME, 
                        data.getStringExtra("param_user_nickname"));
            }
        } else if (requestCode == REQUEST_IDENTITY) {
            if (resultCode == RESULT_OK && data != null) {
                // A missing identity extra defaults to 0, which is sent as "0" and shown as
                // identity_other.
                sendFieldUpdate(KEY_IDENTITY, 
                        String.valueOf(data.getIntExtra("param_user_identity", 0)));
            }
        }
    }

    /**
     * Needs a network connection because selecting an image starts the upload at once. The dialog
     * is created once and reused, but its listener is replaced on each tap.
     */
    private void pickPortrait() {
        if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            showToastRes(R.string.network_not_connect);
        } else {
            if (portraitPicker == null) {
                portraitPicker = new PhotoSelectDialog(this);
            }
            portraitPicker.setSelectListener(new ImagePicker.OnImageSelectedListener() {
                @Override
                public void onImageSelected(Uri uri) {
                    if (uri != null) {
                        String path = uri.getPath();
                        // Only a URI whose path names an existing file is accepted; the upload and
                        // the background decode of the preview then run side by side.
                        if (!TextUtils.isEmpty(path) && new File(path).exists()) {
                            portraitUri = uri;
                            portraitPath = path;
                            uploadPortrait();
                            new PortraitDecodeTask().execute(path);
                        }
                    }
                }


            });
            portraitPicker.createTempUri();
        }
    }

    /**
     * Sends the picked image together with the stored token. The Content-Type and Key-Content-Name
     * entries are added only when the file still exists, so without a file the map carries just
     * the token; the map keeps insertion order.
     */
    private void uploadPortrait() {
        if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            showToastRes(R.string.network_not_connect);
        } else {
            LinkedHashMap<String, String> extra = new LinkedHashMap<String, String>();
            if (portraitUri != null) {
                portraitPath = portraitUri.getPath();
                if (!TextUtils.isEmpty(portraitPath) && new File(portraitPath).exists()) {
                    extra.put("Content-Type",
                            "multipart/form-data");
                    extra.put("Key-Content-Name", "portrait");
                }
            }
            extra.put("token", userManager.getUserInfo().getToken());
            UserInfoActionImpl action = new UserInfoActionImpl();
            UserInfoCallback callback = new UserInfoCallback() {
                @Override
                public void onResult(int status, String message) {
                    // Status 200 means the server accepted the image; for any other status the
                    // server's message is shown, or edit_change_fail when that message is empty.
                    if (status == 200) {
                        showToastRes(R.string.edit_change_ok);
                        resetAfterUpload();
                    } else {
                        if (!TextUtils.isEmpty(message)) {
                            showToast(message);
                        } else {
                            showToastRes(R.string.edit_change_fail);
                        }
                    }
                }

                @Override
                public void onFailed(int status) {
                    MineInfoEditActivity.this.showToast(getString(R.string.edit_change_fail)
                            + " code:" + status);
                }

                @Override
                public void onUnauthorized() {
                    showToastRes(R.string.network_not_connect);
                }

                @Override
                public void onLoaded() {

                }
            };
            action.setCallback(callback);
            action.requestData("https://account.example/api/oauth/update.do", extra, portraitPath);
        }
    }

    /**
     * Refetches user info so the new portrait URL is picked up and the cached preview can be bound
     * to it, then forgets the local file. fetchUserInfo does not read these fields, so clearing
     * them right after the call does not affect it.
     */
    private void resetAfterUpload() {
        fetchUserInfo();
        portraitUri = null;
        portraitPath = null;
    }

    /**
     * Sends one field as key=value plus the token in the query string. An empty key or value sends
     * nothing and shows no message. The row is redrawn and the value stored locally only after a
     * 200 response, so a failure leaves both the screen and the stored info unchanged.
     */
    private void sendFieldUpdate(final String key, final String value) {

        if (!NetworkUtils.isNetworkAvailable(this)) {
            UiUtil.showCenteredToast(this, R.string.network_not_connect);
        } else if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
            String url = UrlUtil.setUrlParam("https://account.example/api/oauth/update.do", key, value);
            url = UrlUtil.setUrlParam(url, "token", userManager.getUserInfo().getToken());
            NoResponseRequest request = new NoResponseRequest(url, new Response.Listener<BasicResp>() {

                @Override
                public void onResponse(BasicResp resp) {
                    if (resp.getStatus() == 200) {
                        showToastRes(R.string.edit_change_ok);
                        // Grade values are codes, so they are converted to a display name before
                        // being shown; other keys are displayed as sent.
                        if (KEY_GRADE.equals(key)) {
                            String grade = codeToGradeName(MineInfoEditActivity.this, value);
                            displayField(key, grade);
                        } else {
                            displayField(key, value);
                        }
                        saveUserField(key, value);
                    } else {
                        if (!TextUtils.isEmpty(resp.getMessage())) {
                            showToast(resp.getMessage());
                        } else {
                            showToastRes(R.string.edit_change_fail);
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    MineInfoEditActivity.this.showToastRes(R.string.network_not_connect);
                }
            });
            request.execute();
        }
    }

    /**
     * Refreshes the stored user info from the server using the stored token. Network errors are
     * ignored, which leaves the cached values on screen.
     */
    private void fetchUserInfo() {
        String url = UrlUtil.setUrlParam("https://account.example/api/oauth/user.do", "token", userManager.getUserInfo()
                .getToken());
        MineInfoRequest request = new MineInfoRequest(url,
                new Response.Listener<ThirdPartyLoginRet>() {
                    @Override
                    public void onResponse(ThirdPartyLoginRet ret) {
                        int status = ret.getStatus();
                        if (status == 200) {
                            ThirdPartyLoginRet.LoginUserInfo info = ret.getData();
                            if (info != null) {
                                ThirdPartyLoginRet.LoginUserInfo userInfo = userManager.getUserInfo();
                                // A new, non-empty portrait URL triggers binding the locally
                                // decoded preview to it; the URL is stored even when no preview
                                // exists.
                                if (!TextUtils.isEmpty(info.getPortrait())
                                        && !info.getPortrait().equals(userInfo.getPortrait())) {
                                    // The preview exists only if PortraitDecodeTask finished
                                    // before this response arrived. Putting it in the cache under
                                    // the new URL's key and broadcasting that key lets other
                                    // screens show it without downloading it.
                                    if (portraitBitmap != null && !portraitBitmap.isRecycled()) {
                                        String key = buildThumbnailKey(info.getPortrait(), 0, 0);
                                        ImageManager.getInstance().putBitmap(key, portraitBitmap);
                                        ImageManager.getInstance().displayCachedCircleImage(key,
                                                portraitView, 0);
                                        // Cleared so the same preview is not attached to a later
                                        // portrait URL.
                                        portraitBitmap = null;
                                        Intent intent = new Intent(
                                                "com.kk.union.action.broadcast_update_user_info_portrait");
                                        intent.putExtra("param_image_key", key);
                                        LocalBroadcastManager.getInstance(
                                                getApplicationContext()).sendBroadcast(intent);
                                    }
                                    userInfo.setPortrait(info.getPortrait());
                                }
                                userInfo.setKkssid(info.getKkssid());
                                userInfo.setNickname(info.getNickname());
                                userInfo.setGender(info.getGender());
                                userInfo.setIdentity(info.getIdentity());
                                userInfo.setGrade(info.getGrade());
                                userInfo.saveUserInfo();

                                // -1 is the value displayField treats as unknown, so it is not
                                // copied into IdentityPrefs.
                                if (userInfo.getIdentity() != -1) {
                                    IdentityPrefs.saveIdentity(
                                            MineInfoEditActivity.this,
                                            userInfo.getIdentity());
                                }

                                // Only the identity and grade rows are redrawn here; the nickname
                                // and gender rows keep what loadUserInfo or a later update put
                                // there.
                                String identity = String.valueOf(userInfo.getIdentity());
                                displayField(KEY_IDENTITY, identity);
                                String grade = userInfo.getGrade();
                                grade = codeToGradeName(MineInfoEditActivity.this, grade);
                                displayField(KEY_GRADE, grade);
                            }
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });
        request.execute();
    }

    /**
     * Builds the image cache key from the width, then the height, then the base key; for base
     * "p.png" with 0 and 0 the result is "#W0#H0p.png". The capacity is only a sizing hint.
     */
    private static String buildThumbnailKey(String baseKey, int width, int height) {
        StringBuilder sb = new StringBuilder(baseKey.length() + 12);
        sb.append("#W").append(width).append("#H").append(height).append(baseKey);
        return sb.toString();
    }

    /**
     * Decodes the picked file off the main thread and shows it in the portrait view as soon as it
     * is ready.
     */
    private class PortraitDecodeTask extends AsyncTask<String, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(String... params) {
            return decodeBitmap(params);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            onBitmapLoaded(result);
        }

        protected void onBitmapLoaded(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            // A failed decode yields null and is ignored, so the view keeps its previous image and
            // portraitBitmap stays unchanged.
            if (bitmap != null && !bitmap.isRecycled()) {
                portraitBitmap = bitmap;
                if (portraitView != null) {
                    portraitView.setImageBitmap(bitmap);
                }
            }
        }

        protected Bitmap decodeBitmap(String... params) {
            String path = params[0];
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inScaled = false;
            // Sample size 4 keeps every fourth pixel in each dimension, so a 4000x3000 photo
            // decodes to 1000x750; inScaled false skips density scaling.
            opts.inSampleSize = 4;
            Bitmap result = null;
            try {
                result = BitmapFactory.decodeFile(path, opts);
            } catch (Exception ex) {

            }

            return result;

        }
    }

    /**
     * The chosen gender comes back through onGenderPicked, which sends it to the server.
     */
    private void showGenderPicker() {
        GenderPickerDialog dialog = new GenderPickerDialog(this);
        dialog.setListener(this);
        dialog.show();
    }

    @Override
    public void onGenderPicked(int gender) {
        sendFieldUpdate(KEY_GENDER, String.valueOf(gender));
    }

    private void openIdentityPage() {
        Intent intent = new Intent(this, MineInfoEditIdentityActivity.class);
        // Flag 3 makes the identity screen only return the choice as a result; this activity then
        // sends it under REQUEST_IDENTITY.
        intent.putExtra("param_user_identity_flag", 3);
        startActivityForResult(intent, REQUEST_IDENTITY);
    }

    /**
     * Started without asking for a result; a new grade reaches this screen only through the
     * broadcast handled by ClassUpdateReceiver.
     */
    private void openGradePage() {
        Intent intent = new Intent(this, ChooseStageActivity.class);
        intent.putExtra("stage_id", 0);
        intent.putExtra("param_user_class_flag", true);
        startActivity(intent);
    }

    //清除图片加载缓存
    private void clearPictureCache() {
        // Deletes the picturetemp directory under the app cache dir on a background thread so
        // onDestroy does not wait on file I/O.
        new Thread() {
            @Override
            public void run() {
                String cachePath = AppConfig.getCacheDir() + "picturetemp/";
                DisplayUtils.deleteRecursively(new File(cachePath), false);
            }
        }.start();
    }


    /**
     * Maps a numeric level from 1 to 12 to the server_grade strings: 1 to 6 give e1 to e6, 7 to 9
     * give m1 to m3, and 10 to 12 give h1 to h3. Any other level, such as -1, logs a trace and
     * returns an empty string.
     */
    public static String levelToGradeName(Context context, int level) {
        String gradeName = "";
        int resId = 0;
        switch(level){
            case 1:
                resId = R.string.server_grade_e1;
                break;
            case 2:
                resId = R.string.server_grade_e2;
                break;
            case 3:
                resId = R.string.server_grade_e3;
                break;
            case 4:
                resId = R.string.server_grade_e4;
                break;
            case 5:
                resId = R.string.server_grade_e5;
                break;
            case 6:
                resId = R.string.server_grade_e6;
                break;
            case 7:
                resId = R.string.server_grade_m1;
                break;
            case 8:
                resId = R.string.server_grade_m2;
                break;
            case 9:
                resId = R.string.server_grade_m3;
                break;
            case 10:
                resId = R.string.server_grade_h1;
                break;
            case 11:
                resId = R.string.server_grade_h2;
                break;
            case 12:
                resId = R.string.server_grade_h3;
                break;
        }

        if (resId == 0) {
            Logger2.trace();
        } else {
            gradeName = UiUtil.getStringRes(context, resId);
        }

        return gradeName;
    }


    /**
     * Maps a grade code to its display string. Matching ignores case, so "m2" gives grade_8_name;
     * null, empty or unknown codes return an empty string.
     */
    public static String codeToGradeName(Context context, String code) {
        int resId = 0;
        if (!TextUtils.isEmpty(code)) {
            switch (code.toUpperCase()) {

                case "E1":
                    resId = R.string.grade_1;
                    break;
                case "E2":
                    resId = R.string.grade_2;
                    break;
                case "E3":
                    resId = R.string.grade_3;
                    break;
                case "E4":
                    resId = R.string.grade_4;
                    break;
                case "E5":
                    resId = R.string.grade_5;
                    break;
                case "E6":
                    resId = R.string.grade_6;
                    break;
                case "M1":
                    resId = R.string.grade_7_name;
                    break;
                case "M2":
                    resId = R.string.grade_8_name;
                    break;
                case "M3":
                    resId = R.string.grade_9_name;
                    break;
                case "H1":
                    resId = R.string.grade_10_name;
                    break;
                case "H2":
                    resId = R.string.grade_11_name;
                    break;
                case "H3":
                    resId = R.string.grade_12_name;
                    break;

            }
        }

        return resId == 0 ? "" : UiUtil.getStringRes(context, resId);
    }

    private class ClassUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals("com.kk.union.action.broadcast_update_user_info_class")) {
                // A missing extra gives -1, which levelToGradeName turns into an empty name, so no
                // update is sent.
                int level = intent.getIntExtra("param_user_class", -1);
                String gradeName = levelToGradeName(context, level);

                //update immediately
                if (!TextUtils.isEmpty(gradeName)) {
                    // The name from levelToGradeName is sent as the grade value; on success
                    // sendFieldUpdate passes it through codeToGradeName, which gives a display
                    // name only when the value is one of the codes E1 to H3.
                    sendFieldUpdate(KEY_GRADE, gradeName);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerClassReceiver in onCreate.
        unregisterClassReceiver();
        clearPictureCache();
    }
}
