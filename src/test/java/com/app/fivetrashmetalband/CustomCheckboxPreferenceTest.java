/*
 * Checks how CustomCheckboxPreference binds its row. It builds a row by hand whose title view is
 * set to a single line, binds the preference to it, and expects the title to be allowed to wrap.
 * It then binds a row that has no title view at all.
 */
package com.app.fivetrashmetalband;

import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.support.v7.preference.PreferenceViewHolder;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest
{
	@Test
	public void boundTitleMayWrapAndAViewWithoutTitleBinds()
	{
		Context context = RuntimeEnvironment.getApplication();
		CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
		preference.setTitle("A title long enough to need a second line on a narrow screen");

		FrameLayout row = new FrameLayout(context);
		TextView title = new TextView(context);
		// The bind can only reach this view through this id, so without it the wrap check below
		// would fail.
		title.setId(android.R.id.title);
		title.setSingleLine(true);
		row.addView(title);
		preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));
		assertFalse(title.isSingleLine());

		// There is no assertion here: the test passes as long as binding a row without a title
		// view does not throw.
		preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(new FrameLayout(context)));
	}
}
