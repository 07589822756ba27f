/*
 * Dismisses the shared People loading dialog, printing any exception, such as a null dialog,
 * instead of throwing it.
 */
package com.ixnovio.platform.api.people;

class DismissLoadingRunnable implements Runnable {

    DismissLoadingRunnable() {
    }

    @Override
    public void run() {
        try {
            People.loadingDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
