/*
 * Static helpers shared by the other utilities: device and app facts for reports and logs, app
 * meta-data lookup, relative time text, screen brightness, asset and raw file reading, saving
 * bitmaps to the gallery, toasts and locale switching. Many methods check for a null context or
 * activity first and return a fallback instead of throwing, often logging through landenexLog. The
 * gallery methods build a Bitmap and hand it to ImageSaver. In the save callback they choose the
 * toast to show and recycle the bitmap.
 */
package com.landenex.android.share.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.landenex.android.share.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

public class landenexTools {
    public static String getAndroidId(Context context) {
        if (context == null) {
            landenexLog.e("landenexTools.getAndroidId context is null");

            return null;
        }

        try {
            // Returns the Settings.Secure ANDROID_ID. A failure is logged at debug level and gives
            // null, as does a null context.
            return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception ex) {
            landenexLog.d("GetAndroidId failed: " + ex.getMessage());
        }

        return null;
    }

    public static String getAndroidName(Context context) {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;

        // Avoids repeating the maker: with manufacturer "Maker", a model "Maker X1" is returned as
        // is, while a model "X1" becomes "Maker X1". The check is case-sensitive.
        if (model.startsWith(manufacturer)) {
            return model;
        }

        return manufacturer + " " + model;
    }

    public static String getAppName(Context context) {
        if (context == null) {
            landenexLog.e("landenexTools.getAppName context is null");

            return "unknown";
        }

        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo = context.getApplicationInfo();

        return packageManager.getApplicationLabel(applicationInfo).toString();
    }

    public static String getAppVersion(Context context) {
        if (context == null) {
            landenexLog.e("landenexTools.getAndroidId context is null");

            return null;
        }

        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();

        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            String versionName = packageInfo.versionName;
            // versionCode is the int form, so the result looks like "1.2.0(code:12)"; a missing
            // package logs the exception and gives "unknown".
            int versionCode = packageInfo.versionCode;

            return versionName + "(code:" + versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
            landenexLog.exception(e);
        }

        return "unknown";
    }

    /**
     * Returns "" for null input or a package that is not found. A missing key returns whatever
     * Bundle.getString gives, which is null, and so does an application without meta-data.
     */
    public static String getApplicationMetaValue(Context context, String key) {
        if (context == null || key == null) {
            landenexLog.e("landenexTools.getApplicationMetaValue failed, context or key is null");

            return "";
        }

        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

            return appInfo.metaData == null ? null : appInfo.metaData.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            landenexLog.exception(e);
        }

        return "";
    }

    public static String getOSVersion(Context context) {
        // No space follows Android, so release 13 at SDK 33 gives "Android13(SDK:33)".
        return "Android" + Build.VERSION.RELEASE + "(SDK:" + Build.VERSION.SDK_INT + ")";
    }

    public static String getShowTime(Context context, LocalDateTime t) {
        final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

        if (t == null) {
            return "";
        }

        LocalDateTime now = LocalDateTime.now();
        Duration duration = Duration.between(t, now);
        long seconds = duration.getSeconds();
        // Integer division truncates toward zero. A time less than a day in the future gives 0
        // here and, with negative seconds, shows as just now. A time more than a day ahead, or 31
        // or more full days back, falls through to the full date.
        long daysAgo = seconds / 86400; // 86400 seconds in a day

        if (daysAgo < 0 || daysAgo > 30) {
            return t.format(formatter);
        } else if (daysAgo == 0) {
            // Within the first day, 90 seconds gives minute_ago, 600 gives minutes_ago with 10,
            // 5000 gives hour_ago and 10000 gives hours_ago with 2.
            if (seconds < 60) {
                return context.getString(R.string.just_now);
            } else if (seconds < 120) {
                return context.getString(R.string.minute_ago);
            } else if (seconds < 3600) {
                return context.getString(R.string.minutes_ago, seconds / 60);
            } else if (seconds < 7200) {
                return context.getString(R.string.hour_ago);
            } else {
                return context.getString(R.string.hours_ago, seconds / 3600);
            }
        } else if (daysAgo == 1) {
            return context.getString(R.string.yesterday);
        } else if (daysAgo < 7) {
            return context.getString(R.string.days_ago, daysAgo);
        } else {
            return context.getString(R.string.weeks_ago, daysAgo / 7);
        }
    }

    public static int getSystemScreenBrightness(Activity ctx) {
        if (ctx == null) {
            // 255, the top of the 0-255 setting range, is the fallback for a null activity or a
            // missing setting.
            return 255;
        }

        ContentResolver contentResolver = ctx.getContentResolver();

        try {
            return Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException e) {
            landenexLog.exception(e);
        }

        return 255;
    }

    public static String getThrowableMsg(Throwable e) {
        // Prefers the direct cause's message, one level deep only; a cause with a null message
        // still wins over the outer message.
        Throwable exp = e.getCause();

        if (exp != null) {
            return exp.getMessage();
        }

        return e.getMessage();
    }

    public static String readAssetsTextFile(Context ctx, String fileName) {
        if (ctx == null) {
            landenexLog.e("landenexTools.readAssetsTextFile context is null");

            return null;
        }

        try {
            InputStream is = ctx.getAssets().open(fileName);
            // The buffer is sized from available() and filled by a single read; a read shorter
            // than that is logged, but the text is still returned.
            int size = is.available();
            byte[] buffer = new byte[size];
            int readSize = is.read(buffer);

            if (readSize != size) {
                landenexLog.e("readAssetsTextFile failed, read file length illegal, " + fileName);
            }

            is.close();

            return new String(buffer, StandardCharsets.UTF_8);
        } catch (IOException e) {
            landenexLog.e("readAssetsTextFile failed, " + fileName);
            landenexLog.exception(e);
        }

        return null;
    }

    public static String readRawTextFile(Context ctx, int id) {
        String line;
        StringBuilder text = new StringBuilder();

        // readLine drops line terminators and the lines are appended with nothing between them, so
        // a two-line file "a\nb" returns "ab"; an IO error returns whatever was read so far.
        try (BufferedReader buffreader = new BufferedReader(new InputStreamReader(ctx.getResources().openRawResource(id)))) {
            while ((line = buffreader.readLine()) != null) {
                text.append(line);
            }
        } catch (IOException e) {
            landenexLog.exception(e);
        }

        return text.toString();
    }

    public static void saveImageDataToGallery(Activity activity, String base64, String title, boolean flip) {
        if (activity == null) {
            return;
        }

        // The timestamped title appears only in the log line; the gallery save gets title as
        // passed.
        String logTitle = title + System.currentTimeMillis();
        landenexLog.i("landenexLib, saveImageDataToGallery with flip, " + logTitle);

        byte[] decodedBytes = Base64.decode(base64, Base64.DEFAULT);
        // Data that BitmapFactory cannot turn into an image leaves bitmap null, which shows the
        // failure toast and saves nothing.
        Bitmap bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);

        if (bitmap == null) {
            landenexLog.e("landenexLib, BitmapFactory.decodeByteArray result failed");
            showToast(activity, "landenex_save_image_failed");

            return;
        }

        if (flip) {
            Matrix matrix = new Matrix();

            // Scaling y by -1 mirrors the image top to bottom; createBitmap applies the matrix and
            // returns a new bitmap.
            matrix.postScale(1, -1);

            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
        }

        ImageSaver imageSaver = new ImageSaver(activity);

        // The lambda needs an effectively final copy because the flip may have reassigned bitmap;
        // recycle runs only after the save reports back.
        Bitmap finalBitmap = bitmap;
        imageSaver.saveBitmapToGallery(bitmap, title, (success, imagePath) -> {
            if (success) {
                showToast(activity, "landenex_save_image_success");
            } else {
                showToast(activity, "landenex_save_image_failed");
            }

            finalBitmap.recycle();
        });
    }

    public static void saveScreenToGallery(Activity activity) {
        if (activity == null) {
            return;
        }

        String title = "landenex-screen-" + System.currentTimeMillis();
        landenexLog.i("landenexLib, saveScreenToGallery," + title);

        // Take a screenshot
        View rootView = activity.getWindow().getDecorView();
        // The decor view is drawn into an ARGB_8888 bitmap of its current size, capturing this
        // activity's window. A view that is not yet laid out has width or height 0, which
        // createBitmap rejects.
        Bitmap bitmap = Bitmap.createBitmap(rootView.getWidth(), rootView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        rootView.draw(canvas);

        // Save to gallery
        ImageSaver imageSaver = new ImageSaver(activity);
        imageSaver.saveBitmapToGallery(bitmap, title, (success, imagePath) -> {
            if (success) {
                showToast(activity, "landenex_save_screen_success");
            } else {
                showToast(activity, "landenex_save_screen_failed");
            }

            bitmap.recycle();
        });
    }

    public static void setScreenBrightness(Activity ctx, int value) {
        if (ctx == null) {
            return;
        }

        // Get the current window
        Window window = ctx.getWindow();

        // Get the layout parameters of the window
        WindowManager.LayoutParams layoutParams = window.getAttributes();

        // The brightness range is 0-255. We need to convert it to a float between 0 and 1.
        float brightness = (float) value / 255;
        // Example: 128 gives about 0.50; values outside 0-255 are not clamped here.
        layoutParams.screenBrightness = brightness;

        // Set the layout parameters back to the window
        window.setAttributes(layoutParams);
    }

    public static void setupLanguage(Context ctx, String userCountry) {
        if (userCountry == null || userCountry.isEmpty()) {
            return;
        }

        Locale locale;

        // Only "cn" and "zh" map to Simplified Chinese and "tw" to Traditional Chinese; every
        // other non-empty code selects English.
        if (userCountry.equals("cn") || userCountry.equals("zh")) {
            locale = Locale.SIMPLIFIED_CHINESE;
        } else if (userCountry.equals("tw")) {
            locale = Locale.TRADITIONAL_CHINESE;
        } else {
            locale = Locale.ENGLISH;
        }

        Locale.setDefault(locale);
        Configuration config = ctx.getResources().getConfiguration();
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();

        config.setLocale(locale);
        // The context returned here is not kept. The change to ctx comes from updateConfiguration
        // on its resources, while Locale.setDefault changes the default for the whole process.
        ctx.createConfigurationContext(config);
        ctx.getResources().updateConfiguration(config, dm);
    }

    public static void showToast(Context context, String str) {
        if (context == null) {
            landenexLog.e("landenexTools.showToast context is null");

            return;
        }

        int value = landenexResourceTools.getStringId(context, str);
        Toast toast;

        // A non-zero id means str names a string resource and its text is shown; otherwise str
        // itself is shown, in both cases as a short toast.
        if (value != 0) {
            toast = Toast.makeText(context, value, Toast.LENGTH_SHORT);
        } else {
            toast = Toast.makeText(context, str, Toast.LENGTH_SHORT);
        }

        toast.show();
    }

    public static Context updateBaseContextLocale(Context context, String userCountry) {
        if (userCountry == null || userCountry.isEmpty()) {
            return context;
        }

        Locale locale;

        // This mapping differs from setupLanguage: "zh-CN" or "cn" give Simplified Chinese, while
        // "zh" and "tw" fall through to English.
        if (userCountry.equals("zh-CN") || userCountry.equals("cn")) {
            locale = Locale.SIMPLIFIED_CHINESE;
        } else {
            locale = Locale.ENGLISH;
        }

        Locale.setDefault(locale);

        Configuration configuration = context.getResources().getConfiguration();

        configuration.setLocale(locale);

        // The caller must use the returned context for the new locale to apply, while
        // Locale.setDefault above has already changed the process default.
        return context.createConfigurationContext(configuration);
    }
}
