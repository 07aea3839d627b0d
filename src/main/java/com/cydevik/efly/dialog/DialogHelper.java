package com.cydevik.efly.dialog;

import android.app.Dialog;

/**
 * Shows and dismisses the dialog a screen provides, each only when that changes something.
 */
public abstract class DialogHelper<T extends Dialog> {

    public abstract T provideDialog();

    public void showDialog() {
        T dialog = provideDialog();
        if (dialog != null && !dialog.isShowing()) {
            dialog.show();
        }
    }

    public void dismissDialog() {
        T dialog = provideDialog();
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
