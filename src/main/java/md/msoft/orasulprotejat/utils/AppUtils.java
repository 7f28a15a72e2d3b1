/*
 * Static helpers used across the app: random UUID strings, phone-prefix country code lookup, API
 * and JSON date strings in GMT, ZXing barcode rendering to a black-and-white Bitmap, and view
 * margin changes.
 */
package md.msoft.orasulprotejat.utils;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.EnumMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import md.msoft.orasulprotejat.MainApplication;
import md.msoft.orasulprotejat.R;

public class AppUtils {
    public static String createRandomUUID() {
        return UUID.randomUUID().toString();
    }

    /**
     * Returns the first code, in the order of the CountryCodes resource array, for which "+"
     * followed by the code is a prefix of the number. Null input or no match gives "". Because the
     * first hit wins, order matters: if the array listed 37 before 373, then "+37360000000" would
     * yield "37".
     */
    public static String getCountryCodeByPhoneNumber(String phoneNumber) {
        if (phoneNumber == null)
            return "";
        String[] countryCodes = MainApplication.context.getResources().getStringArray(R.array.CountryCodes);

        String result = "";

        for (int i = 0; i < countryCodes.length; i++) {
            if (phoneNumber.startsWith("+" + countryCodes[i])) {
                result = countryCodes[i];
                break;
            }
        }

        return result;
    }

    // dd.MM.yyyy -> yyyy-MM-ddT00:00:00
    public static String GetApiDate(String dateFrom) {
        // Characters are taken from fixed positions without checking the separators, so input
        // shorter than 10 characters throws StringIndexOutOfBoundsException.
        return dateFrom.substring(6, 10) + "-" + dateFrom.substring(3, 5) + "-" + dateFrom.substring(0, 2) + "T00:00:00";
    }

    public static String getJsonNowDate() {
        // A new formatter is built on each call, so no SimpleDateFormat instance is shared between
        // threads. With the zone set to GMT, the literal 'Z' matches the actual offset.
        DateFormat JsonDateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        JsonDateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        return JsonDateFormatter.format(Calendar.getInstance().getTime());
    }

    public static String getJsonNowDateWithoutTimeZone() {
        // Same GMT time as getJsonNowDate but with no milliseconds and no 'Z' suffix.
        DateFormat JsonDateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        JsonDateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        return JsonDateFormatter.format(Calendar.getInstance().getTime());
    }

    /**
     * Fully opaque ARGB colours used for the barcode pixels.
     */
    private static final int WHITE = 0xFFFFFFFF;
    private static final int BLACK = 0xFF000000;

    /**
     * Returns null for null contents or for a format the writer rejects; a WriterException is
     * passed to the caller. The bitmap takes its size from the encoded matrix, which can differ
     * from the requested width and height.
     */
    public static Bitmap encodeAsBitmap(String contents, BarcodeFormat format, int desiredWidth, int desiredHeight) throws WriterException {
        if (contents == null) {
            return null;
        }
        Map<EncodeHintType, Object> hints = null;
        String encoding = guessAppropriateEncoding(contents);
        if (encoding != null) {
            hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, encoding);
        }
        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix result;
        try {
            result = writer.encode(contents, format, desiredWidth,
                    desiredHeight, hints);
        } catch (IllegalArgumentException iae) {
            // Unsupported format
            return null;
        }
        int width = result.getWidth();
        int height = result.getHeight();
        // Row-major pixel buffer indexed as y * width + x; a 200 x 200 matrix needs 40000 ints.
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = result.get(x, y) ? BLACK : WHITE;
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    private static String guessAppropriateEncoding(CharSequence contents) {
        // Very crude at the moment
        for (int i = 0; i < contents.length(); i++) {
            // Any character above 0xFF lies outside Latin-1 and forces a UTF-8 hint. Otherwise
            // null is returned, so no charset hint is set and the writer uses its default.
            if (contents.charAt(i) > 0xFF) {
                return "UTF-8";
            }
        }
        return null;
    }

    public static void setMargins (View v, int l, int t, int r, int b) {
        // If the view's layout params do not support margins, this does nothing. requestLayout
        // makes the new margins take effect.
        if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            p.setMargins(l, t, r, b);
            v.requestLayout();
        }
    }
}
