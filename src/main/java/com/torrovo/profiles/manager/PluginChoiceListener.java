/*
 * Turns a choice in a plugin list dialog into a new plugin condition or action and opens it for
 * editing in EditRuleActivity.
 */
package com.torrovo.profiles.manager;

import android.content.DialogInterface;

import com.torrovo.profiles.manager.rulesengine.Condition;
import com.torrovo.profiles.plugin.PluginAction;
import com.torrovo.profiles.plugin.PluginCondition;

final class PluginChoiceListener implements DialogInterface.OnClickListener{
    
    private final int pluginType;
    private EditRuleActivity activity;
    
    PluginChoiceListener(EditRuleActivity activity, int pluginType){
        this.activity = activity;
        this.pluginType = pluginType;
    }

    public final void onClick(DialogInterface dialog, int item) {
        // Cancels the list dialog before the editor starts.
        dialog.cancel();
        
        Condition newCondition = null;
        
        // Type 2 builds a PluginCondition, and every other value builds a PluginAction.
        if(this.pluginType==2){
            // item is the clicked row and is used directly as an index into activity.plugins, so
            // the list must be shown in that array's order.
            newCondition = new PluginCondition(this.activity.plugins[item]);
        }
        else{
            newCondition = new PluginAction(this.activity.plugins[item]);
        }
        
        EditRuleActivity.startEditing(this.activity, newCondition);
    }
}
