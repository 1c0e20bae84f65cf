/*
 * Exercises the profile screen: editing and saving the profile fields, and choosing, cropping and
 * uploading an avatar, all through Robolectric activities and the shared helpers in AccountTest
 * and TestEnv. Before each test the static login flag is cleared and a test account logs in, and
 * the login screen must close for setup to pass. Saved values are checked after deleting the
 * userBase and userScore files, so what is shown cannot come from those two files. The avatar test
 * walks the camera and gallery intents by hand, writes the cropped picture itself and then follows
 * the uploaded URL back to its image.
 */
package com.fenretia.www;

import static com.fenretia.www.AccountTest.click;
import static com.fenretia.www.AccountTest.file;
import static com.fenretia.www.AccountTest.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenretia.www.activity.UserDetailActivity;
import com.fenretia.www.utils.SharedPreferencesHelper;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

/** The profile screen (我的 → 基本资料) and the avatar upload. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest {

    @BeforeClass
    public static void startBackend() {
        TestEnv.backend();
    }

    @Before
    public void loggedIn() {
        MyApplication.isLogin = false;
        // The login screen returned by login() must be finishing; otherwise setup fails before the
        // test runs.
        assertTrue(login("13800138000", "zhang123").isFinishing());
    }

    private static List<String> texts(Activity a) {
        return TestEnv.texts(a.getWindow().getDecorView());
    }

    private static void pick(Activity a, int row, int index) {
        click(a, row);
        // The choice list is the content view of the latest popup; performItemClick gets a null
        // view and the zero-based index as both position and id.
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        list.performItemClick(null, index, index);
    }

    @Test
    public void editAndSaveProfile() {
        UserDetailActivity d = Robolectric.buildActivity(UserDetailActivity.class).setup().get();
        // The screen must open filled with the account's current profile values.
        assertTrue(texts(d).containsAll(Arrays.asList("张伟", "男", "高二", "普通高中", "前5%", "13800138000", "3.5", "98", "7", "1400")));

        ((TextView) d.findViewById(R.id.activity_user_detail_realname)
                .findViewById(R.id.user_detail_item_logo_name_et)).setText("张小伟");
        type(d.findViewById(R.id.activity_user_detail_gpa), "3.9");
        type(d.findViewById(R.id.activity_user_detail_toefl), "105");
        pick(d, R.id.activity_user_detail_sex, 1);
        pick(d, R.id.activity_user_detail_grade, 2);
        pick(d, R.id.activity_user_detail_hightschool, 0);
        pick(d, R.id.activity_user_detail_rank, 1);
        // With unsaved edits, back must leave the screen open.
        d.onBackPressed();
        assertFalse(d.isFinishing());

        click(d, R.id.home_bar_right_bt);
        AccountTest.untilToast("资料更新成功");

        // Deleting the two files before logging in again means the values checked next are the
        // saved ones rather than a local copy.
        RuntimeEnvironment.getApplication().deleteFile("userBase");
        RuntimeEnvironment.getApplication().deleteFile("userScore");
        assertTrue(login("13800138000", "zhang123").isFinishing());
        UserDetailActivity again = Robolectric.buildActivity(UserDetailActivity.class).setup().get();
        // The picked indexes map as: sex 1 gives 女, grade 2 gives 高三, school 0 gives 重点高中, rank 1
        // gives 前10%.
        assertTrue(texts(again).containsAll(Arrays.asList("张小伟", "女", "高三", "重点高中", "前10%", "3.9", "105", "7")));

        RuntimeEnvironment.getApplication().deleteFile("userBase");
        RuntimeEnvironment.getApplication().deleteFile("userScore");
        // Opened with both files gone; the save must still succeed and write userBase with the
        // name set here.
        UserDetailActivity uncached = Robolectric.buildActivity(UserDetailActivity.class).setup().get();
        ((TextView) uncached.findViewById(R.id.activity_user_detail_realname)
                .findViewById(R.id.user_detail_item_logo_name_et)).setText("张伟");
        // Without the reset, the earlier 资料更新成功 toast would satisfy the wait at once.
        ShadowToast.reset();
        click(uncached, R.id.home_bar_right_bt);
        AccountTest.untilToast("资料更新成功");
        assertTrue(file("userBase").contains("张伟"));
    }

    private static void type(View row, String text) {
        ((TextView) row.findViewById(R.id.user_detail_item_logo_right_et)).setText(text);
    }

    @Test
    public void uploadAvatar() throws Exception {
        // The 我的 tab is kept open so its avatar can be checked after the upload.
        ActivityController<FragmentActivity> tab = AccountTest.myTab();
        RuntimeEnvironment.getApplication().deleteFile("userBase");
        UserDetailActivity d = Robolectric.buildActivity(UserDetailActivity.class).setup().get();

        click(d, R.id.user_detail_item_logo_logo);
        // Item 1 of the picker dialog is the camera: its output URI must come back as the data of
        // the next request started when the capture returns OK with no data.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent camera = shadowOf(d).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        shadowOf(d).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(out, shadowOf(d).getNextStartedActivityForResult().intent.getData());

        click(d, R.id.user_detail_item_logo_logo);
        // Item 0 is the gallery: the picked content URI must be passed to the crop action
        // unchanged.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent gallery = shadowOf(d).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(d).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
        Intent crop = shadowOf(d).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(picked, crop.getData());

        // The crop output is read as a file path; the test writes a 120 by 120 red JPEG there
        // itself, creating parent folders, before reporting the crop as done.
        File cropped = new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        cropped.getParentFile().mkdirs();
        Bitmap photo = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        try (FileOutputStream o = new FileOutputStream(cropped)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, o);
        }
        shadowOf(d).receiveResult(crop, Activity.RESULT_OK, null);
        AccountTest.untilToast("上传成功");

        // The uploaded URL is kept in preferences and in userBase, and reading it back must give
        // an image 120 pixels wide.
        final String url = SharedPreferencesHelper.getString("user_head_url", null);
        assertTrue(file("userBase").contains(url));
        try (InputStream in = new URL(url).openStream()) {
            assertEquals(120, BitmapFactory.decodeStream(in).getWidth());
        }

        // After a pause and resume, the 我的 tab's avatar must become a 120-pixel-wide bitmap; this
        // wait is given 20000 as its limit.
        tab.pause().resume();
        final ImageView head = (ImageView) tab.get().findViewById(R.id.fenretia_my_logo);
        TestEnv.until(() -> {
            Drawable dr = head.getDrawable();
            return dr instanceof BitmapDrawable && ((BitmapDrawable) dr).getBitmap().getWidth() == 120;
        }, 20000);

        // Logging in again must keep the new URL in userBase.
        assertTrue(login("13800138000", "zhang123").isFinishing());
        assertTrue(file("userBase").contains(url));
    }
}
