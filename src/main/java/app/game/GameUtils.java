/*
 * Static helpers for reading binary game data, picking random numbers, looking up localised
 * strings, opening links and loading whole asset files.
 */
package app.game;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Random;

public final class GameUtils
{
    /**
     * Reads the four bytes at offset in ByteBuffer's default big-endian order, unlike readInt.
     */
    public static float readFloat(byte[] data, int offset)
    {
        ByteBuffer buffer = ByteBuffer.wrap(data, offset, 4);
        return buffer.getFloat();
    }

    public static int readInt(byte[] data, int offset)
    {
        // Builds a little-endian int: bytes 01 02 00 00 give 1 + 2 × 256 = 513.
        return ((((int) data[offset+3]&0xff)*256 + ((int) data[offset+2]&0xff))*256 + ((int) data[offset+1]&0xff))*256 + ((int) data[offset]&0xff);
    }

    public static int randomInt(int min, int max)
    {
        Random rng = new Random();
        // Both bounds are inclusive: randomInt(0, 128) calls nextInt(129) and yields 0 to 128. If
        // max is below min, the bound is not positive and Random rejects it.
        return rng.nextInt(1+max-min)+min;
    }

    public static String getStringResource(Activity activity, String resName)
    {
        Resources resources = activity.getResources();
        // Builds names such as str_title_en from resName title and language en; an unknown name
        // gives id 0, and getString throws for that id.
        String localisedResName = "str_" + resName + "_" + GameConfig.language;
        int resId = resources.getIdentifier(localisedResName, "string", activity.getPackageName());
        String result = activity.getString(resId);
        return result;
    }

    /**
     * Starts the activity for a link; on a device with no app for it, nothing opens.
     */
    public static void openLink(Activity activity, Intent intent)
    {
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
        }
    }

    /**
     * Copies the asset into memory in 4096-byte chunks; any IOException, including a missing
     * asset, yields null, which callers must check.
     */
    public static byte[] readAsset(Activity activity, String assetName)
    {
        AssetManager am = activity.getAssets();
        try (InputStream is = am.open(assetName)) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = is.read(buffer, 0, buffer.length)) >= 0) {
                output.write(buffer, 0, bytesRead);
            }
            return output.toByteArray();
        } catch(IOException e) {
            return null;
        }
    }
}
