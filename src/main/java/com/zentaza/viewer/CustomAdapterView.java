package com.zentaza.viewer;

import android.view.View;
import android.widget.Adapter;

/**
 * An adapter view whose item clicks reach OnItemClickListener (EcoGallery is one).
 */
public interface CustomAdapterView<T extends Adapter>
{
	interface OnItemClickListener
	{
		void onItemClick(CustomAdapterView<?> parent, View view, int position, long id);
	}
}
