/*
 * Tests the profile screen MineInfoEditActivity against the stub backend, starting from an account
 * saved in UserManager. The first test waits for the server's profile to fill identity and grade.
 * It then changes nickname and identity through pages whose results are passed back by hand,
 * gender through a dialog, and grade through a local broadcast. Each change is checked on screen
 * and, for most, in the stored account. A new QQ login and a fresh profile screen then show the
 * same values. Two more tests feed a portrait from the album or the camera into ImageCropActivity.
 * With real bitmaps, the album test follows the blue photo through the crop, the upload, the
 * server copy and both portrait views.
 */
package com.kk.union.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.kk.union.R;
import com.kk.union.TestDevice;
import com.kk.union.net.login.UserManager;
import com.kk.union.net.queue.HostRewriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import backend.BackendRule;

/**
 * The profile screen shows the server's profile and sends nickname, gender, identity, grade
 * and portrait changes, which the account keeps.
 */
@RunWith(RobolectricTestRunner.class)
public class MineInfoEditActivityTest {

    /**
     * The stub server answers the profile, login and upload requests these tests cause.
     */
    @Rule
    public BackendRule backend = new BackendRule();

    /**
     * Polls up to 10 s of wall time, idling the main looper each pass, because the text arrives
     * from background work. The final assertEquals turns a timeout into a failure showing the
     * actual text.
     */
    private static void await(TextView view, String text) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!text.equals(view.getText().toString()) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertEquals(text, view.getText().toString());
    }

    @Test
    public void showsAndChangesTheProfile() throws Exception {
        TestDevice.prepare();
        UserManager users = UserManager.getInstance(RuntimeEnvironment.getApplication());
        // An account is saved before the screen opens. Its profile then comes from the server, so
        // identity and grade are awaited, not read at once.
        users.saveUserInfo("10001", "小明", "", "token-qq-10001", 1);
        MineInfoEditActivity activity = Robolectric.buildActivity(MineInfoEditActivity.class).setup().get();
        // For this account the backend's profile is expected to give student and grade 3.
        await((TextView) activity.findViewById(R.id.edit_identify), activity.getString(R.string.identity_student));
        await((TextView) activity.findViewById(R.id.edit_class), activity.getString(R.string.grade_3));

        // nickname through its own page
        activity.findViewById(R.id.edit_mine_info_nickname_layout).performClick();
        // The recorded request carries the intent, so the nickname page is built from exactly what
        // the profile sent.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        Activity page = Robolectric.buildActivity(MineInfoEditNicknameActivity.class, request.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // A non-zero width shows that layout has run on the nickname page after the looper idled.
        assertTrue(page.findViewById(R.id.title_text).getWidth() > 0);
        ((EditText) page.findViewById(R.id.nickname_edit)).setText("周老师");
        page.findViewById(R.id.finish_text).performClick();
        // receiveResult delivers the page's result code and intent to the profile as
        // onActivityResult would. It matches request.intent to recover the original request code.
        shadowOf(activity).receiveResult(request.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        await((TextView) activity.findViewById(R.id.edit_nickname), "周老师");
        // The edit must reach the stored account as well as the view.
        assertEquals("周老师", users.getUserInfo().getNickname());

        // gender through the picker
        activity.findViewById(R.id.edit_mine_info_gender_layout).performClick();
        // getLatestDialog gives the gender picker that the layout click just showed.
        ShadowDialog.getLatestDialog().findViewById(R.id.gender_female_id).performClick();
        await((TextView) activity.findViewById(R.id.edit_gender), activity.getString(R.string.gender_female));
        // The account records the female choice as gender 2.
        assertEquals(2, users.getUserInfo().getGender());

        // identity through its page
        activity.findViewById(R.id.edit_mine_info_identity_layout).performClick();
        request = shadowOf(activity).getNextStartedActivityForResult();
        page = Robolectric.buildActivity(MineInfoEditIdentityActivity.class, request.intent).setup().get();
        page.findViewById(R.id.parent_btn).performClick();
        shadowOf(activity).receiveResult(request.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        await((TextView) activity.findViewById(R.id.edit_identify), activity.getString(R.string.identity_parent));

        // grade as the grade page reports it
        Intent grade = new Intent("com.kk.union.action.broadcast_update_user_info_class");
        grade.putExtra("param_user_class", 8);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(grade);
        await((TextView) activity.findViewById(R.id.edit_class), activity.getString(R.string.grade_8_name));
        // Grade 8 is stored in the account as "M2".
        assertEquals("M2", users.getUserInfo().getGrade());
        // The first profile screen is finished before the login, so the later checks read a
        // freshly built screen.
        activity.finish();

        // the account keeps them: a new QQ login, then the profile again
        ThirdPartyLoginActivity login = Robolectric.buildActivity(ThirdPartyLoginActivity.class).setup().get();
        login.findViewById(R.id.qq_login_btn).performClick();
        long end = System.currentTimeMillis() + 10000;
        // Waits until the login activity finishes, for at most 10 s of wall time.
        while (!login.isFinishing() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertEquals("周老师", users.getUserInfo().getNickname());
        // Identity and grade again come from the server, so they are awaited. Nickname and gender
        // are then read directly.
        activity = Robolectric.buildActivity(MineInfoEditActivity.class).setup().get();
        await((TextView) activity.findViewById(R.id.edit_identify), activity.getString(R.string.identity_parent));
        await((TextView) activity.findViewById(R.id.edit_class), activity.getString(R.string.grade_8_name));
        assertEquals("周老师", ((TextView) activity.findViewById(R.id.edit_nickname)).getText().toString());
        assertEquals(activity.getString(R.string.gender_female), ((TextView) activity.findViewById(R.id.edit_gender)).getText().toString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void uploadsAPortraitPickedFromTheAlbumAndCropped() throws Exception {
        TestDevice.prepare();
        UserManager users = UserManager.getInstance(RuntimeEnvironment.getApplication());
        users.saveUserInfo("10001", "小明", "http://img.example/portrait/10001.png", "token-qq-10001", 1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_mine_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the Mine tab shows the account's portrait first
        View mine = main.findViewById(R.id.mine_portrait_img);
        // The centre colour of the bundled default portrait is the reference. The loop below waits
        // until the Mine tab shows something else, that is, the account's portrait has loaded.
        int byDefault = centre(BitmapFactory.decodeResource(main.getResources(), R.drawable.union_mine_portrait_default_big));
        long end = System.currentTimeMillis() + 10000;
        // If the portrait never loads, the loop just ends after 10 s; no assertion is made here.
        while (centre(mine) == byDefault && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(5);
        }
        MineInfoEditActivity activity = Robolectric.buildActivity(MineInfoEditActivity.class).setup().get();
        activity.findViewById(R.id.edit_mine_info_portrait_layout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.from_album).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());

        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        // A 120×80 all-blue PNG is the picked photo. Since every pixel is blue, any crop of it
        // must still be blue at its centre.
        Bitmap bitmap = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The album result is returned as a file Uri in the intent's data.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        // The picked photo must lead straight to a crop request for ImageCropActivity.
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ImageCropActivity.class.getName(), crop.intent.getComponent().getClassName());
        Activity cropper = Robolectric.buildActivity(ImageCropActivity.class, crop.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The cancel button being visible is taken as the crop screen being ready.
        assertEquals(View.VISIBLE, cropper.findViewById(R.id.screenshot_img_cancel).getVisibility());
        cropper.findViewById(R.id.screenshot_img_save).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        // The crop writes its PNG to the path given as a string extra under EXTRA_OUTPUT.
        byte[] png = Files.readAllBytes(new File(crop.intent.getStringExtra(MediaStore.EXTRA_OUTPUT)).toPath());
        Bitmap cropped = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(Color.BLUE, cropped.getPixel(cropped.getWidth() / 2, cropped.getHeight() / 2));
        // Handing the crop result back to the profile starts the upload.
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());

        String ok = activity.getString(R.string.edit_change_ok);
        end = System.currentTimeMillis() + 10000;
        // The edit_change_ok toast is the sign that the change succeeded. The check compares only
        // the latest toast's text.
        while (!ok.equals(ShadowToast.getTextOfLatestToast()) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertEquals(ok, ShadowToast.getTextOfLatestToast());

        // the account now has the cropped photo as its portrait
        end = System.currentTimeMillis() + 10000;
        // The new portrait URL is expected to start with the old one's base followed by "-", so a
        // name differing from 10001.png.
        while (!users.getUserInfo().getPortrait().startsWith("http://img.example/portrait/10001-") && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // The URL goes through HostRewriter.rewrite before it is opened. The image downloaded from
        // it must have a blue centre.
        try (InputStream in = new URL(HostRewriter.rewrite(users.getUserInfo().getPortrait())).openStream()) {
            png = in.readAllBytes();
            Bitmap portrait = BitmapFactory.decodeByteArray(png, 0, png.length);
            assertEquals(Color.BLUE, portrait.getPixel(portrait.getWidth() / 2, portrait.getHeight() / 2));
        }
        // the profile and the Mine tab show it at once
        View profile = activity.findViewById(R.id.edit_mine_info_portrait);
        end = System.currentTimeMillis() + 10000;
        // Waits for both the profile view and the Mine tab view to show blue, then asserts each
        // one separately.
        while ((centre(profile) != Color.BLUE || centre(mine) != Color.BLUE) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(5);
        }
        assertEquals(Color.BLUE, centre(profile));
        assertEquals(Color.BLUE, centre(mine));
    }

    @Test
    public void takesAPortraitWithTheCameraToCrop() throws Exception {
        TestDevice.prepare();
        // the app keeps its cache root per process: the storage is where that root lies
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(
                new File(com.kk.union.util.AppConfig.getCacheDir()).getParentFile().toPath());
        UserManager.getInstance(RuntimeEnvironment.getApplication())
                .saveUserInfo("10001", "小明", "http://img.example/portrait/10001.png", "token-qq-10001", 1);
        MineInfoEditActivity activity = Robolectric.buildActivity(MineInfoEditActivity.class).setup().get();
        activity.findViewById(R.id.edit_mine_info_portrait_layout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.photograph).performClick();
        ShadowActivity.IntentForResult shot = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        // the camera writes its photo to the address it was handed
        Uri output = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap photo = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        try (java.io.OutputStream out = activity.getContentResolver().openOutputStream(output)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The result intent is null because a camera that was given an output Uri returns the
        // photo there, not in the intent.
        shadowOf(activity).receiveResult(shot.intent, Activity.RESULT_OK, null);
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ImageCropActivity.class.getName(), crop.intent.getComponent().getClassName());
    }

    private static int centre(View view) {
        // Assumes the view is an ImageView holding a BitmapDrawable; any other drawable makes the
        // cast throw.
        return centre(((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap());
    }

    private static int centre(Bitmap shown) {
        // Reads the middle pixel. For example, a 120×80 bitmap is sampled at (60, 40).
        return shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
    }
}
