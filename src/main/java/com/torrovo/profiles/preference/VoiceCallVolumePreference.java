/*
 * Volume preference for voice calls whose stored and applied state comes from
 * VoiceCallVolumeState, built with this preference's context.
 */
package com.torrovo.profiles.preference;

import android.content.Context;
import android.preference2.VolumePreference;
import android.preference2.VolumeState;
import android.util.AttributeSet;

public class VoiceCallVolumePreference extends VolumePreference {
    public VoiceCallVolumePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected final VolumeState createValueHolder() {
        return new com.torrovo.profiles.preference.items.VoiceCallVolumeState(getContext());
    }
}
