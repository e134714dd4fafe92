// Stand-in for the styled-dialogs library (com.avast.android.dialogs), which is not served.
package com.avast.android.dialogs.iface;

/**
 * Told which button of a SimpleDialogFragment was pressed, with the dialog's request code.
 */
public interface ISimpleDialogListener {
    void onPositiveButtonClicked(int requestCode);

    void onNegativeButtonClicked(int requestCode);

    void onNeutralButtonClicked(int requestCode);
}
