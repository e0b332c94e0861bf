/*
 * Static helpers for an Android app. They cover string checks, episode labels and relative dates,
 * MD5 hex digests, file and content URIs, and theme colouring of the action bar, system bars and
 * recents card. They also handle account-based logout, duration text, unit conversions and device
 * feature checks. getCurrentTheme and getCurrentColor share one piece of state, the "themeColor"
 * int in the "NekoPage" shared preferences, where -1 means no colour was saved. decodeEpisodeDate
 * builds on getTime and getDate. checkUserLogin and userLogout both look up accounts of the type
 * from buildPkgString("SYNC").
 */
package mx.ralririo.common;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.color.CircleView;
import com.afollestad.materialdialogs.util.DialogUtils;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import mx.ralririo.NekoPage;
import mx.ralririo.R;
import mx.ralririo.SplashPage;
import mx.ralririo.core.files.TheFileProvider;
import mx.ralririo.core.models.EpisodeInfo;

public class Utils
{

    /**
     * Reports whether value parses as a base-10 int and discards the number. Null, an empty string
     * or an out-of-range value such as "2147483648" all make parseInt throw NumberFormatException,
     * so each gives false.
     */
    public static boolean IntTryParse(String value)
    {
        try
        {
            Integer.parseInt(value);
            return true;
        } catch (NumberFormatException ex)
        {
            return false;
        }
    }

    /**
     * Returns true only when url equals none of eleven reserved first path segments. The
     * comparison is exact and case-sensitive, so "Search" passes. A null url throws
     * NullPointerException.
     */
    public static boolean verifyFirstPartUrl(String url)
    {
        return !url.contentEquals("search") && !url.contentEquals("panel") && !url.contentEquals("ajax")
                && !url.contentEquals("genre") && !url.contentEquals("horario") && !url.contentEquals("doc") &&
                !url.contentEquals("genero") && !url.contentEquals("buscar") && !url.contentEquals("anime") &&
                !url.contentEquals("episode") && !url.contentEquals("api");
    }

    /**
     * Converts the screen width from pixels to dp, then rounds width divided by column width to
     * the nearest int. Example: 1080 px at density 3.0 is 360 dp, and 140 dp columns give 2.57 +
     * 0.5 = 3.07, which truncates to 3. A column wider than twice the screen yields 0.
     */
    public static int calculateNoOfColumns(Context context, float columnWidthDp)
    {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        float screenWidthDp = displayMetrics.widthPixels / displayMetrics.density;
        return (int) ((screenWidthDp / columnWidthDp) + 0.5);
    }

    /**
     * Builds a Spanish label from type and number. TV and Special always show the number. Movie
     * and any unrecognised type show it only above 1, so a movie numbered 1 is "Película" and one
     * numbered 2 is "Película 2". A null type makes the string switch throw NullPointerException.
     */
    public static String decodeEpisodeType(EpisodeInfo episode)
    {

        String type = "";
        switch (episode.type)
        {
            case "Movie":
                type = "Película" + (episode.number > 1 ? " " + episode.number : "");
                break;
            case "TV":
                type = "Episodio " + episode.number;
                break;
            case "Special":
                type = "Especial " + episode.number;
                break;
            default:
                type = episode.type + (episode.number > 1 ? " " + episode.number : "");
                break;
        }

        return type;
    }

    /**
     * Parses a yyyy-MM-dd date at local midnight and compares it with today's and yesterday's
     * midnights from getTime. Any date at or after today, future ones included, gives "Hoy", the
     * day before gives "Ayer", and anything older gives day/month. Unparsable text gives "00/00".
     */
    public static String decodeEpisodeDate(EpisodeInfo episode)
    {
        long today, yesterday, result_time;
        String formatted_date;
        try
        {
            final DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            Date date_new_episode = sdf.parse(episode.date);
            today = getTime(0);
            yesterday = getTime(-1);
            result_time = date_new_episode.getTime();
            if (result_time >= today)
            {
                formatted_date = "Hoy";
            }
            else if (result_time >= yesterday)
            {
                formatted_date = "Ayer";
            }
            else formatted_date = getDate(result_time, "dd/MM");
        } catch (ParseException e)
        {
            formatted_date = "00/00";
            e.printStackTrace();
        }

        return formatted_date;
    }

    /**
     * Integer codes for a download's state, from normal through queued and error to downloaded;
     * each value is distinct.
     */
    public static final int ESTADO_NORMAL = 0;
    public static final int ESTADO_DESCARGANDO = 1;
    public static final int ESTADO_ENCOLA = 2;
    public static final int ESTADO_ERROR = 3;
    public static final int ESTADO_DESCARGADO = 4;

    /**
     * Hashes the string's bytes in the platform default charset and writes each digest byte as two
     * lowercase hex digits, so the result is 32 characters. The mask b & 0xFF maps a negative byte
     * into 0..255, so -1 becomes "ff", and byte 10 gives "a", padded to "0a". It returns "" if MD5
     * is unavailable.
     */
    public static String md5(String input)
    {
        String hash;
        try
        {
            MessageDigest digester = MessageDigest.getInstance("MD5");
            digester.update(input.getBytes());
            byte[] hashbytes = digester.digest();
            StringBuilder builder = new StringBuilder();
            for (byte b : hashbytes)
            {
                StringBuilder s = new StringBuilder(Integer.toHexString(b & 0xFF));
                while (s.length() < 2)
                    s.insert(0, "0");
                builder.append(s);
            }
            hash = builder.toString();
        } catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
            hash = "";
        }

        return hash;
    }

    /**
     * Queries the MediaStore DATA column for contentUri and parses the first row's value as a Uri.
     */
    public static Uri getRealPathFromURI(Context context, Uri contentUri)
    {
        Cursor cursor = null;
        try
        {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            // With no cursor or no row the input URI is handed back unchanged; the finally block
            // closes the cursor on every path.
            if (cursor == null) return contentUri;
            // Throws IllegalArgumentException if the provider's result has no DATA column; the
            // finally block still closes the cursor.
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            if (!cursor.moveToFirst()) return contentUri;
            return Uri.parse(cursor.getString(column_index));
        } finally
        {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Prefixes the app namespace, for example "SYNC" becomes "mx.ralririo.android.SYNC", the
     * account type that checkUserLogin and userLogout look up.
     */
    public static String buildPkgString(String pkg)
    {
        return "mx.ralririo.android." + pkg;
    }

    @SuppressWarnings("deprecation")
    public static Uri getLocalFilePath(String localFilePath)
    {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M)
            return !localFilePath.contains("file://") ? Uri.parse("file://" + localFilePath) : Uri.parse(localFilePath);
        else
            return TheFileProvider.getUriForFile(NekoPage.getAppContext(), NekoPage.getAppContext().getPackageName() + ".provider", new File(localFilePath.replace("file:/", "")));
    }

    public static String colorToHex(int color)
    {
        // toHexString drops leading zeros, so this relies on eight hex digits. Example: opaque
        // 0xFF336699 gives "ff336699", which becomes "336699".
        return Integer.toHexString(color).substring(2); // drops the alpha byte
    }

    /**
     * Scales the HSV value (brightness) up by 10 percent or down by 10 percent; hue and saturation
     * stay the same. Color.HSVToColor returns a fully opaque colour, so any alpha in the input is
     * lost.
     */
    @SuppressWarnings("unused")
    public static int shiftColor(int color, boolean up)
    {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= up ? 1.1f : 0.9f; // value component
        return Color.HSVToColor(hsv);
    }

    /**
     * Returns true only when obj is non-null and close succeeds. Null input and an IOException
     * both return false, so callers cannot tell the two apart.
     */
    public static boolean close(Closeable obj)
    {
        if (obj != null)
        {
            try
            {
                obj.close();
                return true;
            } catch (IOException ignored)
            {
                return false;
            }
        }
        return false;
    }

    public static void setAppTheme(Activity activity)
    {
        // The cast throws ClassCastException for an activity that is not an AppCompatActivity.
        AppCompatActivity compatActivity = ((AppCompatActivity) activity);
        if (compatActivity.getSupportActionBar() != null)
        {
            compatActivity.getSupportActionBar().setBackgroundDrawable(getCurrentTheme(activity));
        }
        // On API 21 and up, the status bar gets a darker shift of the theme colour, and the
        // navigation bar and recents card get the colour itself. The recents card also gets the
        // app name and logo. Each getCurrentTheme call reads preferences again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            activity.getWindow().setStatusBarColor(CircleView.shiftColorDown(getCurrentTheme(activity).getColor()));
            activity.getWindow().setNavigationBarColor(getCurrentTheme(activity).getColor());
            Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_logo);
            ActivityManager.TaskDescription task = new ActivityManager.TaskDescription(activity.getString(R.string.app_name), bitmap, getCurrentTheme(activity).getColor());
            activity.setTaskDescription(task);
        }
    }

    /**
     * Prefers the system bool resource config_showNavigationBar. If that resource is absent, it
     * assumes a navigation bar exists only when the device has neither a permanent menu key nor a
     * back key.
     */
    public static boolean hasNavBar(Context context)
    {
        Resources resources = context.getResources();
        int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        if (id > 0)
        {
            return resources.getBoolean(id);
        } else
        {    // Check for keys
            boolean hasMenuKey = ViewConfiguration.get(context).hasPermanentMenuKey();
            boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
            return (!hasMenuKey && !hasBackKey);
        }
    }

    /**
     * A stored -1 counts as unset and falls back to the theme's colorPrimary attribute.
     */
    public static ColorDrawable getCurrentTheme(Context context)
    {
        int savedColor = context.getSharedPreferences("NekoPage", Context.MODE_PRIVATE).getInt("themeColor", -1);
        if (savedColor == -1)
            return new ColorDrawable(DialogUtils.resolveColor(context, R.attr.colorPrimary));
        else
            return new ColorDrawable(savedColor);
    }

    /**
     * Strips brackets, dots, spaces and the Alpha and Beta tags from a fixed version string and
     * parses the remaining digits. Here "1.0.12 (7520) Beta" becomes "10127520", which parses to
     * 10127520.
     */
    @SuppressWarnings({"unused", "UnnecessaryLocalVariable"})
    public static int getCurrentVersion()
    {
        String version = "1.0.12 (7520) Beta";
        version = version.replace("(", "");
        version = version.replace(".", "");
        version = version.replace(")", "");
        version = version.replace(")", "");
        version = version.replace(" ", "");
        version = version.replace("Alpha", "");
        version = version.replace("Beta", "");
        int currentVersionCode = Integer.parseInt(version);
        return currentVersionCode;
    }

    /**
     * Does nothing when an account of the sync type exists. Otherwise it shows a toast, starts
     * SplashPage in a cleared new task with the "AccountRemoved" extra, and finishes this
     * activity.
     */
    public static void checkUserLogin(Activity activity)
    {
        AccountManager mAccountManager = AccountManager.get(activity);
        Account[] accountsByType = mAccountManager.getAccountsByType(Utils.buildPkgString("SYNC"));
        if (accountsByType.length == 0)
        {
            String sorry_text = "Se ha forzado el cierre de sesión...";
            Toast.makeText(activity, sorry_text, Toast.LENGTH_LONG).show();
            Intent i = new Intent(activity, SplashPage.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            i.putExtra("AccountRemoved", true);
            activity.startActivity(i);
            activity.finish();
        }
    }

    /**
     * Removes only the first matching account. AccountManager.removeAccount runs asynchronously
     * and no callback is passed, so the splash screen starts without waiting for removal. The
     * restart with the "UserLogout" extra happens even when no account existed.
     */
    public static void userLogout(Activity activity)
    {
        AccountManager mAccountManager = AccountManager.get(activity);
        Account[] accountsByType = mAccountManager.getAccountsByType(Utils.buildPkgString("SYNC"));
        if (accountsByType.length > 0)
            mAccountManager.removeAccount(accountsByType[0], null, null);
        String sorry_text = "Se ha cerrado sesión...";
        Toast.makeText(activity, sorry_text, Toast.LENGTH_LONG).show();
        Intent i = new Intent(activity, SplashPage.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        i.putExtra("UserLogout", true);
        activity.startActivity(i);
        activity.finish();
    }

    /**
     * Same preference lookup and -1 fallback as getCurrentTheme, but returns the raw int colour.
     */
    public static int getCurrentColor(Context context)
    {
        int savedColor = context.getSharedPreferences("NekoPage", Context.MODE_PRIVATE).getInt("themeColor", -1);
        if (savedColor == -1)
            return DialogUtils.resolveColor(context, R.attr.colorPrimary);
        else
            return savedColor;
    }

    /**
     * Null-safe wrapper, so views that may be absent need no check at the call site.
     */
    public static void setViewVisibility(View view, int visibility)
    {
        if (view != null)
            view.setVisibility(visibility);
    }

    public static String millisToString(long millis)
    {
        return millisToString(millis, false);
    }

    /**
     * @param millis The duration in milliseconds
     * @return A string of the format A:BC:DE (A = hours, BC = minutes, DE = seconds)
     * or B:CD (B = minutes, CD = seconds)
     */
    private static String millisToString(long millis, boolean text)
    {
        // The sign is recorded and the magnitude formatted, then "-" is prefixed to whichever form
        // is built.
        boolean negative = millis < 0;

        millis = java.lang.Math.abs(millis);

        // Integer division truncates, so sub-second remainders are dropped and hours are not
        // wrapped at 24. Example: 3,725,000 ms becomes 3725 s, giving sec 5, min 2 and hours 1, so
        // "1:02:05". 65,000 ms gives "1:05". In text mode the same values give "1h02min" and
        // "1min".
        millis /= 1000;
        int sec = (int) (millis % 60);
        millis /= 60;
        int min = (int) (millis % 60);
        millis /= 60;
        int hours = (int) millis;

        // Locale.US keeps ASCII digits, and the "00" pattern pads minutes and seconds to two
        // digits.
        DecimalFormat format = (DecimalFormat) NumberFormat.getInstance(Locale.US);
        format.applyPattern("00");

        String textString = "";

        if (text)
        {
            if (hours > 0)
                textString = (negative ? "-" : "") + hours + "h" + format.format(min) + "min";
            else if (min > 0)
                textString = (negative ? "-" : "") + min + "min";
            else
                textString = (negative ? "-" : "") + sec + "s";
        } else
        {
            if (hours > 0)
                textString = (negative ? "-" : "") + hours + ":" + format.format(min) + ":"
                        + format.format(sec);
            else
                textString = (negative ? "-" : "") + min + ":" + format.format(sec);
        }

        return textString;
    }

    public static boolean hasTsp(Context context)
    {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
    }

    @SuppressWarnings("SameParameterValue")
    public static long getTime(int daysBack)
    {
        Date date = new Date(System.currentTimeMillis() + daysBack * 86400000);
        try
        {
            DateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy", Locale.US);
            String strDate = sdf.format(date);
            date = sdf.parse(strDate);
        } catch (ParseException e)
        {
            e.printStackTrace();
        }
        return date.getTime();
    }

    /**
     * Formats epoch milliseconds with the given pattern in the default time zone, using US locale
     * names.
     */
    public static String getDate(long date, String desired_Format)
    {
        SimpleDateFormat sdf = new SimpleDateFormat(desired_Format, Locale.US);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(date);
        return sdf.format(cal.getTime());
    }

    /**
     * Multiplies by density and truncates, so 10 dp at density 2.625 is 26.25, which gives 26 px.
     */
    public static int toPixels(Resources resources, float dipValue)
    {
        float density = resources.getDisplayMetrics().density;
        return (int) (dipValue * density);
    }

    /**
     * Converts sp with both density and the user's font scale, then truncates toward zero.
     */
    public static int toScreenPixels(Resources resources, float sp)
    {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, resources.getDisplayMetrics());
    }

    /**
     * Always false below API 17, where layout direction is not queried.
     */
    public static boolean isRtl(Resources resources)
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 &&
                resources.getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * Treats the leanback system feature as the sign of a TV device.
     */
    public static boolean isAndroidTv(Context context)
    {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
    }
}
