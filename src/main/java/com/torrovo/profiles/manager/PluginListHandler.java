/*
 * When message 0 arrives, tells ListPluginsActivity's adapter that its data changed. This lets
 * other code request a list refresh that runs on this handler's thread.
 */
package com.torrovo.profiles.manager;

import android.os.Handler;
import android.os.Message;

final class PluginListHandler extends Handler{
    private ListPluginsActivity activity;
    
    PluginListHandler(ListPluginsActivity activity){
        this.activity = activity;
    }
    
    public final void handleMessage(Message msg) {
        switch(msg.what)
        {
        case 0:
            activity.adapter.notifyDataSetChanged();
            break;
        }
    }
}
