/*
 * Checks that ColumnGridLayoutManager takes its span count from the width the RecyclerView gets on
 * its first layout. A 360dp portrait screen keeps the 2 columns it was built with. A 540dp
 * landscape screen gets 3, and keeps 3 after the view is detached and attached again. layOut
 * builds an activity, attaches the view and idles the main looper so that layout runs.
 */
package com.syravik.exbattalionsong.exbattalion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
	/**
	 * Attached before layout, at width 0: the span count is set once the view is laid out.
	 */
	private ColumnGridLayoutManager layOut() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		RecyclerView view = new RecyclerView(activity);
		ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
		view.setLayoutManager(manager);
		activity.setContentView(view);
		shadowOf(Looper.getMainLooper()).idle();
		// A width of zero would mean no layout ran, and the span counts below would test nothing.
		assertTrue(view.getWidth() > 0);
		return manager;
	}
	
	@Test
	@Config(qualifiers = "w360dp-h640dp-port")
	public void portraitKeepsTheInitialSpanCount() {
		assertEquals(2, layOut().getSpanCount());
	}
	
	@Test
	@Config(qualifiers = "w540dp-h360dp-land")
	public void landscapeGetsMoreColumnsAndKeepsThemOnReattach() {
		ColumnGridLayoutManager manager = layOut();
		assertEquals(3, manager.getSpanCount());
		// viewRef holds the manager's view; removing it and setting it again as content causes a
		// second attach and layout.
		RecyclerView view = (RecyclerView) manager.viewRef.get();
		Activity activity = (Activity) view.getContext();
		((ViewGroup) view.getParent()).removeView(view);
		activity.setContentView(view);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, manager.getSpanCount());
	}
}
