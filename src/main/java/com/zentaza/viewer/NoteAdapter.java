/*
 * Feeds a list of Note objects to a list view, one row per note showing its meta name and page
 * number. An empty list is shown as a single placeholder row with the empty_note text rather than
 * as no rows at all.
 */
package com.zentaza.viewer;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zentaza.reader.R;

import java.util.ArrayList;
import java.util.List;

public class NoteAdapter extends BaseAdapter
{
	private static final String TAG					= "NoteAdapter";

    private List<Note> items				= new ArrayList<Note>();
    private LayoutInflater mInflater;
    /**
     * Set once in the constructor from the list's size, so notes added to or removed from the list
     * later do not switch placeholder mode on or off.
     */
    private boolean isEmpty					= false;

    public NoteAdapter(Context c, List<Note> itemList)
    {
        mInflater = LayoutInflater.from(c);
        items = itemList;
        isEmpty = itemList.size() == 0;
    }

    public int getCount()
    {
        // In empty mode the adapter reports one row so the placeholder appears, and getItem
        // returns null for that row.
        return isEmpty ? 1 : items.size();
    }

    public Object getItem(int position)
    {
        return isEmpty? null : items.get(position);
    }

    public long getItemId(int position)
    {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
    	ViewHolder holder;

    	if (convertView == null)
    	{
    		holder = new ViewHolder();

    		// A new row keeps its two TextViews in a ViewHolder tag, so recycled rows skip
    		// findViewById.
    		convertView = mInflater.inflate(R.layout.vw_note_list_item, parent, false);
			holder.Title = (TextView)convertView.findViewById(R.id.tvTitle);
			holder.Page = (TextView)convertView.findViewById(R.id.tvPage);

    		convertView.setTag(holder);
    	}
    	else
    	{
			holder = (ViewHolder)convertView.getTag();
    	}

    	if (isEmpty)
		{
    		holder.Title.setText(R.string.empty_note);
    		holder.Title.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.ITALIC));
    		holder.Title.setGravity(Gravity.CENTER_HORIZONTAL);
			holder.Page.setVisibility(View.GONE);
		}
		else
		{
    		Note note = items.get(position);

    		holder.Title.setText(note.getMetaName());
    		holder.Page.setText(String.valueOf(note.getPage()));
		}

        return convertView;
    }

	private class ViewHolder
	{
		TextView Title;
		TextView Page;
	}
}
