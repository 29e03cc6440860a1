package com.app.fivetrashmetalband;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Extension of the grid layout manager that dynamically adapts the number of columns to the width of the recycler.
 *
 */
public class ColumnGridLayoutManager extends GridLayoutManager
{
	/**
	 * Requested span count, the minimum that computeSpanCount starts from.
	 */
	protected int columns;
	
	// Weak reference to the attached recycler.
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<RecyclerView>(null);
    
    public ColumnGridLayoutManager(Context context, int columns)
    {
        super(context, columns);
    }
    
    /**
     * Calculate the number of columns to display.
     * Will attempt to determine columns dynamically according to similar width.
     * @param columns Desired columns.
     * @return Adjusted number of columns.
     */
    protected final int computeSpanCount(int columns)
    {
    	// The requested count is the minimum; the search below tries from columns up to columns +
    	// 8.
    	int spanCount = columns,
    	    minColumns = spanCount,
    	    layoutWidth,
    	    cellWidth,
    	    cellWidthDif,
    	    spans,
    	    extraColumns,
    	    previousCellWidthDif = Integer.MAX_VALUE,
    	    cellDifMin = Integer.MAX_VALUE;
    	
    	RecyclerView recycler = recyclerRef.get();
    	// Without an attached recycler, the requested count is returned unchanged.
    	if (recycler == null) return spanCount;

    	// recycler.getWidth() returns 0 when it wasn't measured yet.
    	if (recycler.getWidth() == 0)
    	{
        	// Set the span count when layout measuring completes.
        	recycler.getViewTreeObserver().addOnGlobalLayoutListener(this.new RecyclerLayoutListener(recycler));
    		// The listener recomputes once the recycler has been measured.
    		return spanCount;
    	}
    	
    	Context context = recycler.getContext();
    	
    	if (LayoutUtils.useAdaptiveColumns(context))
    	{
        	layoutWidth = recycler.getWidth();
        	// Optimal column width to look for.
        	cellWidth = LayoutUtils.getReferenceWidth(context) / minColumns;
	        
	        // Try to match the column width to the view as close as posible.
	        for (extraColumns = 0; extraColumns < 9; extraColumns++)
	        {
	        	// spans never drops below minColumns, so the result is never fewer columns than
	        	// requested.
	        	spans = minColumns + extraColumns;
	        	cellWidthDif = Math.abs(layoutWidth / spans - cellWidth);
	        	
	        	if (cellWidthDif < cellDifMin)
	        	{
	        		cellDifMin = cellWidthDif;
	        		spanCount = spans;
	        	}
	        	// The difference grows again, so the best match was already found.
	        	else if (cellWidthDif > previousCellWidthDif)
	        	{
	        		break;
	        	}
	        	
	        	// Kept for the next step to compare against.
	        	previousCellWidthDif = cellWidthDif;
	        }
    	}
    	
    	return spanCount;
    }
    
    /**
     * One-shot listener bound to a single recycler.
     */
    protected final class RecyclerLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
    {
    	private RecyclerView recyclerView;
    	
    	public RecyclerLayoutListener(RecyclerView recyclerView)
    	{
    		this.recyclerView = recyclerView;
    	}
    	
    	@SuppressWarnings("deprecation")
		@Override
		public final void onGlobalLayout()
		{
    		// Removes itself first so it runs only once per registration, then applies the count
    		// based on the measured width.
    		// Before API 16 only the deprecated removal method exists.
    		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
    		{
    			// Deprecated call for API levels below 16.
    			recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
    		}
    		else
    		{
    			recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    		}
    		
    		ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(columns));
		}
    }
    
    @Override
    public void onAttachedToWindow(RecyclerView view)
    {
        super.onAttachedToWindow(view);
        
        recyclerRef = new WeakReference<RecyclerView>(view);
        // If the recycler is not measured yet, this applies the requested count and registers the
        // listener.
        super.setSpanCount(computeSpanCount(columns));
    }
    
    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler)
    {
    	super.onDetachedFromWindow(view, recycler);
    	
    	// Cleared so a detached recycler is no longer referenced.
    	recyclerRef = new WeakReference<RecyclerView>(null);
    }
    
    @Override
    public void setSpanCount(int spanCount)
    {
        super.setSpanCount(spanCount);
        
        // columns is the input to the next computeSpanCount call, so a count set from outside
        // becomes the new minimum. Computed counts go to super directly and leave it alone.
        columns = spanCount;
    }
}
