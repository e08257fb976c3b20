/*
 * Keeps one shared loading dialog holding only a progress spinner: showLoading builds it on first
 * use and shows it, and hideLoading dismisses it and drops it.
 */
package com.alvitia.botfriendsapp;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ProgressBar;

public class CDialog {
    private static final String TAG = "CDialog";

    /**
     * Shared by both methods; null means none has been built since the last hide.
     */
    private static Dialog m_loadingDialog = null;

    /**
     * 대화상자 : 대기 그래프 표시
     */
    public static void showLoading(Context context, Boolean _cancelable) {
        try {
            if (m_loadingDialog == null) {
                m_loadingDialog = new Dialog(context, R.style.TransDialog);

                ProgressBar progressBar = new ProgressBar(context);
                ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                m_loadingDialog.addContentView(progressBar, layoutParams);
                // Set only when the dialog is built, so a later call's _cancelable is ignored
                // until hideLoading clears it.
                m_loadingDialog.setCancelable(_cancelable);
            }
            m_loadingDialog.show();
        } catch (Exception ex) {
            Log.d(TAG, ex.getMessage());
        }
    }

    /**
     * 대화상자 : 그만 표시
     */
    public static void hideLoading() {
        try {
            if (m_loadingDialog != null) {
                m_loadingDialog.dismiss();
            }
            // Cleared so the next showLoading builds a new dialog with its own context.
            m_loadingDialog = null;
        } catch (Exception ex) {
            Log.d(TAG, ex.getMessage());
        }
    }
}
