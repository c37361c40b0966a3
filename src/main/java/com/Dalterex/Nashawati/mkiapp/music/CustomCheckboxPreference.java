/*
 * A checkbox preference whose title can wrap over several lines instead of being held to one.
 */
package com.Dalterex.Nashawati.mkiapp.music;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {
  public CustomCheckboxPreference(final Context context) {
    super(context);
  }
  public CustomCheckboxPreference(final Context context, final AttributeSet attrs) {
    super(context, attrs);
  }
  public CustomCheckboxPreference(final Context context, final AttributeSet attrs, final int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }
  public CustomCheckboxPreference(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
  }

  @Override
  public final void onBindViewHolder(final PreferenceViewHolder oHolder) {
    super.onBindViewHolder(oHolder);
    TextView oTitle = (TextView)oHolder.findViewById(android.R.id.title);
    if (oTitle != null) {
      // The title view is looked up on each bind and may be absent from the layout, hence the null
      // check; clearing single-line mode lets a long title wrap.
      oTitle.setSingleLine(false);
    }
  }
}
