/*
 * mCurrent is a position in whichever adapter setPageAdapter chose, single pages or spreads, and
 * the two convert through printed page numbers. Touches go through the GestureDetector: onScroll
 * adds to the swipe offset or, when zoomed, to the pan; onFling records a direction; on ACTION_UP,
 * onTouchEvent decides whether moveTo steps one position. onLayout keeps only the current view and
 * its two neighbours, recycling the rest through mViewCache into getView. setPageAdapter must run
 * before paging.
 */
package com.zentaza.viewer;

import android.content.Context;
import android.content.res.Configuration;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.zentaza.core.Publication;

import java.util.LinkedList;

/**
 * Pages through the positions of a page adapter: the current page is centred and its neighbours
 * wait left and right of it. A swipe or fling moves to the neighbour; when zoomed a drag pans the
 * page.
 */
public class PDFReaderView extends AdapterView<Adapter> implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener
{
	private static final int GAP					= 20;
	private static final int FLING_VELOCITY			= 1000;

	private final Context mContext;
	private final Publication mPublication;
	private final String mApplicationId;
	private final PDFPageAdapterSingle mSingleList;
	private final GestureDetector mGestureDetector;
	private final SparseArray<View> mChildViews		= new SparseArray<View>(3);
	private final LinkedList<View> mViewCache		= new LinkedList<View>();

	private BaseAdapter mAdapter;
	private PDFPageAdapterDouble mDouble;
	private boolean mSingle							= true;
	private int mCurrent;
	private float mScale							= 1.0f;
	/**
	 * mXScroll is the unzoomed horizontal drag, mPanX and mPanY are the zoomed page's offset from
	 * centre, and mFling is the page step a fling asked for: -1, 0 or 1.
	 */
	private int mXScroll, mPanX, mPanY, mFling;

	public PDFReaderView(Context context, Publication publication, String applicationId)
	{
		super(context);

		mContext = context;
		mPublication = publication;
		mApplicationId = applicationId;
		mSingleList = new PDFPageAdapterSingle(context, publication, applicationId);
		mGestureDetector = new GestureDetector(context, this);
	}

	/**
	 * Portrait shows single pages, landscape spreads; the page on screen stays.
	 */
	public void setPageAdapter(int orientation)
	{
		// Taken from the old adapter before the swap, as a single-page position, so the new
		// adapter reopens at the same page.
		final int single = mAdapter == null ? 0 : getPositionToSingle(mCurrent);

		mSingle = orientation != Configuration.ORIENTATION_LANDSCAPE;
		mDouble = mSingle ? null : new PDFPageAdapterDouble(mContext, mPublication, mApplicationId);
		mAdapter = mSingle ? mSingleList : mDouble;
		mCurrent = toPosition(single);
		mScale = 1.0f;
		mPanX = mPanY = 0;
		clearCache();
	}

	public boolean isPageSingle()
	{
		return mSingle;
	}

	public int getDisplayedViewIndex()
	{
		return mCurrent;
	}

	public int getPositionToSingle(int i)
	{
		return mSingle ? i : mSingleList.getPositionFromPage(mDouble.getPageNumber(i));
	}

	private int toPosition(int single)
	{
		return mSingle ? single : mDouble.getPositionFromPage(mSingleList.getPageNumber(single));
	}

	public void onGalleryPageChange(int singlePosition)
	{
		moveTo(toPosition(singlePosition));
	}

	/**
	 * The printed number of the page on screen (the left one of a spread).
	 */
	public int getPage()
	{
		return mSingle ? mSingleList.getPageNumber(mCurrent) : mDouble.getPageNumber(mCurrent);
	}

	public void setPage(int page)
	{
		moveTo(mSingle ? mSingleList.getPositionFromPage(page) : mDouble.getPositionFromPage(page));
	}

	public float getScale()
	{
		return mScale;
	}

	public void setScale(float scale)
	{
		mScale = scale;
	}

	/**
	 * Hook for subclasses, called only when the position really changes.
	 */
	protected void onMoveToChild(int i)
	{
	}

	private void moveTo(int i)
	{
		// With 10 positions, moveTo(12) gives 9 and moveTo(-1) gives 0; zoom and pan reset only on
		// an actual change, while the swipe offset always resets.
		i = Math.max(0, Math.min(i, mAdapter.getCount() - 1));
		mXScroll = 0;

		if (i != mCurrent)
		{
			mCurrent = i;
			mScale = 1.0f;
			mPanX = mPanY = 0;
			onMoveToChild(i);
		}

		resetupChildren();
	}

	public void resetupChildren()
	{
		for (int i = 0; i < mChildViews.size(); i++)
		{
			mChildViews.valueAt(i).invalidate();
		}

		requestLayout();
	}

	public void clearCache()
	{
		removeAllViewsInLayout();
		mChildViews.clear();
		mViewCache.clear();
		requestLayout();
		invalidate();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);

		final int w = right - left;
		final int h = bottom - top;

		if (mAdapter == null || w == 0 || mAdapter.getCount() == 0)
		{
			return;
		}

		mCurrent = Math.max(0, Math.min(mCurrent, mAdapter.getCount() - 1));

		// Walking down keeps removeAt from shifting keys not yet visited; with mCurrent 5,
		// position 3 is recycled and 4, 5 and 6 stay.
		for (int k = mChildViews.size() - 1; k >= 0; k--)
		{
			if (Math.abs(mChildViews.keyAt(k) - mCurrent) > 1)
			{
				View v = mChildViews.valueAt(k);
				removeViewInLayout(v);
				mViewCache.add(v);
				mChildViews.removeAt(k);
			}
		}

		View cv = child(mCurrent);
		// child measures at natural size, so the scale applies to that each time: 800 x 1000 at
		// 1.5 gives 1200 x 1500.
		final int cw = (int)(cv.getMeasuredWidth() * mScale);
		final int ch = (int)(cv.getMeasuredHeight() * mScale);

		cv.measure(MeasureSpec.makeMeasureSpec(cw, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(ch, MeasureSpec.EXACTLY));
		// Pan is limited to half the overflow: cw 1200 on w 1000 allows -100 to 100, and a page
		// narrower than the screen gets 0.
		mPanX = Math.max(-Math.max(0, (cw - w) / 2), Math.min(mPanX, Math.max(0, (cw - w) / 2)));
		mPanY = Math.max(-Math.max(0, (ch - h) / 2), Math.min(mPanY, Math.max(0, (ch - h) / 2)));

		final int cl = (w - cw) / 2 + mPanX + mXScroll;
		final int ct = (h - ch) / 2 + mPanY;

		cv.layout(cl, ct, cl + cw, ct + ch);

		// Each page takes at least a screen's width; the neighbours start a gap beyond it.
		if (mCurrent > 0)
		{
			View v = child(mCurrent - 1);
			final int vw = v.getMeasuredWidth();
			// With w 1000, cw 800, cl 100 and vw 800: vl = 100 - 100 - 20 - 1000 + 100 = -920,
			// centring the neighbour in the slot -1020 to -20; neighbours are not scaled.
			final int vl = cl - Math.max(0, (w - cw) / 2) - GAP - Math.max(w, vw) + Math.max(0, (w - vw) / 2);
			final int vt = (h - v.getMeasuredHeight()) / 2;

			v.layout(vl, vt, vl + vw, vt + v.getMeasuredHeight());
		}

		if (mCurrent + 1 < mAdapter.getCount())
		{
			View v = child(mCurrent + 1);
			final int vw = v.getMeasuredWidth();
			// Same example: the slot starts at 100 + 800 + 100 + 20 = 1020, and the page at 1120.
			final int vl = cl + cw + Math.max(0, (w - cw) / 2) + GAP + Math.max(0, (w - vw) / 2);
			final int vt = (h - v.getMeasuredHeight()) / 2;

			v.layout(vl, vt, vl + vw, vt + v.getMeasuredHeight());
		}

		invalidate();
	}

	/**
	 * The view of position i, made by the adapter when missing, measured at its fitted size.
	 */
	private View child(int i)
	{
		View v = mChildViews.get(i);

		if (v == null)
		{
			// poll gives null on an empty cache, and the adapter then makes a new view;
			// addViewInLayout adds it without asking for another layout.
			v = mAdapter.getView(i, mViewCache.poll(), this);

			LayoutParams lp = v.getLayoutParams();
			addViewInLayout(v, 0, lp != null ? lp : new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT), true);
			mChildViews.put(i, v);
		}

		v.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

		return v;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		final int action = event.getActionMasked();

		if (action == MotionEvent.ACTION_DOWN)
		{
			mXScroll = 0;
			mFling = 0;
		}

		mGestureDetector.onTouchEvent(event);

		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
		{
			// A fling wins; otherwise, when unzoomed, a drag over a quarter of the width turns the
			// page: on a view 1080 wide, dragging left 300 gives mXScroll -300 and the next page.
			int dir = mFling;

			if (dir == 0 && mScale <= 1 && Math.abs(mXScroll) > getWidth() / 4)
			{
				dir = mXScroll < 0 ? 1 : -1;
			}

			mXScroll = 0;
			mFling = 0;

			if (dir != 0)
			{
				moveTo(mCurrent + dir);
			}
			else
			{
				// No step: with mXScroll now 0, the layout snaps the page back.
				requestLayout();
			}
		}

		return true;
	}

	public boolean onDown(MotionEvent e)
	{
		return true;
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
	{
		if (mScale > 1)
		{
			mPanX -= (int)distanceX;
			mPanY -= (int)distanceY;
		}
		else
		{
			// distanceX is the previous position minus the current one, so subtracting it makes
			// the page follow the finger.
			mXScroll -= (int)distanceX;
		}

		requestLayout();

		return true;
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	{
		if (mScale <= 1 && Math.abs(velocityX) > FLING_VELOCITY && Math.abs(velocityX) > Math.abs(velocityY))
		{
			// Only a mostly horizontal, unzoomed fling counts; a leftward one (negative velocity)
			// goes to the next position.
			mFling = velocityX < 0 ? 1 : -1;
		}

		return true;
	}

	public boolean onSingleTapUp(MotionEvent e)
	{
		return false;
	}

	public void onShowPress(MotionEvent e)
	{
	}

	public void onLongPress(MotionEvent e)
	{
	}

	public boolean onSingleTapConfirmed(MotionEvent e)
	{
		return false;
	}

	public boolean onDoubleTap(MotionEvent e)
	{
		return false;
	}

	public boolean onDoubleTapEvent(MotionEvent e)
	{
		return false;
	}

	@Override
	public Adapter getAdapter()
	{
		return mAdapter;
	}

	@Override
	public void setAdapter(Adapter adapter)
	{
		throw new UnsupportedOperationException("setPageAdapter(int) sets the adapter");
	}

	@Override
	public View getSelectedView()
	{
		return mChildViews.get(mCurrent);
	}

	@Override
	public void setSelection(int position)
	{
		moveTo(position);
	}
}
