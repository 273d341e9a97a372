/*
 * Sets the grid's column count from the RecyclerView's measured width so that each column comes
 * close to an ideal width, starting the search at the count given at construction. Attaching
 * stores a weak reference to the view and recalculates, and detaching clears it. If the view has
 * no width yet, a one-shot global layout listener reruns the calculation after layout.
 */
package com.syravik.exbattalionsong.exbattalion;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Adaptive column width GridLayoutManager.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
	
	/**
	 * Mirror of the last applied count, kept in step by setSpanCount.
	 */
	protected int spanCount;
	
	/**
	 * Starting point and lower bound of every search.
	 */
	private final int initialSpanCount;
	
	/**
	 * Weak, so the manager does not keep the view from being collected.
	 */
	protected WeakReference<RecyclerView> viewRef =
		new WeakReference<RecyclerView>(null);
	
	
	public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
		initialSpanCount = spanCount;
	}
	
	
	/**
	 * Attempt to find a spanCount that gives (columns width) as close
	 * as possible to (ideal column width).
	 * Won't allow span count lower than initial value.
	 */
	protected final int calculateSpanCount(final int spanInit) {
		final RecyclerView view = viewRef.get();
		if (view == null) {
			return spanInit;
		}
		if (view.getWidth() == 0) { // view hasn't been laid out yet
			view.getViewTreeObserver() // defer until layout
				.addOnGlobalLayoutListener(new SpanCountLayoutListener(view));
			return spanInit;
		}
		final Context context = view.getContext();
		if (DisplayUtils.canAdaptColumns(context)) {
			int width = view.getWidth();
			final int fixedColWidth = DisplayUtils.getReferenceWidth(context);
			// The reference width is split over the starting count, e.g. 600 over 2 gives an ideal
			// of 300 pixels.
			final int idealColWidth = fixedColWidth / spanInit;
			final int findSpanMaxTries = 9;
			int minDiff = Integer.MAX_VALUE;
			int prevDiff = Integer.MAX_VALUE;
			int spanRet = spanInit;
			int spanNext;
			int diff;
			// Tries up to nine counts from spanInit upward, e.g. width 1080 with an ideal of 300:
			// 2 gives diff 240, 3 gives 60, 4 gives 30, 5 gives 84, which is worse, so it returns
			// 4.
			for (int j = 0; j < findSpanMaxTries; ++j) {
				spanNext = spanInit + j;
				diff = Math.abs((width / spanNext) - idealColWidth);
				if (diff < minDiff) { // diff improvement so far
					minDiff = diff;
					spanRet = spanNext;
				} else if (diff > prevDiff) { // diff worse, stop looking
					break;
				}
				prevDiff = diff;
			}
			return spanRet;
		} else { // column width tuning not possible in this configuration
			return spanInit;
		}
	}
	
	
	@Override	
	public void onAttachedToWindow(RecyclerView view) {
		super.onAttachedToWindow(view);
		// Set before calculateSpanCount, which reads it.
		viewRef = new WeakReference<RecyclerView>(view);
		setSpanCount(calculateSpanCount(initialSpanCount));
	}
	
	@Override	
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(view, recycler);
		viewRef = new WeakReference<RecyclerView>(null);
	}
	
	
	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		this.spanCount = spanCount;
	}
	
	
	final protected class SpanCountLayoutListener
		implements ViewTreeObserver.OnGlobalLayoutListener	{
		
		private RecyclerView recyclerView;
		
		public SpanCountLayoutListener(RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}
		
		@Override
		final public void onGlobalLayout() {
			// Removes itself first so each deferral recalculates once.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
			((GridLayoutManager) recyclerView.getLayoutManager())
				.setSpanCount(calculateSpanCount(initialSpanCount));
		}
	}
}
