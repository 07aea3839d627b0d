package com.cydevik.efly.dialog.listener;

/**
 * A screen with a shared dialog it can show and dismiss.
 */
public interface DialogListener<T> {
    T getDialog();

    void show();

    void dismiss();
}
