package ru.yandex.dictation.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

import ru.yandex.dictation.R;
import ru.yandex.dictation.view.ripple.RippleDrawable;

public class ResourceUtil {

    private static final String LOG_TAG = ResourceUtil.class.getSimpleName();

    public static final String UTF_8 = "UTF-8";
    private static final int BUFFER_SIZE_1K = 1024;
    private static final int BUFFER_SIZE_2K = 2 * BUFFER_SIZE_1K;
    private static final int BUFFER_SIZE_4K = 4 * BUFFER_SIZE_1K;

    /**
     * ARGB with alpha 0x33 (51 of 255) over grey 0x99; used when the theme has no ripple color
     * attribute.
     */
    public static final int COLOR_RIPPLE_BACKGROUND = Color.parseColor("#33999999");

    /**
     * Reads the whole raw resource into memory in 4 KB chunks until end of stream.
     */
    public static byte[] getRawResource(Context context, int rawResId) throws IOException {
        Resources res = context.getResources();
        InputStream in = res.openRawResource(rawResId);
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        byte[] buffer = new byte[BUFFER_SIZE_4K];
        try {
            int read = in.read(buffer, 0, buffer.length);
            // read returns -1 only at end of stream. A 0-byte read is written as nothing and the
            // loop continues.
            while (read != -1) {
                bout.write(buffer, 0, read);
                read = in.read(buffer, 0, buffer.length);
            }
            return bout.toByteArray();
        } finally {
            // Both streams are closed on success and on read failure.
            in.close();
            bout.close();
        }
    }

    public static String getStringResource(Context context, int rawResId, Charset encoding)
            throws IOException {
        return new String(getRawResource(context, rawResId), encoding);
    }

    public static String getUtf8StringResource(Context context, int rawResId)
            throws IOException {
        return new String(getRawResource(context, rawResId), Charset.forName(UTF_8));
    }

    /**
     * Sets ripple drawable as view background if it has not been set already.
     */
    public static void setRippleDrawable(View view) {
        if (view != null) {
            RippleDrawable.createRipple(view, getColorFromAttributes(view.getContext(),
                    R.attr.Color_Ripple_Background, COLOR_RIPPLE_BACKGROUND));
        }
    }

    /**
     * Returns color resource from style attribute.
     */
    public static int getColorFromAttributes(Context context, int attribute, int defaultColor) {
        // The TypedArray comes from a shared pool and must be recycled after reading; the value is
        // copied out first.
        TypedArray ta = context.obtainStyledAttributes(new int[]{attribute});
        int result = ta.getColor(0, defaultColor);
        ta.recycle();
        return result;
    }

    /**
     * Returns resource id from style attribute.
     */
    public static int getResourceIdFromAttributes(Context context, int attribute, int defaultId) {
        TypedArray ta = context.obtainStyledAttributes(new int[]{attribute});
        int result = ta.getResourceId(0, defaultId);
        ta.recycle();
        return result;
    }

    /**
     * Deep copy files from assets folder.
     *
     * @param assetManager Assets manager
     * @param fromAssetsPath Path to required folder.
     * @param toPath Desired destination path. Must not exist yet; the folder is created there.
     * @return true if successfully copied folder, and false otherwise.
     */
    public static boolean copyAssetsFolder(AssetManager assetManager, String fromAssetsPath,
                                           String toPath) {
        Log.d(LOG_TAG, "Copy folder from assets: " + fromAssetsPath + " -> " + toPath);

        // Starts true and is ANDed with each child result, so one failed entry makes the whole
        // call false while the rest are still copied.
        boolean res = true;
        try {
            String[] files = assetManager.list(fromAssetsPath);
            File toFile = new File(toPath);

            // The target folder must not exist already. An existing folder, or one mkdirs cannot
            // create, yields false without copying anything.
            if (!toFile.exists() && toFile.mkdirs()) {
                for (String file : files) {
                    String from = fromAssetsPath + File.separator + file;
                    String to = toPath + File.separator + file;
                    // An entry counts as a file only if its name has an extension. Names like
                    // "README" or ".nomedia" are recursed into as folders.
                    if (!TextUtils.isEmpty(getExtension(file))) {
                        // This is file
                        res &= copyAsset(assetManager, from, to);
                    } else {
                        // This is folder
                        res &= copyAssetsFolder(assetManager, from, to);
                    }
                }
            } else {
                res = false;
            }
        } catch (Exception e) {
            // Any exception, including from listing assets, ends the copy with false.
            res = false;
            Log.e(LOG_TAG, "Failed to copy folder from assets. " + e.getMessage());
        }
        return res;
    }

    /**
     * Copy one file from ASSETS.
     *
     * @param assetManager Assets manager
     * @param fromAssetsPath Assets file name.
     * @param toPath Path for copy file.
     * @return true if successfully copied file, and false otherwise.
     */
    private static boolean copyAsset(AssetManager assetManager,
                                     String fromAssetsPath, String toPath) {
        Log.d(LOG_TAG, "Copy file from assets: " + fromAssetsPath + " -> " + toPath);
        InputStream in = null;
        OutputStream out = null;
        boolean res = false;
        try {
            File toFile = new File(toPath);
            // Refuses to overwrite: an existing target, or one createNewFile cannot make, returns
            // false before any stream is opened.
            if(toFile.exists() || !toFile.createNewFile()) {
                return false;
            }

            in = assetManager.open(fromAssetsPath);
            out = new FileOutputStream(toPath);
            int length;
            byte[] buffer = new byte[BUFFER_SIZE_1K];
            // Stops on -1 at end of stream; read into a non-empty buffer never returns 0.
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
            res = true;
        } catch (Exception e) {
            Log.e(LOG_TAG, "Failed to copy folder from assets. " + e.getMessage());
            res = false;
        } finally {
            try {
                if (out != null) {
                    // Flushes before closing. A close failure turns an otherwise successful copy
                    // into false.
                    out.flush();
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                Log.e(LOG_TAG, "Failed to close streams: " + e.getMessage());
                res = false;
            }
        }
        return res;
    }

    /**
     * Get file extension from file name.
     *
     * @param filename Filename.
     * @return The extracted extension or an empty string if none.
     */
    private static String getExtension(String filename) {
        String ext = "";
        int index = indexOfExtension(filename);
        // Index 0 is excluded, so a leading dot alone gives no extension: "c.txt" gives "txt",
        // ".hidden" gives "".
        if (index > 0) {
            ext = filename.substring(index + 1);
        }
        return ext;
    }

    /**
     * Returns the index of the last extension separator character, which is a dot.
     * <p>
     * This method also checks that there is no directory separator after the last dot,
     * using {@link #indexOfLastSeparator(String)}.
     * <p>
     * The output will be the same as the example:
     * <pre>
     * a/b/c.txt --> 5
     * a.b/c --> -1
     * a/b/c --> -1
     * a/b/c/ --> -1
     * </pre>
     *
     * @param filename  the filename to find the last dot in, null returns -1
     * @return the index of the last dot, or -1 if there
     * is no such character
     */
    private static int indexOfExtension(String filename) {
        if (filename == null) {
            return -1;
        }
        int extensionPos = filename.lastIndexOf(".");
        int lastSeparator = indexOfLastSeparator(filename);
        // A dot before the last separator belongs to a folder name, so "a.b/c" has no extension.
        return lastSeparator > extensionPos ? -1 : extensionPos;
    }

    /**
     * Returns the index of the last file separator character.
     *
     * @param filename  the filename to find the last path separator in, null returns -1
     * @return the index of the last separator character, or -1 if there
     * is no such character
     */
    private static int indexOfLastSeparator(String filename) {
        if (filename == null) {
            return -1;
        }
        return filename.lastIndexOf(File.separator);
    }

    /**
     * Sets alpha component of the color to specified value.
     */
    public static int setAlpha(int color, int alpha) {
        // The RGB channels are kept and alpha is replaced, e.g. 0xFF112233 with alpha 0x80 gives
        // 0x80112233.
        int redValue = Color.red(color);
        int greenValue = Color.green(color);
        int blueValue = Color.blue(color);
        return Color.argb(alpha, redValue, greenValue, blueValue);
    }
}
