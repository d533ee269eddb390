/*
 * Checks that CustomCheckboxPreference lets a long title wrap: it binds both the plain
 * CheckBoxPreference and the custom one to their own layouts and compares the title's maximum line
 * count.
 */
package com.miletia.usnavy.militarysounds;

import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {
	/**
	 * Inflates the preference's own layout, binds it the way a list would, and returns the title
	 * view's maximum line count.
	 */
	private static int titleLines(CheckBoxPreference preference) {
		View view = LayoutInflater.from(preference.getContext()).inflate(preference.getLayoutResource(), null);
		preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));
		return ((TextView) view.findViewById(android.R.id.title)).getMaxLines();
	}

	@Test
	public void aLongTitleWrapsOverSeveralLines() {
		// The preference theme overlay provides the styling that the preference layouts are
		// inflated with.
		ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
				android.support.v7.preference.R.style.PreferenceThemeOverlay);
		assertEquals(1, titleLines(new CheckBoxPreference(context)));
		assertEquals(Integer.MAX_VALUE, titleLines(new CustomCheckboxPreference(context)));
	}
}
