package com.zentaza.core.util;

import android.content.Context;

import com.zentaza.core.Publication;
import com.gardenex.utils.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * Stream helpers and the publication folders. Each publication has a folder holding its pages and
 * its saved info ("id.dat", serialized and encrypted).
 */
public class IOUtil {

	/**
	 * Folder under the app's files folder that holds one folder per publication id.
	 */
	public static final String PUBS_DIR = "publications";

	public static String convertStreamToString(InputStream is) throws IOException {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		CopyStream(is, os);
		return os.toString("UTF-8");
	}

	/**
	 * Returns the publication's folder, made if missing, or null when it can't be made.
	 */
	public static File getPubDir(Context context, int id) {
		File dir = new File(new File(context.getFilesDir(), PUBS_DIR), Integer.toString(id));
		// Another thread may make it at the same time, so only the result counts.
		dir.mkdirs();
		if (!dir.isDirectory()) {
			Log.error("Can't create folder " + dir);
			return null;
		}
		return dir;
	}

	public static boolean saveInfo(Context context, String applicationId, Publication publication) {
		File dir = getPubDir(context, publication.id);
		if (dir == null) {
			return false;
		}
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream os = new ObjectOutputStream(bytes);
			os.writeObject(publication);
			os.close();
			return saveBytes(bytes.toByteArray(), new File(dir, "id.dat").getAbsolutePath(), applicationId);
		} catch (Exception e) {
			Log.error(e);
			return false;
		}
	}

	/**
	 * Returns the saved publication, or null when none is saved or it can't be read.
	 */
	public static Publication readInfo(Context context, String applicationId, int id) {
		File dir = getPubDir(context, id);
		if (dir == null || !new File(dir, "id.dat").exists()) {
			return null;
		}
		FileInputStream is = null;
		try {
			is = new FileInputStream(new File(dir, "id.dat"));
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			CopyStream(is, bytes);
			byte[] data = new EncUtil(applicationId).bdec(bytes.toByteArray());
			return (Publication) new ObjectInputStream(new ByteArrayInputStream(data)).readObject();
		} catch (Exception e) {
			Log.error(e);
			return null;
		} finally {
			closeStream(is);
		}
	}

	/**
	 * Writes the bytes encrypted with the application id; false on failure.
	 */
	public static boolean saveBytes(byte[] bytes, String path, String applicationId) {
		FileOutputStream os = null;
		try {
			byte[] data = new EncUtil(applicationId).benc(bytes);
			os = new FileOutputStream(path);
			os.write(data);
			return true;
		} catch (Exception e) {
			Log.error(e);
			return false;
		} finally {
			closeStream(os);
		}
	}

	public static void CopyStream(InputStream is, OutputStream os) throws IOException {
		byte[] buffer = new byte[8192];
		int len;
		while ((len = is.read(buffer)) > 0) {
			os.write(buffer, 0, len);
		}
	}

	public static void closeStream(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				Log.error(e);
			}
		}
	}

}
