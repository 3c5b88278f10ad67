package com.dalletra.secretsafelite.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

/**
 * Tells the user about an error and logs it; callable from any thread.
 */
public class ErrorHandler {

    public static void showErrorActivity(Context context, String message, Throwable e) {
        Log.e("secretsafelite.Error", message, e);
        String text = (e == null || e.getMessage() == null) ? message : message + "\n" + e.getMessage();
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, text, Toast.LENGTH_LONG).show());
    }
}
