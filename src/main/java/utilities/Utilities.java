package utilities;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Static helpers: hex text, resources and unit conversions.
 */
public class Utilities
{
    /**
     * Two lower-case hex digits per byte, in order, no separators.
     */
    public static String byteArrayToHexString(byte[] bytes)
    {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes)
        {
            text.append(String.format("%02x", b & 0xff));
        }
        return text.toString();
    }

    public static Drawable GetDrawable(Context context, int drawableResId)
    {
        return ContextCompat.getDrawable(context, drawableResId);
    }

    public static int GetColor(Context context, int colorResId)
    {
        return ContextCompat.getColor(context, colorResId);
    }

    public static double convertMetersToMiles(double meters)
    {
        return meters / 1609.344;
    }

    public static double convertLitersToGallons(double liters)
    {
        return liters / 3.785411784;
    }

    public static double convertCelsiusToFahrenheit(double celsius)
    {
        return celsius * 9 / 5 + 32;
    }

    /**
     * Reads the whole stream as UTF-8 text.
     */
    public static String convertInputStreamToString(InputStream in) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1)
        {
            bytes.write(buffer, 0, count);
        }
        return bytes.toString("UTF-8");
    }
}
