/*
 * Each binding starts in setPosition or blank, which clear the bitmaps and bump a generation
 * counter. onMeasure and onLayout size the view from the page size and queue renders on one worker
 * thread shared by all page views. Each result is posted back to the main thread and dropped if
 * the view was rebound meanwhile, or, for a patch, if a newer patch was asked for. onDraw paints
 * white, then the best base bitmap stretched to the view, then the patch while its width still
 * matches, then the search boxes.
 */
package com.zentaza.viewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.gardenex.utils.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * One position of the reader. The page is fitted into the parent; the low-res thumbnail shows at
 * once, the page at fit size and, when zoomed, the visible patch at full size are rendered on a
 * worker thread. Hits of the current search are drawn over the page.
 */
public abstract class PageView extends ViewGroup
{
	/**
	 * Renders from every page view run one at a time in request order, and the daemon thread never
	 * keeps the process alive.
	 */
	private static final ExecutorService RENDERER = Executors.newSingleThreadExecutor(new ThreadFactory()
	{
		public Thread newThread(Runnable r)
		{
			Thread t = new Thread(r, "PageRenderer");
			t.setDaemon(true);
			return t;
		}
	});

	protected final Context mContext;
	protected int mPageNumber						= -1;
	protected PointF mPageSize1						= new PointF();
	protected PointF mPageSize2						= new PointF();
	protected Point mParentSize						= new Point();

	private final Handler mHandler					= new Handler(Looper.getMainLooper());
	private final Paint mPaint						= new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Paint mBoxPaint					= new Paint();
	private final Rect mDst							= new Rect();
	private final Rect mPatchArea					= new Rect();
	private final Rect mWanted						= new Rect();
	private PointF mSize;
	private Bitmap mLowRes, mEntire, mPatch;
	/**
	 * Cleared only by reset, so the fit-size render is queued at most once per binding.
	 */
	private boolean mEntireBusy;
	private int mPatchWidth, mWantedWidth;
	/**
	 * Written on the main thread and read by the worker. mGeneration changes on each rebinding and
	 * mPatchSeq on each patch request, so stale work is skipped.
	 */
	private volatile int mGeneration, mPatchSeq;

	public PageView(Context context)
	{
		super(context);

		mContext = context;
		mBoxPaint.setColor(Color.argb(80, 0, 96, 255));
		// A ViewGroup skips onDraw by default; without this the page is never painted.
		setWillNotDraw(false);
	}

	public void setInitParentSize(Point size)
	{
		mParentSize = size;
	}

	public void blank(int position)
	{
		reset(position, null);
		invalidate();
	}

	/**
	 * Shows the page of the given size (points) at this position. update asks for a new layout, as
	 * the page may be on show already.
	 */
	public void setPosition(int position, PointF size, boolean update)
	{
		// reset runs first so renders queued for the previous binding are discarded; only a size
		// with both sides positive is kept, as a copy.
		reset(position, size.x > 0 && size.y > 0 ? new PointF(size.x, size.y) : null);

		try
		{
			// Drawn on the calling thread so something shows at once; if it throws, the page stays
			// white until the fit-size render lands.
			mLowRes = drawLowResPage(null);
		}
		catch (RuntimeException e)
		{
			Log.error(e);
		}

		if (update)
		{
			requestLayout();
		}
		invalidate();
	}

	private void reset(int position, PointF size)
	{
		mGeneration++;
		mPageNumber = position;
		mSize = size;
		mLowRes = mEntire = mPatch = null;
		mEntireBusy = false;
		mWantedWidth = 0;
	}

	public float getScale()
	{
		// View width over fit width. A 600x800 page in a 320x470 parent fits at min(320/600,
		// 470/800) = 0.533, so 320 wide, and a view 640 wide gives 2.0.
		return mSize == null || getWidth() == 0 ? 1.0f : getWidth() / (mSize.x * fitScale());
	}

	private float fitScale()
	{
		return Math.min(mParentSize.x / mSize.x, mParentSize.y / mSize.y);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int w = mParentSize.x;
		int h = mParentSize.y;

		if (mSize != null)
		{
			w = (int)(mSize.x * fitScale());
			h = (int)(mSize.y * fitScale());
		}

		// The fit size is used only for an unspecified side; otherwise the spec's size wins, which
		// is how a zoomed view grows past it.
		setMeasuredDimension(MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? w : MeasureSpec.getSize(widthMeasureSpec),
				MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ? h : MeasureSpec.getSize(heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		if (mSize == null || right <= left)
		{
			return;
		}

		final int w = right - left;
		final int h = bottom - top;
		// Fit size, not the current size: the base bitmap is always rendered at fit size and
		// stretched when zoomed.
		final int fw = (int)(mSize.x * fitScale());
		final int fh = (int)(mSize.y * fitScale());

		if (mEntire == null && !mEntireBusy && fw > 0 && fh > 0)
		{
			mEntireBusy = true;
			render(true, fw, fh, new Rect(0, 0, fw, fh));
		}

		// Zoomed: the part inside the parent is rendered at the view's size.
		if (w > fw + 1 && getParent() instanceof View)
		{
			View parent = (View)getParent();
			// The parent's bounds in view coordinates: a 640-wide view at left -160 in a 320-wide
			// parent sees x 160 to 480. A new patch is asked for only when the width or this area
			// changed.
			Rect vis = new Rect(-left, -top, parent.getWidth() - left, parent.getHeight() - top);

			if (vis.intersect(0, 0, w, h) && (w != mWantedWidth || !vis.equals(mWanted)))
			{
				mWanted.set(vis);
				mWantedWidth = w;
				render(false, w, h, vis);
			}
		}
		else
		{
			// Zeroing mWantedWidth lets the next zoom ask again even for the same area.
			mPatch = null;
			mWantedWidth = 0;
		}
	}

	private void render(final boolean entire, final int sizeX, final int sizeY, final Rect area)
	{
		final int gen = mGeneration;
		// The fit-size render uses 0 and is never superseded; each patch takes the next number.
		final int seq = entire ? 0 : ++mPatchSeq;

		RENDERER.execute(new Runnable()
		{
			public void run()
			{
				if (gen != mGeneration || (!entire && seq != mPatchSeq))
				{
					return;
				}

				Bitmap bm = null;

				try
				{
					bm = drawPage(Bitmap.createBitmap(area.width(), area.height(), Bitmap.Config.ARGB_8888), sizeX, sizeY, area.left, area.top, area.width(), area.height());
				}
				catch (RuntimeException e)
				{
					// A failure still posts null, which clears that slot and repaints.
					Log.error(e);
				}

				final Bitmap result = bm;

				mHandler.post(new Runnable()
				{
					public void run()
					{
						if (gen != mGeneration)
						{
							return;
						}

						if (entire)
						{
							mEntire = result;
						}
						else if (seq == mPatchSeq)
						{
							mPatch = result;
							mPatchArea.set(area);
							mPatchWidth = sizeX;
						}
						invalidate();
					}
				});
			}
		});
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		final int w = getWidth();
		final int h = getHeight();

		canvas.drawColor(Color.WHITE);

		Bitmap base = mEntire != null ? mEntire : mLowRes;

		if (base != null)
		{
			mDst.set(0, 0, w, h);
			canvas.drawBitmap(base, null, mDst, mPaint);
		}

		// A patch from another zoom would be misplaced, so it is drawn only at its own width,
		// unscaled at its area's corner.
		if (mPatch != null && mPatchWidth == w)
		{
			canvas.drawBitmap(mPatch, mPatchArea.left, mPatchArea.top, null);
		}

		SearchTaskResult r = SearchTaskResult.get();

		if (r != null && mSize != null && getParent() instanceof PDFReaderView)
		{
			// The right page of a spread is the next single position, placed after the left page.
			final int single = ((PDFReaderView)getParent()).getPositionToSingle(mPageNumber);
			// Hits are numbered in single-page positions: dx is 0 for a hit on the left or only
			// page, the left page's width for one on the right page of a spread, otherwise -1 and
			// nothing is drawn.
			final float dx = r.pageNumber == single ? 0 : mPageSize2.x > 0 && r.pageNumber == single + 1 ? mPageSize1.x : -1;

			if (dx >= 0)
			{
				// Page points to view pixels: 600 points over 320 pixels gives 0.533, so a
				// right-page box at 100 after a 300-point left page starts at x 213.
				final float sx = w / mSize.x;
				final float sy = h / mSize.y;

				for (RectF b : r.searchBoxes)
				{
					canvas.drawRect((b.left + dx) * sx, b.top * sy, (b.right + dx) * sx, b.bottom * sy, mBoxPaint);
				}
			}
		}
	}

	/**
	 * Runs on the render thread. The bitmap holds only the patch; sizeX and sizeY are the full
	 * render size, and the patch fields place the bitmap within it.
	 */
	protected abstract Bitmap drawPage(Bitmap bm, int sizeX, int sizeY, int patchX, int patchY, int patchWidth, int patchHeight);

	protected abstract Bitmap drawLowResPage(Bitmap bm);

	protected abstract TextWord[][] getText();
}
