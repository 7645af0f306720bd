/*
 * BaseRuleItemActivity calls onRuleLoaded with ruleItem set. That method finds the widgets, fills
 * them from the action and keeps the sound as a string. The pickers answer in onActivityResult,
 * with request 2 for the sound and 1 for a contact, and a contact's number arrives later from
 * ContactLoadTask through setSmsReceiver. Nothing is written to the action until onConfirm, which
 * copies every widget back. Buttons other than the two pickers fall through to the base class's
 * onClick.
 */
package com.torrovo.profiles.manager;

import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.torrovo.profiles.R;
import com.torrovo.profiles.manager.rulesengine.NotifyRuleAction;

/**
 * Edits a NotifyRuleAction: LED and its colour, sound, vibration, repeat interval, status bar
 * note, the texts sent when the rule turns on and off, and the SMS recipient.
 */
public class NotifyActionActivity extends BaseRuleItemActivity implements View.OnClickListener {
    /** Recipient modes in the order of R.array.notify_sms_modes; the last one is a typed number. */
    private static final String[] SMS_SOURCES = { "...", "calling number", "missed number" };

    ContactAccessor contactAccessor = ContactAccessor.getInstance();
    private NotifyRuleAction action;
    private CheckBox led, sound, vibrate, notifyBar;
    private Spinner ledColor, repeat, smsMode;
    private EditText textOn, textOff, smsTo;
    private View soundPick, pickContact;
    /**
     * Interval values in the same order as the repeat spinner's entries, so spinner position i
     * stands for repeatValues[i].
     */
    private int[] repeatValues;
    private String soundUri;

    @Override
    protected final int getLayoutResId() {
        return R.layout.notify_action;
    }

    /**
     * Fills a spinner from a string-array resource. The stored value is therefore always a
     * position in that array.
     */
    private Spinner spinner(int id, int entries) {
        Spinner s = (Spinner) findViewById(id);
        ArrayAdapter adapter = ArrayAdapter.createFromResource(this, entries, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        s.setAdapter(adapter);
        return s;
    }

    @Override
    protected final void onRuleLoaded() {
        action = (NotifyRuleAction) ruleItem;
        // When ruleItem is not a set action, the method returns at once and every widget field
        // stays null.
        if (action == null)
            return;
        led = (CheckBox) findViewById(R.id.notify_led);
        sound = (CheckBox) findViewById(R.id.notify_sound);
        vibrate = (CheckBox) findViewById(R.id.notify_vibrate);
        notifyBar = (CheckBox) findViewById(R.id.notify_bar);
        ledColor = spinner(R.id.notify_led_color, R.array.notify_led_colors);
        repeat = spinner(R.id.notify_repeat, R.array.notify_repeat_entries);
        smsMode = spinner(R.id.notify_sms_mode, R.array.notify_sms_modes);
        textOn = (EditText) findViewById(R.id.notify_text_on);
        textOff = (EditText) findViewById(R.id.notify_text_off);
        smsTo = (EditText) findViewById(R.id.notify_sms_to);
        soundPick = findViewById(R.id.notify_sound_pick);
        pickContact = findViewById(R.id.notify_pick_contact);
        soundPick.setOnClickListener(this);
        pickContact.setOnClickListener(this);
        repeatValues = getResources().getIntArray(R.array.notify_repeat_values);

        led.setChecked(action.isLedEnabled());
        // The LED colour is stored as a spinner position, so the order of notify_led_colors is
        // what the stored numbers refer to.
        ledColor.setSelection(action.getLedColor());
        sound.setChecked(action.isSoundEnabled());
        Uri uri = action.getSoundUri();
        soundUri = uri == null ? null : uri.toString();
        vibrate.setChecked(action.isVibrate());
        // If no value matches the stored interval, the spinner keeps its first entry. If several
        // match, the last one wins.
        for (int i = 0; i < repeatValues.length; i++)
            if (repeatValues[i] == action.getRepeatInterval())
                repeat.setSelection(i);
        notifyBar.setChecked(action.isNotifyBar());
        textOn.setText(action.getTextOn());
        textOff.setText(action.getTextOff());
        String source = action.getTextSource();
        // Starts past the last named mode, which is the typed-number row. For example, a stored
        // "calling number" selects position 1, and a stored phone number selects position 3 and is
        // also put into the number field.
        int mode = SMS_SOURCES.length;
        for (int i = 0; i < SMS_SOURCES.length; i++)
            if (SMS_SOURCES[i].equals(source))
                mode = i;
        smsMode.setSelection(mode);
        if (mode == SMS_SOURCES.length)
            smsTo.setText(source);
    }

    /** OK saves; the sound and contact buttons open their pickers. */
    @Override
    public void onClick(View view) {
        if (view == soundPick) {
            Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
            // Opens the picker with the current sound preselected.
            if (soundUri != null)
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(soundUri));
            startActivityForResult(intent, 2);
        } else if (view == pickContact) {
            startActivityForResult(contactAccessor.getPickIntent(), 1);
        } else {
            super.onClick(view);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker, or one that returns no data, leaves every widget as it was.
        if (resultCode != RESULT_OK || data == null)
            return;
        if (requestCode == 1 && data.getData() != null) {
            // The contact is read off the UI thread, and its number comes back through
            // setSmsReceiver.
            new ContactLoadTask(this).execute(data.getData());
        } else if (requestCode == 2) {
            Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            // The ringtone picker returns a null URI when silence is chosen, which clears the
            // sound and unchecks its box.
            soundUri = uri == null ? null : uri.toString();
            sound.setChecked(uri != null);
        }
    }

    /** Called by ContactLoadTask with the picked contact's number. */
    void setSmsReceiver(String number) {
        smsTo.setText(number);
        // Switches to the typed-number mode, so onConfirm saves the number that was just filled
        // in.
        smsMode.setSelection(SMS_SOURCES.length);
    }

    @Override
    public final void onConfirm() {
        action.setLedEnabled(led.isChecked());
        action.setLedColor(ledColor.getSelectedItemPosition());
        action.setSoundEnabled(sound.isChecked());
        action.setSoundUri(soundUri);
        action.setVibrate(vibrate.isChecked());
        // The spinner's position selects the matching value from the parallel array, which is then
        // widened to a Long.
        action.setRepeatInterval(Long.valueOf(repeatValues[repeat.getSelectedItemPosition()]));
        action.setNotifyBar(notifyBar.isChecked());
        action.setTextOn(textOn.getText().toString());
        action.setTextOff(textOff.getText().toString());
        int mode = smsMode.getSelectedItemPosition();
        // Trimmed so that a field holding only spaces counts as empty. In typed mode, "555" is
        // saved as it is, and an empty field saves the first named mode instead.
        String number = smsTo.getText().toString().trim();
        if (mode < SMS_SOURCES.length)
            action.setTextSource(SMS_SOURCES[mode]);
        else
            action.setTextSource(number.length() == 0 ? SMS_SOURCES[0] : number);
    }
}
