/*
 * Collects cells into a named CellGroup for AutoProfileService. Each newly seen cell is added, the
 * whole group is saved as a CellCondition through the rules engine, and a notification is shown.
 * notifyFinished reports the final tally.
 */
package com.torrovo.profiles.manager;

import com.torrovo.profiles.R;
import com.torrovo.profiles.manager.rulesengine.CellCondition;
import com.torrovo.profiles.manager.rulesengine.CellInfo;
import com.torrovo.profiles.manager.rulesengine.CellGroup;

final class AutoSaveHelper{

    private String name;
    private CellGroup group;
    private int savedCount;
    private AutoProfileService service;
    /**
     * Set to one hour after construction, since 3600000 ms is 60 × 60 × 1000.
     */
    long expiryTime = 0;
    
    
    public AutoSaveHelper(AutoProfileService service, String name, CellGroup group){
        this.service = service;
    	expiryTime = 0;
    	savedCount = 0;
    	
        this.name = name;
        this.group = group;
        
        expiryTime = System.currentTimeMillis() + 3600000L;
    }
    
    public final void notifyFinished(){
        // Fills the message with the name, the cells this helper added and the group's total size,
        // for example 3 saved out of 10.
        String summary = String.format(
                service.getString(R.string.finished_autosave_cells), 
                this.name, 
                this.savedCount, 
                this.group.size() );
        this.service.showNotification(summary);
    }

    protected final void saveIfMatched(CellInfo cell){
        // addIfAbsent reports whether the cell was new, so a duplicate neither counts nor triggers
        // another save.
        if( this.group.addIfAbsent(cell) ){
            this.savedCount++;
            // Saves the group's full condition list under the same name each time, not just the
            // new cell.
            this.service.rulesEngine.saveLocation(this.service, new CellCondition(this.name, this.group.getConditions()));
            this.service.showNotification(String.format(this.service.getString(R.string.saved_new_cell) , this.name));
        }
    }
    
    public final String getName(){
        return this.name;
    }
}
