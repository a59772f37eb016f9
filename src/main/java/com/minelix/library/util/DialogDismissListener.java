package com.minelix.library.util;

/**
 * Told once when a dialog goes away: AbsDialogFragment calls it on the dialog's dismiss or, if
 * that never ran, on the fragment's onDestroy, whichever comes first. Callers use it to drop
 * their reference to the dialog.
 */
public interface DialogDismissListener {
    void onDismiss();
}
