/*
 * Checkbox preference that, after normal binding, lets its title wrap over several lines instead
 * of being held to one. Each of the four constructors only forwards to the matching superclass
 * constructor.
 */
package com.miletia.usnavy.militarysounds;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {

    public CustomCheckboxPreference(Context context, AttributeSet attrs,
                                    int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs,
                                    int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        final TextView view = (TextView) holder.findViewById(android.R.id.title);
        // The title is looked up by the platform id; a layout without that view is left as bound.
        if (view != null) {
            view.setSingleLine(false);
        }
    }
}
