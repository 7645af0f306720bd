/*
 * Periodic task that refreshes the cells list and the auto-save note, then reposts the activity's
 * refreshTask on its handler after 10000 ms (10 seconds), repeating until it is removed.
 */
package com.torrovo.profiles.manager;

final class CellsRefreshTask implements Runnable {
    private CellsLocationActivity activity;

    CellsRefreshTask( CellsLocationActivity cellsLocationActivity) {
        this.activity = cellsLocationActivity;
    }

    @Override
    public final void run() {
        this.activity.refreshList();
        this.activity.refreshAutoSaveNote();
        this.activity.handler.postDelayed(this.activity.refreshTask, 10000);
    }

}
