/*
 * Decides whether a dragged row in EditRuleActivity may drop on a target and, if so, makes the
 * move. Rows of the same class are swapped in the rule's conditions or actions, the matching list
 * is refreshed and the rule is saved. Returning true reports that the move was made.
 */
package com.torrovo.profiles.manager;

import android.widget.BaseAdapter;

import com.torrovo.profiles.widget.DropListener;

import java.util.List;

final class RuleReorderListener implements DropListener {
    private EditRuleActivity activity;
    
    RuleReorderListener(EditRuleActivity activity){
        this.activity = activity;
    }
    
    public final boolean canDrop(int sourcePosition, int targetPosition) {
        boolean canMove = false;
        
        // Dropping a row on itself is refused and changes nothing.
        if( sourcePosition != targetPosition ){
            BaseAdapter listAdapter = (BaseAdapter) activity.getListView().getAdapter();
            Object sourceItem = listAdapter.getItem(sourcePosition);
            Object targetItem = listAdapter.getItem(targetPosition);
            
            // Only rows of the same class swap, so a condition row cannot move into the action
            // rows.
            if(sourceItem !=null && targetItem!=null && sourceItem.getClass().equals(targetItem.getClass())){
                if(sourceItem instanceof RuleOperatorPreference){
                    // Condition rows start at list position 1, so positions 1 and 2 swap
                    // conditions 0 and 1.
                    this.activity.rule.swapConditions(sourcePosition-1, targetPosition-1);
                    this.activity.refreshConditions();
                }
                else{
                    List conditions = this.activity.rule.getConditions();
                    // Action indexes subtract two rows plus the number of conditions, or one row
                    // when there are none. With 3 conditions, positions 5 and 6 swap actions 0 and
                    // 1. With no conditions, positions 3 and 4 do.
                    int conditionsOffset = conditions != null && !conditions.isEmpty() ? conditions.size() : 1;
                    this.activity.rule.swapActions(sourcePosition-2-conditionsOffset, targetPosition-2-conditionsOffset);
                    this.activity.refreshActions();
                }
                
                // Saving right after the swap keeps the stored order equal to the order shown.
                this.activity.rulesManager.saveRule(this.activity, this.activity.rule);
                canMove = true;
            }
        }
        
        return canMove;
    }
}
