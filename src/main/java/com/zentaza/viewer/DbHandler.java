/*
 * Stores notes in the one "notes" table of "viewer.db", schema version 1. addNote copies the
 * inserted row's id into Note.id, and updateNote and deleteNote find the row by that id, so a note
 * must be added before either. getAllNotes returns one type of one publication in insertion order.
 */
package com.zentaza.viewer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Bookmarks and notes of the reader, one table.
 */
public class DbHandler extends SQLiteOpenHelper
{
	private static final String TABLE = "notes";

	public DbHandler(Context context)
	{
		super(context, "viewer.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, publicationId INTEGER, type TEXT, page INTEGER, metaName TEXT, metaValue TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
	}

	public List<Note> getAllNotes(String type, int publicationId)
	{
		List<Note> notes = new ArrayList<Note>();
		// The projection order fixes the column indices read below: 0 id, 1 page, 2 metaName, 3
		// metaValue.
		Cursor c = getReadableDatabase().query(TABLE, new String[] { "id", "page", "metaName", "metaValue" },
				"type = ? AND publicationId = ?", new String[] { type, Integer.toString(publicationId) }, null, null, "id");

		try
		{
			while (c.moveToNext())
			{
				Note note = new Note(publicationId, type, c.getInt(1), c.getString(2), c.getString(3));
				note.id = c.getLong(0);
				notes.add(note);
			}
		}
		finally
		{
			c.close();
		}

		return notes;
	}

	public void addNote(Note note)
	{
		// values holds only the meta fields, so publicationId, type and page are set once here and
		// updates never change them.
		ContentValues values = values(note);
		values.put("publicationId", note.publicationId);
		values.put("type", note.type);
		values.put("page", note.getPage());

		// insert returns -1 when the row can't be written, and that becomes the note's id.
		note.id = getWritableDatabase().insert(TABLE, null, values);
	}

	public void updateNote(Note note)
	{
		getWritableDatabase().update(TABLE, values(note), "id = ?", new String[] { Long.toString(note.id) });
	}

	public void deleteNote(Note note)
	{
		getWritableDatabase().delete(TABLE, "id = ?", new String[] { Long.toString(note.id) });
	}

	private static ContentValues values(Note note)
	{
		ContentValues values = new ContentValues();
		values.put("metaName", note.getMetaName());
		values.put("metaValue", note.getMetaValue());

		return values;
	}
}
