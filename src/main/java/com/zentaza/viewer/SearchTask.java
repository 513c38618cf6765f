package com.zentaza.viewer;

import android.content.Context;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;

import com.zentaza.core.Publication;
import com.zentaza.core.util.IOUtil;
import com.gardenex.utils.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Looks for a text in the page files, position by position of the single-page list, on a worker
 * thread. The first page with a match is reported on the UI thread with the boxes of all its
 * matches.
 */
public abstract class SearchTask
{
	private final Context mContext;
	private final Publication mPublication;
	private final Handler mHandler					= new Handler(Looper.getMainLooper());
	private AtomicBoolean mCancel;

	public SearchTask(Context context, Publication publication)
	{
		mContext = context;
		mPublication = publication;
	}

	protected abstract void onTextFound(SearchTaskResult result);

	/**
	 * Searches from the position after searchPage (the last hit), or from displayPage when there
	 * is no hit (-1), towards direction (+1 or -1). Positions are those of the single-page list
	 * whatever isSingle says, as the gallery counts them.
	 */
	public void go(final String text, final int direction, int displayPage, int searchPage, boolean isSingle)
	{
		stop();

		if (text == null || text.trim().length() == 0)
		{
			return;
		}

		final AtomicBoolean cancel = new AtomicBoolean();
		final PDFPageAdapterSingle list = new PDFPageAdapterSingle(mContext, mPublication, null);
		final File dir = IOUtil.getPubDir(mContext, mPublication.id);
		final int start = searchPage >= 0 ? searchPage + direction : displayPage;

		mCancel = cancel;

		new Thread(new Runnable()
		{
			public void run()
			{
				for (int i = start; i >= 0 && i < list.getCount() && !cancel.get(); i += direction)
				{
					final RectF[] boxes = searchPage(new File(dir, String.format("%d_f.fif", list.getPageNumber(i))), text.trim());

					if (boxes.length > 0)
					{
						final SearchTaskResult result = new SearchTaskResult(text, i, boxes);

						mHandler.post(new Runnable()
						{
							public void run()
							{
								if (!cancel.get())
								{
									onTextFound(result);
								}
							}
						});
						return;
					}
				}

				Log.info("Text not found: " + text);
			}
		}, "SearchTask").start();
	}

	public void stop()
	{
		if (mCancel != null)
		{
			mCancel.set(true);
		}
	}

	/**
	 * Boxes of the matches on one page. Words of a line are joined by spaces, so a text of
	 * several words matches too; each match's box spans the words it touches.
	 */
	private RectF[] searchPage(File file, String text)
	{
		List<RectF> boxes = new ArrayList<RectF>();

		try
		{
			if (file.exists())
			{
				PDFCore core = new PDFCore(file);

				if (!core.needsPassword() || core.authenticatePassword(mPublication.password))
				{
					for (TextWord[] line : core.textLines())
					{
						StringBuilder sb = new StringBuilder();
						int[] starts = new int[line.length];

						for (int k = 0; k < line.length; k++)
						{
							if (k > 0)
							{
								sb.append(' ');
							}
							starts[k] = sb.length();
							sb.append(line[k].w);
						}

						final String s = sb.toString();

						for (int at = 0; at + text.length() <= s.length(); at++)
						{
							if (s.regionMatches(true, at, text, 0, text.length()))
							{
								RectF box = null;

								for (int k = 0; k < line.length; k++)
								{
									if (starts[k] < at + text.length() && starts[k] + line[k].w.length() > at)
									{
										if (box == null)
										{
											box = new RectF(line[k]);
										}
										else
										{
											box.union(line[k]);
										}
									}
								}
								boxes.add(box);
								at += text.length() - 1;
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			Log.error(e);
		}

		return boxes.toArray(new RectF[boxes.size()]);
	}
}
