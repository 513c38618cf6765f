/*
 * Reads the file's bytes once and loads them with PDFBox; when the PDF needs a password, doc stays
 * null until authenticatePassword reloads the same bytes with it. The other methods expect a
 * loaded document, so for such files authentication must come first. Every method after the
 * constructor is synchronized, so rendering, sizing and text extraction take turns on the one
 * document and renderer.
 */
package com.zentaza.viewer;

import android.graphics.Bitmap;
import android.graphics.PointF;

import com.gardenex.utils.Log;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * One page file (a one-page PDF) opened with PDFBox. The file is read into memory, so no file
 * stays open.
 */
public class PDFCore
{
	/**
	 * Kept so authenticatePassword can reload without reading the file again.
	 */
	private final byte[] data;
	private PDDocument doc;
	private PDFRenderer renderer;

	public PDFCore(String path) throws IOException
	{
		this(new File(path));
	}

	public PDFCore(File file) throws IOException
	{
		data = Files.readAllBytes(file.toPath());

		try
		{
			open(PDDocument.load(data));
		}
		catch (InvalidPasswordException e)
		{
			doc = null;
		}
	}

	private void open(PDDocument d)
	{
		doc = d;
		renderer = new PDFRenderer(d);
	}

	public synchronized boolean needsPassword()
	{
		return doc == null;
	}

	public synchronized boolean authenticatePassword(String password)
	{
		try
		{
			// A null password is tried as empty; any IOException, a wrong password included, keeps
			// the previous state.
			open(PDDocument.load(data, password == null ? "" : password));

			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}

	public synchronized PointF getPageSize()
	{
		PDRectangle box = doc.getPage(0).getCropBox();

		return new PointF(box.getWidth(), box.getHeight());
	}

	/**
	 * Renders the page scaled to sizeX x sizeY and copies the part at (patchX, patchY) into bm.
	 * Only that part is rasterized.
	 */
	public synchronized void drawPage(int page, Bitmap bm, int sizeX, int sizeY, int patchX, int patchY, int patchW, int patchH)
	{
		// The patch is clipped to the bitmap; an empty result draws nothing.
		final int w = Math.min(patchW, bm.getWidth());
		final int h = Math.min(patchH, bm.getHeight());

		if (w <= 0 || h <= 0)
		{
			return;
		}

		PDRectangle box = doc.getPage(page).getCropBox();
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();

		try
		{
			g.setBackground(Color.WHITE);
			g.clearRect(0, 0, w, h);
			// Shifting by the patch origin puts that part of the scaled page at the image's
			// corner: with patchX 500, page content at scaled x 500 lands at x 0.
			g.translate(-patchX, -patchY);
			// Scale per axis: a crop box 600 points wide with sizeX 1200 renders at 2.0.
			renderer.renderPageToGraphics(page, g, sizeX / box.getWidth(), sizeY / box.getHeight());
		}
		catch (IOException e)
		{
			Log.error(e);
		}
		finally
		{
			g.dispose();
		}

		bm.setPixels(img.getRGB(0, 0, w, h, null, 0, w), 0, w, 0, 0, w, h);
	}

	/**
	 * The page's words by lines, with boxes in page space (points, origin top-left).
	 */
	public synchronized TextWord[][] textLines()
	{
		final List<TextWord[]> lines = new ArrayList<TextWord[]>();
		final List<TextWord> line = new ArrayList<TextWord>();

		try
		{
			PDFTextStripper stripper = new PDFTextStripper()
			{
				@Override
				protected void writeString(String text, List<TextPosition> positions)
				{
					StringBuilder sb = new StringBuilder();
					float l = 0, t = 0, r = 0, b = 0;

					for (TextPosition p : positions)
					{
						// Blank glyphs end the current word and are not kept.
						if (p.getUnicode().trim().isEmpty())
						{
							if (sb.length() > 0)
							{
								line.add(new TextWord(sb.toString(), l, t, r, b));
								sb.setLength(0);
							}
							continue;
						}

						float pl = p.getXDirAdj();
						float pb = p.getYDirAdj();
						// A glyph at x 50, width 6, baseline 100, height 10 gets the box 50, 90,
						// 56, 100; later glyphs of the word widen it.
						float pt = pb - p.getHeightDir();
						float pr = pl + p.getWidthDirAdj();

						if (sb.length() == 0)
						{
							l = pl; t = pt; r = pr; b = pb;
						}
						else
						{
							l = Math.min(l, pl); t = Math.min(t, pt); r = Math.max(r, pr); b = Math.max(b, pb);
						}
						sb.append(p.getUnicode());
					}

					if (sb.length() > 0)
					{
						line.add(new TextWord(sb.toString(), l, t, r, b));
					}
				}

				@Override
				protected void writeLineSeparator()
				{
					endLine(lines, line);
				}
			};

			// Sorting by position orders text by where it sits on the page, not by content stream
			// order.
			stripper.setSortByPosition(true);
			stripper.getText(doc);
		}
		catch (IOException e)
		{
			Log.error(e);
		}

		// Flushes a last line that had no separator; endLine skips an empty line, and after a read
		// error the lines found so far are returned.
		endLine(lines, line);

		return lines.toArray(new TextWord[lines.size()][]);
	}

	private static void endLine(List<TextWord[]> lines, List<TextWord> line)
	{
		if (!line.isEmpty())
		{
			lines.add(line.toArray(new TextWord[line.size()]));
			line.clear();
		}
	}
}
