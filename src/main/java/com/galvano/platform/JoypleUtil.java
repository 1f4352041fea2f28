package com.galvano.platform;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;

public class JoypleUtil {
    private static final int PASSWORD_MIN_LENGTH = 6;
    private static final int PASSWORD_MAX_LENGTH = 20;

    /**
     * Null or empty input is false before the pattern is tried.
     */
    public static boolean isValidateEmailAddress(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * A password is 6 to 20 characters without spaces.
     */
    public static boolean isValidatePassword(String password) {
        // Any whitespace anywhere fails it, tabs and newlines included. Null fails too. "abcde"
        // (5) and a 21-character string both fail.
        return password != null && password.length() >= PASSWORD_MIN_LENGTH
                && password.length() <= PASSWORD_MAX_LENGTH && !password.matches(".*\\s.*");
    }

    /**
     * Hides the navigation keys over the given system UI flags, in sticky immersive mode.
     */
    public static void hideSoftHomeKey(View decorView, int uiOption) {
        // The caller's flags are kept and these three are ORed on, so they cannot be cleared
        // through this call.
        decorView.setSystemUiVisibility(uiOption | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * The activity's current screen, shrunk and box-blurred with the given radius, to sit behind
     * the SDK's own screens; null when the screen has no size yet.
     */
    public static Bitmap getBackgroundWithBlur(Activity activity, int radius) {
        View view = activity.getWindow().getDecorView();
        // The screen is drawn at a quarter size: a 1080x1920 view gives a 270x480 bitmap, a
        // sixteenth of the pixels to blur. A view narrower or shorter than 4 px gives 0 and
        // returns null.
        int width = view.getWidth() / 4;
        int height = view.getHeight() / 4;
        if (width <= 0 || height <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The scale matches the division by 4 above, so the whole view fits the small bitmap.
        canvas.scale(0.25f, 0.25f);
        view.draw(canvas);

        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // The first pass runs along rows (length width, step 1, each row starting width later).
        // The second runs along columns (length height, step width, each column starting 1 later).
        // Two 1-D passes make a square box.
        pixels = boxBlur(boxBlur(pixels, width, height, radius, width, 1), height, width, radius, 1, width);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * One pass of a box blur along lines of `length` pixels `step` apart, `lines` of them, each
     * starting `lineStep` after the previous.
     */
    private static int[] boxBlur(int[] in, int length, int lines, int radius, int lineStep, int step) {
        int[] out = new int[in.length];
        for (int line = 0; line < lines; line++) {
            int start = line * lineStep;
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0, count = 0;
                // The window is clipped at the ends, so edge pixels average fewer neighbours.
                // Radius 2 at i = 0 uses 3 pixels. count is never 0.
                for (int k = Math.max(0, i - radius); k <= Math.min(length - 1, i + radius); k++) {
                    int pixel = in[start + k * step];
                    // >>> keeps alpha unsigned, so 0xff alpha adds 255, not -1.
                    a += pixel >>> 24;
                    r += (pixel >> 16) & 0xff;
                    g += (pixel >> 8) & 0xff;
                    b += pixel & 0xff;
                    count++;
                }
                // Integer division truncates: channel values 1 and 2 average to 1.
                out[start + i * step] = (a / count) << 24 | (r / count) << 16 | (g / count) << 8 | (b / count);
            }
        }
        return out;
    }
}
