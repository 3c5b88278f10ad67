package com.dalletra.secretsafelite.filedialog;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dalletra.secretsafelite.R;

import java.util.HashMap;

/**
 * Shared icon cache. init must run before getIconByExtension, otherwise the map is null.
 */
public class FileIconHelper {
    static Bitmap mIconDefault;
    static HashMap<String, Bitmap> mIcons;
    public static String FOLDER_EXTENSION = "__folder__";

    public static void init(Resources resources) {
        mIconDefault = BitmapFactory.decodeResource(resources, R.drawable.ic_list_36_default);
        // Keys without ".ok" are used for rows that cannot be selected; ".ok" keys are used for
        // selectable ones.
        mIcons = new HashMap<>(30);
        mIcons.put("txt", BitmapFactory.decodeResource(resources, R.drawable.ic_list_36_txt));
        mIcons.put("zip", BitmapFactory.decodeResource(resources, R.drawable.ic_list_36_zip));
        mIcons.put("txt.ok", BitmapFactory.decodeResource(resources, R.drawable.ic_list_36_txt_ok));
        mIcons.put("zip.ok", BitmapFactory.decodeResource(resources, R.drawable.ic_list_36_zip_ok));
        mIcons.put(FOLDER_EXTENSION, BitmapFactory.decodeResource(resources, R.drawable.ic_list_36_folder));
    }

    /**
     * Returns the bitmap representing the icon for a given extension
     * @param extension The file extensions, ala "jpg", "png" etc.
     * @return The matching icon, a default icon (generic icon for unknown extension) if no other icon is found.
     */
    public static Bitmap getIconByExtension(String extension) {
        // The lookup is case-insensitive, so "TXT.OK" finds the "txt.ok" icon. The extension must
        // not be null.
        Bitmap ret = mIcons.get(extension.toLowerCase());
        if (ret == null) ret = mIconDefault;
        return ret;
    }
}
