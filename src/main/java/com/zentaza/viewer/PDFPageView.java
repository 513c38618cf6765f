/*
 * Renders one PDF page, or two facing pages side by side, in a recyclable PageView used by the
 * page adapters. Binding clears the view and loads a PDFCore from the page's *_f.fif file,
 * retrying on a delayed post while the load fails. For a spread, the core for page + 1 is loaded
 * only after the first one, and setPosition is called once all needed cores exist. drawPage
 * renders high-resolution patches split across the two cores, and drawLowResPage composes
 * decrypted *_t.fif thumbnails; both only log a warning until the cores are loaded.
 */
package com.zentaza.viewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;

import com.zentaza.core.Publication;
import com.zentaza.core.util.EncUtil;
import com.zentaza.core.util.IOUtil;
import com.gardenex.utils.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;

public class PDFPageView extends PageView implements PDFView
{
	private PDFCore mCore;
	private PDFCore mCore2;

	private int mPos								= 0;
	private Integer mPage;
	private Boolean mIsDouble;
	private Publication publication;
	private String applicationId;
	/**
	 * Raised on each rebind. A delayed retry runs only if the counter still equals the value it
	 * captured, so retries for a page the view no longer shows stop.
	 */
	private int mBinding;
	
	public PDFPageView(Context context, String applicationId)
	{
		super(context);
		
		this.applicationId = applicationId;
	}
	
	/**
	 * This rebinds a possibly recycled view. Both cores and page sizes are cleared before blank()
	 * and the reload, so nothing from the previous page gets drawn, and retries still pending from
	 * the previous binding are dropped.
	 */
	public void setIsDoublePositionPagePli(boolean d, int position, int page, Publication publication)
	{
		mBinding++;
		mIsDouble			= d;
		mPos				= position;
		mPage				= page;
		this.publication	= publication;

		mCore				= null;
		mCore2				= null;
		mPageSize1			= new PointF(0.0f, 0.0f);
		mPageSize2			= new PointF(0.0f, 0.0f);
		
		blank(mPos);
        
		// Tries the load at once. While getCore returns null, for example because the file is not
		// there yet, it retries every 2000 ms until the view is bound again.
		setCore(null, true);
	}

	@Override
	public String getPage()
	{
		return mPage.toString();
	}

	/**
	 * With a null core and nowait true, the load runs at once. A null result comes back here with
	 * nowait false, which posts another attempt 2000 ms later. A non-null core records its page
	 * size, then either starts on the second page or positions the view; which setPosition call is
	 * made depends on whether mPageNumber is -1.
	 */
	protected void setCore(PDFCore core, boolean nowait)
	{
		mCore = core;
		
		if (mCore == null)
		{
			if (nowait)
			{
				setCore(getCore(mPage), false);				
			}
			else
			{
				final int binding = mBinding;

				postDelayed(new Runnable()
				{
					public void run()
					{
						if (binding == mBinding)
						{
							setCore(getCore(mPage), false);
						}
					}
				}, 2000);			
			}
		}
		else
		{
			Log.info(String.format("MPN: %d", mPageNumber));
			
			mPageSize1 = mCore.getPageSize();
			
			if (mIsDouble)
			{
				setCore2(null, true);
			}
			else if (mPageNumber != -1)
			{
				setPosition(mPageNumber, getFullPageSize(), true);
			}
			else
			{
				setPosition(mPos, getFullPageSize(), false);
			}
		}
	}

	/**
	 * Runs the same load-and-retry steps as setCore, for page mPage + 1. It is entered only from
	 * setCore after the first core exists, so setPosition sees both page sizes.
	 */
	protected void setCore2(PDFCore core, boolean nowait)
	{
		mCore2 = core;
		
		if (mCore2 == null)
		{
			if (nowait)
			{
				setCore2(getCore(mPage + 1), false);				
			}
			else
			{
				final int binding = mBinding;

				postDelayed(new Runnable()
				{
					public void run()
					{
						if (binding == mBinding)
						{
							setCore2(getCore(mPage + 1), false);
						}
					}
				}, 2000);			
			}
		}
		else
		{
			Log.debug(String.format("MPN: %d", mPageNumber));
			
			mPageSize2 = mCore2.getPageSize();
			
			if (mPageNumber != -1)
			{
				setPosition(mPageNumber, getFullPageSize(), true);
			}
			else
			{
				setPosition(mPos, getFullPageSize(), false);
			}
		}
	}
	
	/**
	 * The two pages placed side by side: the widths add and the taller height wins, so 600x800 and
	 * 500x900 give 1100x900. For a single page, mPageSize2 stays 0,0 after a rebind, so the result
	 * is page 1's size.
	 */
	protected PointF getFullPageSize()
	{
		PointF size = new PointF(0.0f, 0.0f);
		
		size.x = mPageSize1.x;
		size.y = mPageSize1.y;
		
		size.x += mPageSize2.x;
		size.y = Math.max(size.y, mPageSize2.y);
		
		return size;
	}
	
	protected boolean isCoreLoaded()
	{
		// A single page needs only mCore; a spread needs both cores.
		return !mIsDouble ? mCore != null : mCore != null && mCore2 != null;
	}
	
	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		
		Log.debug(String.format("W: %d H: %d w: %d h: %d", w, h, oldw, oldh));
	}
	
	@Override
	protected Bitmap drawPage(Bitmap bm, int sizeX, int sizeY, int patchX, int patchY, int patchWidth, int patchHeight)
	{
		if (!isCoreLoaded())
		{
			Log.warning("Core is not loaded");
		}
		else
		{
			Log.debug(String.format("PS1: [%f,%f] PS2: [%f,%f]", mPageSize1.x, mPageSize1.y, mPageSize2.x, mPageSize2.y));
			Log.debug(String.format("SX: %d SY: %d PX: %d PY: %d PW: %d PH: %d S: %f", sizeX, sizeY , patchX, patchY, patchWidth, patchHeight, getScale()));

			// If it is not double page
			if (!mIsDouble)
			{
				mCore.drawPage(0, bm, sizeX, sizeY, patchX, patchY, patchWidth, patchHeight);
			}
			// If it is double page
			else
			{
				final float s1 = Math.min((float)mParentSize.x / mPageSize1.x, (float)mParentSize.y / mPageSize1.y);
				final float s2 = Math.min((float)mParentSize.x / mPageSize2.x, (float)mParentSize.y / mPageSize2.y);

				// First calculation
				float xKoef = (float)sizeX / (mPageSize1.x * s1 + mPageSize2.x * s1);
				float yKoef = (float)sizeY / (mPageSize1.y * s1);
				float yKoef2 = (float)sizeY / (mPageSize2.y * s2);

				// ps1 and ps2 are the pixel sizes of the two pages within the full sizeX by sizeY
				// render. The width is split in proportion to the page widths and each height
				// comes out as sizeY. For example, two 600x800 pages at 2400x1600 give 1200x1600
				// each, so page 2 starts at x 1200.
				Point ps1 = new Point(0, 0);
				Point ps2 = new Point(0, 0);

				ps1.x = (int)(mPageSize1.x * s1 * xKoef);
				ps1.y = (int)(mPageSize1.y * s1 * yKoef);
				ps2.x = (int)(mPageSize2.x * s1 * xKoef);
				ps2.y = (int)(mPageSize2.y * s2 * yKoef2);
				
				// Calculation of the aspect ratio of facing pages
				if (ps2.x > sizeX - ps1.x)
				{
					// When page 2 would overflow the width left after page 1, both of its sides
					// are divided by its width-to-height ratio dl.
					final float dl = (float)ps2.x / (float)ps2.y;
					
					Log.debug(String.format("P2: [%d,%d,%f]", ps2.x, ps2.y, dl));
					
					ps2.x = (int)((float)ps2.x / dl);
					ps2.y = (int)((float)ps2.y / dl);
				}
				
				Log.debug(String.format("PS1: [%d,%d,%f] PS2: [%d,%d,%f]", ps1.x, ps1.y, s1, ps2.x, ps2.y, s2));
				
				// Page buffering
				Bitmap b1 = null;
				Bitmap b2 = null;
				
				// The patch is a window onto the full render. If the patch starts inside page 1,
				// its left part is drawn from mCore, with the width cut at page 1's right edge.
				if (patchX < ps1.x && patchY < ps1.y)
				{
					int pw = patchWidth;
					int ph = patchHeight;
					int px = patchX;
					int py = patchY;
					
					if ((pw + px) > ps1.x)
					{
						pw = ps1.x - px;
					}
					if (ph > ps1.y)
					{
						ph = ps1.y;
					}

					Log.debug(String.format("B1 SX: %d SY: %d PX: %d PY: %d PW: %d PH: %d", ps1.x, ps1.y, px, py, pw, ph));
					b1 = Bitmap.createBitmap(pw, patchHeight, Bitmap.Config.ARGB_8888);
					mCore.drawPage(0, b1, ps1.x, ps1.y, px, py, pw, ph);
				}
				
				// The part right of page 1 is drawn from mCore2, with x shifted into page 2's
				// coordinates and the width reduced by b1's width. With ps1.x 1200, patchX 1000
				// and width 500 give a 200-wide b1 and a 300-wide b2 from page 2's x 0; patchX
				// 1500 gives only b2, starting at page 2's x 300.
				if (patchWidth + patchX > ps1.x)
				{
					int pw = patchWidth;
					int ph = patchHeight;
					int px = patchX;
					int py = patchY;
					
					if (px < ps1.x)
					{
						px = 0;
					}
					else
					{
						px = px - ps1.x;
					}

					if (b1 != null)
					{
						pw -= b1.getWidth();	
					}

					Log.debug(String.format("B2 SX: %d SY: %d PX: %d PY: %d PW: %d PH: %d", ps2.x, ps2.y, px, py, pw, ph));
					b2 = Bitmap.createBitmap(pw, ph, Bitmap.Config.ARGB_8888);
					mCore2.drawPage(0, b2, ps2.x, ps2.y, px, py, pw, ph);
				}

				Canvas c = new Canvas(bm);
				
				if (b1 != null)
				{
					c.drawBitmap(b1, 0, 0, null);
				}
				
				if (b2 != null)
				{
					// b2 is right-aligned in the patch, so it sits just after b1 when both exist.
					c.drawBitmap(b2, patchWidth - b2.getWidth(), 0, null);
				}
			}
		}

		return bm;
	}

	@Override
	protected Bitmap drawLowResPage(Bitmap bm)
	{
		// If core is ready
		if (!isCoreLoaded())
		{
			Log.warning("Core is not loaded");
		}
		else
		{
			Log.debug("drawLowResPage");
			
			if (!mIsDouble)
			{
				bm = loadBitmap(bm, mPage);
			}
			else
			{
				// The two thumbnails go side by side in a new bitmap as wide as both together and
				// as tall as the taller one, with b2 at the right edge; 300x400 and 300x420 give
				// 600x420. If only one loads, it fills the bitmap alone.
				int w = 0;
				int h = 0;

				Bitmap b1 = null;
				Bitmap b2 = null;
				
				b1 = loadBitmap(b1, mPage);
				b2 = loadBitmap(b2, mPage + 1);
				
				if (b1 != null)
				{
					w = b1.getWidth();
					h = b1.getHeight();
				}
				
				if (b2 != null)
				{
					w += b2.getWidth();
					h = Math.max(h, b2.getHeight());
				}
				
				// With neither thumbnail there yet there is nothing to draw.
				if (w == 0 || h == 0)
				{
					return bm;
				}
				
				bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

				Canvas c = new Canvas(bm);
				
				if (b1 != null)
				{
					c.drawBitmap(b1, 0, 0, null);
				}
				
				if (b2 != null)
				{
					c.drawBitmap(b2, bm.getWidth() - b2.getWidth(), 0, null);
				}
			}
		}
		
		return bm;
	}

	private PDFCore getCore(int page)
	{
		PDFCore core = null;
		
		try
		{
			// Opens <page>_f.fif in the publication's directory. A missing file, a failed password
			// check or any exception returns null, which the callers treat as not ready and retry.
			File path = new File(IOUtil.getPubDir(mContext, publication.id), String.format("%d_f.fif", page));

			Log.debug(path.getAbsolutePath());
				
			if (!path.exists())
			{
				core = null;
			}
			else
			{
				core = new PDFCore(path.getAbsolutePath());
	
				if (core != null && core.needsPassword())
				{
					if (!core.authenticatePassword(publication.password))
					{
						Log.warning("Wrong password");
	
						core = null;
					}
				}
			}
		}
		catch (Exception e)
		{
			Log.error(e);

			core = null;
		}
		
		return core;
	}

	/**
	 * Reads the whole *_t.fif thumbnail, decrypts it with an EncUtil built from applicationId,
	 * then decodes it. If the file is missing, reading or decrypting throws, or the bytes are no
	 * image, b comes back as it was passed in.
	 */
	private Bitmap loadBitmap(Bitmap b, int page)
	{
		File fi = new File(IOUtil.getPubDir(mContext, publication.id), String.format("%d_t.fif", page));

		Log.debug(fi.getAbsolutePath());
			
		if (fi.exists())
		{
			EncUtil encu = new EncUtil(applicationId);
			
			FileInputStream fis = null;
			ByteArrayOutputStream bos = null;

			try
			{
				fis = new FileInputStream(fi);
				bos = new ByteArrayOutputStream();
				
				IOUtil.CopyStream(fis, bos);
				
				byte[] dec = encu.bdec(bos.toByteArray());
				
				Bitmap d = BitmapFactory.decodeByteArray(dec, 0, dec.length);
				
				if (d != null)
				{
					b = d;
					
					Log.debug(String.format("bW: %d bH: %d", b.getWidth(), b.getHeight()));
				}
			}
			catch (Exception e)
			{
				Log.error(e);
			}
			finally
			{
				IOUtil.closeStream(bos);
				IOUtil.closeStream(fis);
			}
		}
		
		return b;
	}

	@Override
	protected TextWord[][] getText()
	{
		// Text comes only from the first page's core, and mCore must already be loaded.
		return mCore.textLines();
	}

	/**
	 * Empty override, so setScale calls on this view do nothing and the inherited version does not
	 * run.
	 */
	@Override
	public void setScale(float f)
	{
	}
}
