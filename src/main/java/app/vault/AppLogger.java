package app.vault;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.util.Log;

import java.io.File;
import java.util.List;

/**
 * Central logger facility of the application.
 */
public final class AppLogger {

  /* ==================== Types ============================ */

  /**
   * Common interface of any log sink.
   */
  public interface LogSink {

    /**
     * Logs the given message assuming debug level.
     *
     * @param tag The tag.
     * @param msg The message to log.
     */
    void logDebug(String tag, String msg);

    /**
     * Logs the given debug message and the given throwable.
     *
     * @param tag The tag.
     * @param msg The message to log.
     * @param tr  The throwable to log.
     */
    void logDebugWithThrowable(String tag, String msg, Throwable tr);

    /**
     * Logs the given error message.
     *
     * @param tag The tag.
     * @param msg The message to log.
     */
    void logError(String tag, String msg);

    /**
     * Logs the given error message and the given throwable.
     *
     * @param tag The tag.
     * @param msg The message to log.
     * @param tr  The throwable to log.
     */
    void logErrorWithThrowable(String tag, String msg, Throwable tr);
  }

  /* ========================= Fields ========================== */

  private final LogSink sink;

  /**
   * This single instance is built when the class loads. All the static log methods route through
   * its sink.
   */
  private static final AppLogger instance;

  static {
    instance = new AppLogger(new AndroidLogSink());
  }

  /* ======================= Constructor(s) / Builder(s) ========================== */

  private AppLogger(LogSink sink) {
    this.sink = sink;
  }

  /* ========================= Public Methods ============================ */

  /**
   * Logs information on the currently used environment including
   * details about relevant storage locations.
   *
   * @param context The context to use for information retrieval.
   */
  public static void logEnvironment(Context context) {
    // Check if information is to be logged at all
    if (!Log.isLoggable("secretsafelite.UI", Log.DEBUG)) {
      return;
    }

    // Any failure is only printed, so gathering diagnostics can never interrupt the caller.
    try {
      // Detailed filesystem information
      int sdkInt = Build.VERSION.SDK_INT;
      Log.i("secretsafelite.UI", " Build.VERSION.SDK_INT                           = " + sdkInt);
      Log.i("secretsafelite.UI", " Build.MANUFACTURER                              = " + Build.MANUFACTURER);
      Log.i("secretsafelite.UI", " Build.MODEL                                     = " + Build.MODEL);
      Log.i("secretsafelite.UI", " Build.PRODUCT                                   = " + Build.PRODUCT);
      Log.i("secretsafelite.UI", " context.getFilesDir()                           = " + context.getFilesDir());
      Log.i("secretsafelite.UI", " context.getExternalFilesDir(null)               = " + context.getExternalFilesDir(null));

      // getExternalFilesDirs needs API 19. Its entries can be null when a volume is unavailable,
      // hence the null check.
      if (sdkInt >= Build.VERSION_CODES.KITKAT) {
        File[] appStorages = context.getExternalFilesDirs(null);
        for (int i = 0; i < appStorages.length; i++) {
          File dir = appStorages[i];
          if (dir != null) {
            Log.i("secretsafelite.UI", " context.getExternalFilesDirs[" + i + "](null)           = " + dir);
            // The per-directory removable and emulated checks need API 21.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
              Log.i("secretsafelite.UI", "  - removable                                    = " + Environment.isExternalStorageRemovable(dir));
              Log.i("secretsafelite.UI", "  - emulated                                     = " + Environment.isExternalStorageEmulated(dir));
            }
          }
        }
      }

      Log.i("secretsafelite.UI", " Environment.getExternalStorageDirectory()       = " + Environment.getExternalStorageDirectory());

      // DIRECTORY_DOCUMENTS exists only from API 19. The downloads line below needs no guard.
      if (sdkInt >= Build.VERSION_CODES.KITKAT) {
        Log.i("secretsafelite.UI", " Environment.getExternalStoragePublicDirectory() = " + Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS));
      }
      Log.i("secretsafelite.UI", " Environment.getExternalStoragePublicDirectory() = " + Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));
      Log.i("secretsafelite.UI", " Environment.getRootDirectory()                  = " + Environment.getRootDirectory());
      Log.i("secretsafelite.UI", " Environment.getDataDirectory()                  = " + Environment.getDataDirectory());

      Log.i("secretsafelite.UI", " Environment.isExternalStorageRemovable()        = " + Environment.isExternalStorageRemovable());
      Log.i("secretsafelite.UI", " Environment.isExternalStorageEmulated()         = " + Environment.isExternalStorageEmulated());

      // getStorageVolumes needs API 24. Its raw List is cast element by element.
      if (sdkInt >= Build.VERSION_CODES.N) {
        StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        List storages = sm.getStorageVolumes();
        for (int i = 0; i < storages.size(); i++) {
          StorageVolume st = (StorageVolume) storages.get(i);
          if (st != null) {
            Log.i("secretsafelite.UI", " storageManager.getStorageVolumes[" + i + "]()           = " + st);
            Log.i("secretsafelite.UI", " - isPrimary   = " + st.isPrimary());
            Log.i("secretsafelite.UI", " - isRemovable = " + st.isRemovable());
            Log.i("secretsafelite.UI", " - isEmulated  = " + st.isEmulated());
          }
        }
      }

    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Logs the given message assuming debug level.
   *
   * @param tag The tag.
   * @param msg The message to log.
   */
  public static void logDebug(String tag, String msg) {
    instance.sink.logDebug(tag, msg);
  }

  /**
   * Logs the given debug message and the given throwable.
   *
   * @param tag The tag.
   * @param msg The message to log.
   * @param tr  The throwable to log.
   */
  public static void logDebugWithThrowable(String tag, String msg, Throwable tr) {
    instance.sink.logDebugWithThrowable(tag, msg, tr);
  }

  /**
   * Logs the given error message.
   *
   * @param tag The tag.
   * @param msg The message to log.
   */
  public static void logError(String tag, String msg) {
    instance.sink.logError(tag, msg);
  }

  /**
   * Logs the given error message and the given throwable.
   *
   * @param tag The tag.
   * @param msg The message to log.
   * @param tr  The throwable to log.
   */
  public static void logErrorWithThrowable(String tag, String msg, Throwable tr) {
    instance.sink.logErrorWithThrowable(tag, msg, tr);
  }
}
