package app.vault;

import android.util.Log;

/**
 * Sink that forwards log messages to the platform {@link android.util.Log}
 * facility.
 */
public class AndroidLogSink implements AppLogger.LogSink {

  /* ========================= Public Methods ============================ */

  /* ==== Interface LogSink === */

  @Override
  public void logDebug(String tag, String msg) {
    // Each method maps straight onto android.util.Log: debug calls go to Log.d and error calls to
    // Log.e, with the throwable's stack trace when one is given.
    Log.d(tag, msg);
  }

  @Override
  public void logDebugWithThrowable(String tag, String msg, Throwable tr) {
    Log.d(tag, msg, tr);
  }

  @Override
  public void logError(String tag, String msg) {
    Log.e(tag, msg);
  }

  @Override
  public void logErrorWithThrowable(String tag, String msg, Throwable tr) {
    Log.e(tag, msg, tr);
  }
}
