/*
 * Edits a CronCondition's two durations in minutes, an active span and a wait span, with one
 * SeekBar each: 0 to 60 for active and 0 to 120 for wait. Both seek bars share one
 * onProgressChanged, which tells them apart by view id and rewrites the summary text.
 */
package com.torrovo.profiles.manager;

import android.os.Bundle;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torrovo.profiles.R;
import com.torrovo.profiles.manager.rulesengine.CronCondition;

public class CronConditionActivity extends BaseConditionActivity
  implements SeekBar.OnSeekBarChangeListener
{
  private CronCondition cronRule;
  private int onDuration;
  private int delayDuration;
  private TextView durationText;

  private void updateDurationText()
  {
    // The format takes the active minutes first, then the wait minutes.
    durationText.setText(String.format(getText(R.string.cron_condition_text).toString(), onDuration, delayDuration));
  }

  public final void onConfirm()
  {
    // A zero from either bar is raised to 1 before storing, so neither span is saved as zero
    // minutes; e.g. 0 and 45 are saved as 1 and 45.
    if (onDuration == 0)
      onDuration = 1;
    if (delayDuration == 0)
      delayDuration = 1;
    cronRule.setDurations(onDuration, delayDuration);
  }

  protected final void onRuleReady(Bundle savedInstanceState)
  {
    this.cronRule= ((CronCondition)this.ruleItem);
    this.durationText = ((TextView)findViewById(R.id.cron_condition_text));
    this.onDuration = this.cronRule.getActiveMinutes();
    this.delayDuration = this.cronRule.getWaitMinutes();
    updateDurationText();
    SeekBar onSeekBar = (SeekBar)findViewById(R.id.on_seekbar);
    onSeekBar.setMax(60);
    onSeekBar.setProgress(this.onDuration);
    onSeekBar.setOnSeekBarChangeListener(this);
    SeekBar delaySeekBar = (SeekBar)findViewById(R.id.delay_seekbar);
    delaySeekBar.setMax(120);
    delaySeekBar.setProgress(this.delayDuration);
    delaySeekBar.setOnSeekBarChangeListener(this);
  }

  protected final int getLayoutResId()
  {
    return R.layout.cron_condition;
  }

  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
  {
    switch (seekBar.getId())
    {
    case R.id.on_seekbar:
      onDuration = progress;
      break;
    case R.id.delay_seekbar:
      delayDuration = progress;
    }
    updateDurationText();
  }

  public void onStartTrackingTouch(SeekBar seekBar)
  {
  }

  public void onStopTrackingTouch(SeekBar seekBar)
  {
  }
}
