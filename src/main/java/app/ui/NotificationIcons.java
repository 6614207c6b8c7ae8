/*
 * Supplies notification icons: small icon resource ids, plus large circular bitmaps drawn by
 * centering a resource image, scaled to 70% of the icon size, on a colored disc. Each large icon
 * getter reads its color from the config preferences and keeps the last bitmap in a field. It
 * rebuilds that bitmap only when the color changes, so the color and bitmap fields carry state
 * between calls. When isLegacyNotification is true (below API 24 with u_o_n_i set), the small icon
 * ids switch to other drawables and the normal and ended large icons are null.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;

import org.mivinia.multitimerfree.R;

public class NotificationIcons {
    public Context context = null;
    public AppContext app = null;

    public Bitmap normalBitmap = null;
    public Bitmap endBitmap = null;
    public Bitmap alarmBitmap = null;

    /**
     * Cached colors start at 0, and the bitmap fields start null, so the first call always builds
     * a bitmap, even when the stored color is 0.
     */
    public int normalColor = 0;
    public int endColor = 0;
    public int alarmColor = 0;

    public NotificationIcons(Context context) {
        this.context = context;
        this.app = (AppContext)context.getApplicationContext();
    }
    public Bitmap createCircleIcon(int iconId, int backCol) {
        Resources res = context.getResources();
        // The platform's large icon height sets the bitmap side; for example, 64 px gives a 64x64
        // result.
        int size = (int)res.getDimension(android.R.dimen.notification_large_icon_height);
        return createCircleIcon(iconId, backCol, size);
    }
    Bitmap createCircleIcon(int iconId, int backCol, int size) {
        // For size 64, borderSize is (int)44.8 = 44 and border is (64 - 44) / 2 = 10 px, which
        // centers the image on the disc.
        int borderSize = (int)(size * 0.7f);
        Bitmap src = BitmapFactory.decodeResource(context.getResources(), iconId);
        src = Bitmap.createScaledBitmap(src, borderSize, borderSize, false);
        Bitmap dst = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(dst);
        Paint p = new Paint();
        Rect rect = new Rect(0, 0, size, size);
        RectF rectF = new RectF(rect);
        int border = (size - borderSize)/2;
        p.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        p.setColor(backCol);
        // The oval fills the whole square bitmap, giving a full circle of the background color.
        canvas.drawOval(rectF, p);
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        canvas.drawBitmap(src, (float)border, (float)border, p);
        // The scaled source is needed only for drawing, so it is recycled; dst belongs to the
        // caller.
        src.recycle();
        return dst;
    }

    /**
     * In legacy mode, app.isSupported() chooses between ended_icon and ended_icon_free; otherwise
     * a color variant is used below API 21 and notif_fin from API 21 on.
     */
    public int getFinishedIconRes(){
        if (isLegacyNotification()) {
            return app.isSupported()? R.drawable.ended_icon:R.drawable.ended_icon_free;
        }
        if (Build.VERSION.SDK_INT < 21) {
            return R.drawable.notif_fin_color;
        } else {
            return R.drawable.notif_fin;
        }
    }

    /**
     * Same selection rule as getFinishedIconRes, applied to the normal state drawables.
     */
    public int getSmallIconId(){
        if (isLegacyNotification()) {
            return app.isSupported()? R.drawable.ic_launcher_paid:R.drawable.ic_launcher_free;
        }
        if (Build.VERSION.SDK_INT < 21) {
            return R.drawable.notif_normal_color;
        } else {
            return R.drawable.notif_normal;
        }
    }

    public Bitmap getAlarmIcon() {
        SharedPreferences prefs = app.getConfigPrefs();
        int color = prefs.getInt("alarm_notif_color", context.getResources().getColor(R.color.default_alarm_notif_color));
        // A changed preference drops the cached bitmap, so the null check below rebuilds it; an
        // unchanged color reuses the bitmap. This getter has no legacy check.
        if (alarmColor != color) {
            alarmColor = color;
            alarmBitmap = null;
        }
        if (alarmBitmap != null) {
            return alarmBitmap;
        }
        Bitmap bitmap = createCircleIcon(R.drawable.notif_alarm_large, color);
        return (alarmBitmap = bitmap);
    }
    public Bitmap getEndedIcon() {
        // Legacy mode has no large icon here and returns null; getLargeIcon does the same.
        if (isLegacyNotification()) return null;
        int color = app.getConfigPrefs().getInt("end_notif_color", context.getResources().getColor(R.color.default_notification_color));
        if (endColor != color) {
            endColor = color;
            endBitmap = null;
        }
        if (endBitmap != null) {
            return endBitmap;
        }
        Bitmap bitmap = createCircleIcon(R.drawable.notif_fin, color);
        return (endBitmap = bitmap);
    }

    public Bitmap getLargeIcon() {

        if (isLegacyNotification()) return null;
        int color = app.getConfigPrefs().getInt("norm_notif_color", context.getResources().getColor(R.color.default_notification_color));
        if (normalColor != color) {
            normalColor = color;
            normalBitmap = null;
        }
        if (normalBitmap != null) {
            return normalBitmap;
        }
        Bitmap bitmap = createCircleIcon(R.drawable.notif_normal, color);
        return (normalBitmap = bitmap);
    }

    /**
     * Reads the same alarm_notif_color key and default as getAlarmIcon, without touching the
     * cache.
     */
    public int getNotificationColor() {
        return app.getConfigPrefs().getInt("alarm_notif_color", context.getResources().getColor(R.color.default_alarm_notif_color));
    }

    public boolean isLegacyNotification() {
        // From API 24 on, the legacy style is never used, whatever the preference holds.
        if (Build.VERSION.SDK_INT >= 24){
            return false;
        }
        SharedPreferences prefs = app.getConfigPrefs();
        return prefs.getBoolean("u_o_n_i", false);
    }
}
