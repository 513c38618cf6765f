/*
 * Lets Picasso load images from encrypted local files: the URI path is read and decrypted through
 * ImageUtil.loadBitmapData with the stored application ID, then decoded to a bitmap, while a
 * missing or unreadable file gives a null response.
 */
package com.zentaza.core.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.squareup.picasso.Downloader;

import java.io.IOException;

public class SecureBitmapDownloader implements Downloader {

	private String applicationId;

	public SecureBitmapDownloader(String applicationId) {
		this.applicationId = applicationId;
	}

	@Override
    public Response load(Uri uri, boolean localCacheOnly) throws IOException {
		byte[] data = ImageUtil.loadBitmapData(uri.getPath(), applicationId);
		if (data != null)
		{
			Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			return new Response(bitmap, false);
		}
		else
		{
			return null;
		}
    }
}
