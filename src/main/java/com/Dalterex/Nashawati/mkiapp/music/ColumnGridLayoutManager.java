package com.Dalterex.Nashawati.mkiapp.music;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
  // the current span count
  protected int  spanCount;

  // use weak reference to keep the RecyclerView to listen for the width change
  protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

  public ColumnGridLayoutManager(final Context context, final int spanCount) {
    super(context, spanCount);
  }

  /**
   * A one-shot listener: it removes itself before recomputing, using the pre-JELLY_BEAN method
   * name on older platforms.
   */
  protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
    private RecyclerView     recyclerView;

    @Override
    public final void onGlobalLayout() {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
        this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
      } else {
        this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
      }

      ((GridLayoutManager) this.recyclerView.getLayoutManager()).setSpanCount(calculateSpanCount(spanCount));
    }

    public SpanCountUpdater(RecyclerView recyclerView) {
      this.recyclerView = recyclerView;
    }
  }

  /**
   * The span count given is the starting guess, and it is returned unchanged when there is no
   * view, the view has no width yet, or ScreenUtils.isLargeScreen is false. It must be positive,
   * since the widths are divided by it.
   */
  protected final int calculateSpanCount(int spanCount) {
    final RecyclerView recyclerView = this.recyclerViewRef.get();

    if (recyclerView == null)
      return spanCount;

    // Width 0 means the view is not laid out yet. The listener repeats the calculation after
    // layout.
    if (recyclerView.getWidth() == 0) {
      recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
      return spanCount;
    }

    final Context context = recyclerView.getContext();
    if (ScreenUtils.isLargeScreen(context)) {
      // Example: a 1200 screen with a start of 3 gives a desired 400. A 1000-wide view tries 3
      // (333, off by 67), then 4 (250, off by 150), and stops there, keeping 3.
      final int recyclerWidth = recyclerView.getWidth(),
          containerWidth = ScreenUtils.getScreenWidth(context),
          desiredWidth = containerWidth / spanCount;
      int spans = spanCount,
          spansToTry = spans + 9,
          bestDifference = Integer.MAX_VALUE,
          difference,
          previousDifference = bestDifference;

      // try up to nine span counts, keeping the one whose column width is closest to the desired width
      for (int i = spans; i < spansToTry; i++) {
        spans = i;
        difference = Math.abs((recyclerWidth / spans) - desiredWidth);

        if (difference < bestDifference) {
          bestDifference = difference;
          spanCount = spans;
        } else if (difference > previousDifference) {
          break;
        }

        previousDifference = difference;
      }
    }

    return spanCount;
  }

  @Override
  public void onAttachedToWindow(RecyclerView recyclerView) {
    super.onAttachedToWindow(recyclerView);
    this.recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
    this.setSpanCount(calculateSpanCount(this.spanCount));
  }

  @Override
  public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
    super.onDetachedFromWindow(recyclerView, recycler);
    // Cleared so later calculations return the count unchanged.
    this.recyclerViewRef = new WeakReference<RecyclerView>(null);
  }

  @Override
  public void setSpanCount(int nSpanCount) {
    super.setSpanCount(nSpanCount);
    // Kept in step so recalculation starts from the last count set.
    this.spanCount = nSpanCount;
  }
}
