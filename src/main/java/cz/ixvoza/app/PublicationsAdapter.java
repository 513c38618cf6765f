/*
 * Binds a list of publications to grid cells. Each cell shows one of three title fields chosen by
 * TitleType and a thumbnail loaded through Picasso. Each cell also carries its publication as a
 * tag, so the click listener can open the detail screen for it. When the grid binds the final item
 * at a position not reported before, the adapter calls OnLastViewListener, which callers use to
 * page in more data.
 */
package cz.ixvoza.app;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentaza.core.Publication;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Adapter with publications for GridView.
 *
 */
public class PublicationsAdapter extends ArrayAdapter<Publication> {

	public enum TitleType {
		PUBLICATION, PERIODICAL, RELEASE_NUMBER,
	}

	public interface OnLastViewListener {
		void onLastView();
	}

	private LayoutInflater inflater;
	private TitleType titleType;
	private View.OnClickListener onClickListener;
	private View.OnLongClickListener onLongClickListener;
	private OnLastViewListener onLastViewListener;
	/**
	 * Highest final position already reported. It starts at -1, so even position 0 of a one-item
	 * list triggers a report.
	 */
	private int lastPosition;

	public PublicationsAdapter(final Context context) {
		super(context, R.layout.publications_item);

		// init members
		titleType = TitleType.PUBLICATION;
		lastPosition = -1;

		// create inflater
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// setup default click listener
		onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Publication publication = (Publication) view.getTag();
				if (publication != null) {
					Intent intent = new Intent(context, DetailActivity.class);
					intent.putExtra("publicationId", publication.id);
					context.startActivity(intent);
				}
			}
		};
	}

	public void setTitleType(TitleType type) {
		titleType = type;
	}

	public void setOnClickListener(View.OnClickListener listener) {
		onClickListener = listener;
	}

	public void setOnLongClickListener(View.OnLongClickListener listener) {
		onLongClickListener = listener;
	}

	public void setOnLastViewListener(OnLastViewListener listener) {
		onLastViewListener = listener;
	}

	public void setItems(List<Publication> publications) {
		// Turning off auto-notify avoids one change callback per clear and add. ArrayAdapter's
		// notifyDataSetChanged at the end redraws once and turns auto-notify back on.
		setNotifyOnChange(false);
		clear();
		// A null list just empties the grid.
		if (publications != null) {
			for (Publication publication : publications) {
				add(publication);
			}
		}
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// create view if not created yet
		View view = convertView;
		if (view == null) {
			view = inflater.inflate(R.layout.publications_item, parent, false);
			view.setOnClickListener(onClickListener);
			// The wrapper reads the field at long-click time, so a listener set later also reaches
			// recycled views. With no listener set it returns false, leaving the event unconsumed.
			view.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					return onLongClickListener != null && onLongClickListener.onLongClick(v);
				}
			});
		}

		// get data
		Publication publication = getItem(position);

		// set title
		TextView title = (TextView) view.findViewById(R.id.name);
		// titleType is read on every bind, so changing it affects only cells bound afterwards.
		switch (titleType) {
			case RELEASE_NUMBER:
				title.setText(publication.getReleaseNumber());
				break;
			case PERIODICAL:
				title.setText(publication.periodicalName);
				break;
			default:
				title.setText(publication.title);
				break;
		}

		// set thumbnail image
		view.findViewById(R.id.image).setTag(publication);
		view.setTag(publication);
		if (publication.imageUrl != null) {
			Picasso.with(getContext()).load(publication.imageUrl)
			.placeholder(R.drawable.label_placeholder).error(R.drawable.label_placeholder)
			.into((ImageView) view.findViewById(R.id.image));
		} else {
			// a reused view drops the image of the publication it showed before
			Picasso.with(getContext()).cancelRequest((ImageView) view.findViewById(R.id.image));
			((ImageView) view.findViewById(R.id.image)).setImageDrawable(null);
		}

		// check last position
		if (position == getCount() - 1 && position > lastPosition && onLastViewListener != null) {
			onLastViewListener.onLastView();
			lastPosition = position;
		}

		return view;
	}

}
