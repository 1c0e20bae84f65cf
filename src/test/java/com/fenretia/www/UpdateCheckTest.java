package com.fenretia.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;

import com.fenretia.www.activity.FenretiaSchoolReportActivity;
import com.fenretia.www.service.UpdateService;
import com.fenretia.www.utils.SharedPreferencesHelper;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** The daily update check on the home screen, and the download and install of the new version. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UpdateCheckTest.LegacyStorageRequest.class)
public class UpdateCheckTest {
    private static final long DAY = 24 * 60 * 60 * 1000L;

    /**
     * Robolectric's request takes only the standard public folders from SDK 29 on; a targetSdk 22 app
     * keeps legacy external storage, where the folder is simply created.
     */
    @Implements(DownloadManager.Request.class)
    public static class LegacyStorageRequest extends ShadowDownloadManager.ShadowRequest {
        @RealObject
        private DownloadManager.Request real;

        @Implementation
        protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath) {
            File dir = new File(Environment.getExternalStorageDirectory(), dirType);
            dir.mkdirs();
            setDestinationFromBase(dir, subPath);
            return real;
        }
    }

    @BeforeClass
    public static void startBackend() {
        TestEnv.backend();
    }

    private static MainActivity startHome(long lastCheck) {
        SharedPreferencesHelper.save("update_date", lastCheck);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestEnv.until(() -> TestEnv.texts(home.getWindow().getDecorView()).contains("哈佛大学"), 20000);
        return home;
    }

    /** Lets the replies still on their way arrive. */
    private static void settle() {
        long end = System.currentTimeMillis() + 1500;
        TestEnv.until(() -> System.currentTimeMillis() > end);
    }

    private static boolean updateDialogShown() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() && TestEnv.texts(d.getWindow().getDecorView()).contains("版本升级提醒");
    }

    private static Signature[] signed(String hex) {
        return new Signature[]{new Signature(hex)};
    }

    /** What the download leaves on the card: the file, plus the package info an APK parser would read from it. */
    private static File downloaded(DownloadManager.Request request, String signature) throws IOException {
        File apk = new File(Environment.getExternalStorageDirectory() + "/Fenretia/file", "Fenretia2.4.0.apk");
        apk.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write(new byte[]{'P', 'K', 3, 4});
        }
        PackageInfo archive = new PackageInfo();
        archive.packageName = "com.fenretia.www";
        archive.signatures = signed(signature);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setPackageArchiveInfo(apk.getAbsolutePath(), archive);
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, shadowOf(request).getId()));
        TestEnv.until(() -> true);
        return apk;
    }

    @Test
    public void newDayOffersUpdateAndInstallsOnlyAppSignedApk() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        packages.getInternalMutablePackageInfo(app.getPackageName()).signatures = signed("0a0b0c");
        MainActivity home = startHome(System.currentTimeMillis() - DAY);
        TestEnv.until(UpdateCheckTest::updateDialogShown);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(TestEnv.texts(dialog.getWindow().getDecorView()).contains("1. 新增留学资讯收藏\n2. 优化院校搜索速度\n3. 修复已知问题"));
        assertTrue(System.currentTimeMillis() - SharedPreferencesHelper.getLong("update_date", 0) < DAY);

        dialog.findViewById(R.id.fenretia_dialog_positive).performClick();
        Intent update = shadowOf(home).getNextStartedService();
        assertEquals(UpdateService.class.getName(), update.getComponent().getClassName());
        ServiceController<UpdateService> first = Robolectric.buildService(UpdateService.class, update).create().startCommand(0, 1);
        ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, downloads.getRequestCount());
        DownloadManager.Request request = downloads.getRequest(0);
        assertTrue(shadowOf(request).getUri().toString().endsWith("/files/apk/fenretia-2.4.0.apk"));
        // another app's download finishing first leaves this one waiting
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 99L));
        TestEnv.until(() -> true);
        assertFalse(shadowOf(first.get()).isStoppedBySelf());

        File foreign = downloaded(request, "0d0e0f");
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(foreign.exists());
        first.destroy();

        Robolectric.buildService(UpdateService.class, update).create().startCommand(0, 2);
        assertEquals(2, downloads.getRequestCount());
        File own = downloaded(downloads.getRequest(1), "0a0b0c");
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("file://" + own, install.getDataString());
    }

    @Test
    public void sameDayNoCheckAndCentreButtonOpensReport() {
        MainActivity home = startHome(System.currentTimeMillis());
        settle();
        assertFalse(updateDialogShown());

        home.findViewById(R.id.home_navigation_middle).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(FenretiaSchoolReportActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(R.anim.fenretia_fade_in, shadowOf(home).getPendingTransitionEnterAnimationResourceId());
    }

    @Test
    public void sameVersionGivesNoDialog() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "2.4.0";
        long yesterday = System.currentTimeMillis() - DAY;
        startHome(yesterday);
        assertTrue(SharedPreferencesHelper.getLong("update_date", 0) > yesterday);
        settle();
        assertFalse(updateDialogShown());
    }
}
