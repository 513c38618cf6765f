/*
 * Framework Gallery whose extra setOnItemClickListener overload wraps a CustomAdapterView
 * listener, so callbacks report this gallery as their parent.
 */
package com.zentaza.viewer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.SpinnerAdapter;

/**
 * The thumbnail strip: the framework's Gallery, with its item clicks handed to a
 * CustomAdapterView.OnItemClickListener.
 */
@SuppressWarnings("deprecation")
public class EcoGallery extends Gallery implements CustomAdapterView<SpinnerAdapter>
{
	public EcoGallery(Context context)
	{
		super(context);
	}

	public EcoGallery(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setOnItemClickListener(final CustomAdapterView.OnItemClickListener listener)
	{
		// A null listener clears the framework one; otherwise position and id pass through
		// unchanged.
		setOnItemClickListener(listener == null ? null : new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				listener.onItemClick(EcoGallery.this, view, position, id);
			}
		});
	}
}
