package com.app.fivetrashmetalband;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest
{
	/** Lays out a new recycler with the grid (two requested columns) on a screen of the given qualifiers. */
	private static int spanCountAfterLayout(String qualifiers, ColumnGridLayoutManager manager)
	{
		RuntimeEnvironment.setQualifiers(qualifiers);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		RecyclerView recycler = new RecyclerView(activity);
		recycler.setLayoutManager(manager);
		activity.setContentView(recycler);
		// Attached but not measured yet: the requested count stands.
		assertEquals(2, manager.getSpanCount());
		shadowOf(Looper.getMainLooper()).idle();
		recycler.setLayoutManager(null);
		return manager.getSpanCount();
	}

	@Test
	public void widerRecyclerGetsMoreColumnsNeverFewerThanRequested()
	{
		ColumnGridLayoutManager manager = new ColumnGridLayoutManager(RuntimeEnvironment.getApplication(), 2);
		// 360dp of reference width over 2 columns is 180dp a cell: 720dp holds 4 of them.
		assertEquals(4, spanCountAfterLayout("w720dp-h800dp", manager));
		// The same grid on a new, narrower recycler: 320dp is closest to 2 cells of 180dp; one
		// column would be fewer than requested.
		assertEquals(2, spanCountAfterLayout("w320dp-h800dp", manager));
	}

	@Test
	public void keepsTheRequestedCountWithAdaptiveColumnsOff()
	{
		assertEquals(2, spanCountAfterLayout("w720dp-h800dp-watch", new ColumnGridLayoutManager(RuntimeEnvironment.getApplication(), 2)));
	}
}
