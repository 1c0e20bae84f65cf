/*
 * Sets up process-wide state when the application starts and keeps it in static fields that
 * activities read: login state and user id, screen density and size, device id and MAC address,
 * and a running flag. The order in onCreate matters: preferences and HttpHelp are set up before
 * initUser sends its login request. initUser sets isLogin before any response arrives, so the
 * checkReply call that follows already sends its reply query. The image loader is configured once
 * with shared caches and placeholder images.
 */
package com.fenretia.www;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.umeng.analytics.MobclickAgent;
import com.fenretia.www.bean.UserBase;
import com.fenretia.www.utils.AppConfigUtils;
import com.fenretia.www.utils.Constants;
import com.fenretia.www.utils.FastJSONHelper;
import com.fenretia.www.utils.FileUtils;
import com.fenretia.www.utils.HttpHelp;
import com.fenretia.www.utils.SharedPreferencesHelper;

import java.io.File;

public class MyApplication extends Application {
    /**
     * MainActivity sets this on creation and clears it on exit; its poll thread reads it from
     * another thread, hence volatile.
     */
    public static volatile boolean isRunning;
    public static float DENSITY = 0;
    public static int WIDTH = 0;
    public static int HEIGHT = 0;
    public static String IMEI = "";
    public static String MAC_ADDRESS = "";
    /**
     * Written by the login callback and read by MainActivity's poll thread. It starts false and
     * becomes true as soon as stored credentials are found.
     */
    public static volatile boolean isLogin = false;
    public static boolean updateHead = false;
    /**
     * Stays empty until a login response or the cached user data supplies an id.
     */
    public static String UID = "";

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come before initUser and checkReply, which both depend on stored data, and
        // checkReply reads preferences.
        SharedPreferencesHelper.init(this);
        initData();
        // HttpHelp has to be ready before initUser and checkReply send their requests.
        HttpHelp.initHttpHelp(this);
        initUser();
        initScreenInfo();
        initTelInfo();
        initImageLoader();
        checkReply();
    }

    /**
     * With both an email and a password stored, a login request is sent in the background. On
     * success the base and score JSON strings are saved to files and UID is taken from the parsed
     * base. An ALREADY_LOGIN error code falls back to the cached userBase file; any other error,
     * or a network failure, sets isLogin to false. With no stored credentials nothing happens and
     * isLogin stays false.
     */
    private void initUser() {
        String email = FileUtils.readFile(this, "email");
        String password = FileUtils.readFile(this, "password");
        if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(password)) {// 存储过用户名和密码，后台登陆
            // Set before the request so that checkReply, called right after in onCreate, already
            // sees a logged-in user.
            isLogin = true;
            RequestParams params = new RequestParams();
            params.addBodyParameter("data[email]", email);
            params.addBodyParameter("data[password]", password);
            HttpHelp.send("https://www.fenretia.cn/app/v3/user/login", params,
                    new RequestCallBack<String>() {
                        @Override
                        public void onSuccess(ResponseInfo<String> responseInfo) {
                            JSONObject jsonObject = FastJSONHelper.parseObject(
                                    responseInfo.result);
                            // contents is read before success is checked, because both branches
                            // use it.
                            JSONObject contents = jsonObject.getJSONObject("contents");
                            if (1 == jsonObject.getIntValue("success")) {// 判断请求是否成功
                                String base = contents.getString("base");
                                String score = contents.getString("score");

                                UserBase userBase = FastJSONHelper.deserialize(base,
                                        UserBase.class);
                                FileUtils.saveToFile(getApplicationContext(), "userBase", base);
                                FileUtils.saveToFile(getApplicationContext(), "userScore", score);
                                isLogin = true;
                                // When the base cannot be parsed, UID becomes an empty string, not
                                // null.
                                UID = userBase != null ? userBase.getUid() : "";
                            } else {
                                if (Constants.ALREADY_LOGIN == contents.getIntValue("error_code")) {// 用本地缓存的用户信息
                                    UserBase userBase = FastJSONHelper.deserialize(FileUtils
                                            .readFile(MyApplication.this, "userBase"), UserBase
                                            .class);
                                    UID = userBase != null ? userBase.getUid() : "";
                                    isLogin = true;
                                } else {
                                    isLogin = false;
                                }
                            }
                        }

                        @Override
                        public void onFailure(HttpException e, String s) {
                            isLogin = false;
                        }
                    });
        }
    }

    /**
     * A one-time start-up version of MainActivity's thirty-minute poll, with the same request and
     * the same flag storage. No message is posted here; MainActivity reads question_remind in
     * onResume to show the dot.
     */
    private void checkReply() {
        if (isLogin) {
            RequestParams params = new RequestParams();
            String time = SharedPreferencesHelper.getString("answers_visit_time", null);
            // With no stored visit time the query asks for replies since 0; otherwise the first
            // ten characters of the stored value are sent.
            if (TextUtils.isEmpty(time)) {
                params.addBodyParameter("data[last_time]", "0");
            } else {
                params.addBodyParameter("data[last_time]", time.substring(0, 10));
            }
            HttpHelp.send("http://zhidao.fenretia.cn/app/v3/wenda/question_answered",
                    params, new RequestCallBack<String>() {
                        @Override
                        public void onSuccess(ResponseInfo<String> responseInfo) {
                            JSONObject jsonObject = FastJSONHelper.parseObject(
                                    responseInfo.result);
                            if (1 == jsonObject.getIntValue("success")) {// 判断请求是否成功
                                JSONObject contents = jsonObject.getJSONObject("contents");
                                int follow_remind = contents.getIntValue(
                                        "my_follow_new_replies");
                                int myQuestion_remind = contents.getIntValue(
                                        "my_question_new_replies");
                                SharedPreferencesHelper.save("my_question_remind", myQuestion_remind != 0);
                                SharedPreferencesHelper.save("my_follow_remind", follow_remind != 0);
                                SharedPreferencesHelper.save("question_remind", myQuestion_remind != 0 || follow_remind != 0);
                            }
                        }

                        @Override
                        public void onFailure(HttpException e, String s) {

                        }
                    });
        }
    }

    private void initImageLoader() {
        File cacheDir = StorageUtils.getOwnCacheDirectory(this, "/Fenretia" +
                "/cache");
        ImageLoaderConfiguration.Builder configBuilder = new ImageLoaderConfiguration.Builder(
                this);
        // The memory cache is an LRU of 2 × 1024 × 1024 = 2,097,152 bytes. The disk cache is
        // capped at 50 × 1024 × 1024 = 52,428,800 bytes under the app's own cache directory, and
        // files are named by MD5. Three loader threads take tasks in FIFO order.
        configBuilder.memoryCacheExtraOptions(480, 800) // default = device screen dimensions
                .threadPoolSize(3).threadPriority(8)
                .denyCacheImageMultipleSizesInMemory()
                .memoryCache(new LruMemoryCache(2 * 1024 * 1024)).memoryCacheSize(2 * 1024 *
                        1024).diskCacheSize(50 * 1024 *
                        1024).diskCacheFileNameGenerator(
                        new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.FIFO).diskCacheFileCount(100) // 缓存的文件数量
                .diskCache(new UnlimitedDiskCache(cacheDir))// 自定义缓存路径
                .defaultDisplayImageOptions(DisplayImageOptions.createSimple());
        // Every image shows the same drawable while loading, on failure and for an empty URI;
        // bitmaps are decoded as RGB_565 and fade in over 500 ms.
        DisplayImageOptions.Builder options = new DisplayImageOptions.Builder();
        options.cacheOnDisk(true);// 开启硬盘缓存
        options.showImageForEmptyUri(R.drawable.fenretia);
        options.showImageOnFail(R.drawable.fenretia);
        options.showImageOnLoading(R.drawable.fenretia);
        options.imageScaleType(ImageScaleType.IN_SAMPLE_INT);
        options.bitmapConfig(Bitmap.Config.RGB_565);
        options.displayer(new FadeInBitmapDisplayer(500));
        // Set after the chain, so build receives these options and not the simple ones set
        // earlier.
        configBuilder.defaultDisplayImageOptions(options.build());
        // Initialize ImageLoader with configuration.
        ImageLoader.getInstance().init(configBuilder.build());
    }

    private void initData() {
        // AppConfigUtils has to be set up before IS_DEBUG is read. Only the exact string "true"
        // turns on analytics debug output and turns off its capture of uncaught exceptions.
        AppConfigUtils.initConfig(this);
        if (AppConfigUtils.IS_DEBUG.equals("true")) {
            MobclickAgent.setDebugMode(true);
            MobclickAgent.setCatchUncaughtExceptions(false);
        } else {
            MobclickAgent.setDebugMode(false);
        }
        // 禁止页面统计
        MobclickAgent.openActivityDurationTrack(false);
    }

    // 初始化手机屏幕信息
    private void initScreenInfo() {
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        // DENSITY comes from the resources, while WIDTH and HEIGHT are the pixel size of the
        // default display.
        DENSITY = getResources().getDisplayMetrics().density;
        WIDTH = dm.widthPixels;
        HEIGHT = dm.heightPixels;
    }

    // 初始化设备信息，IMEI码和MAC地址
    private void initTelInfo() {
        TelephonyManager telManager = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        IMEI = telManager.getDeviceId();

        WifiManager wifiManager = ((WifiManager) this.getSystemService(Context.WIFI_SERVICE));

        // Without a WifiManager or connection info, MAC_ADDRESS keeps its empty default, and a
        // null MAC is also stored as an empty string.
        WifiInfo wifiInfo = (wifiManager == null) ? null : wifiManager.getConnectionInfo();
        if (wifiInfo != null) {
            MAC_ADDRESS = wifiInfo.getMacAddress() == null ? "" : wifiInfo.getMacAddress();
        }
    }
}
