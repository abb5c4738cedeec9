/*
 * Feeds a drag-sortable list of offer locations with a checkbox per row, where the ids passed in
 * start checked and first, in their given order. locations holds the display order and is changed
 * by drop; selectedMap holds each location's checked state and is changed by onItemClick; getView
 * reads both for every row. getSelectedLocations combines the two into the checked ids in the
 * current display order.
 */
package com.tordevo.kookmetaanbiedingen.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;
import com.tordevo.kookmetaanbiedingen.KMA;
import com.tordevo.kookmetaanbiedingen.R;
import com.tordevo.kookmetaanbiedingen.datamodel.OfferLocation;
import com.tordevo.kookmetaanbiedingen.helper.KMAUtil;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

class NotificationAdapter extends BaseAdapter implements DragSortListView.DropListener, AdapterView.OnItemClickListener {

	private final Context context;
	private final ArrayList<OfferLocation> locations;
	private final HashMap<String, Boolean> selectedMap;
	private final List<String> locationsDefaultOrdering;

	public NotificationAdapter(Context context, ArrayList<String> selectedLocations) {
		this.context = context;
		// Works on a copy, so reordering here changes only this adapter's list.
		locations = new ArrayList<OfferLocation>(KMAUtil.getLocations());
		// Ids in the original order, used by getItemId to give each location an id that does not
		// change when rows are dragged.
		locationsDefaultOrdering = new ArrayList<String>();
		for(OfferLocation location : locations) {
			locationsDefaultOrdering.add(location.id);
		}
		// Moves each selected id to the next front slot. Example: selected [c, a] on [a, b, c]
		// gives [c, a, b]. An id with no match is skipped and takes no slot.
		int front = 0;
		for(int i = 0; i < selectedLocations.size(); i++) {
			for(int j = 0; j < locations.size(); j++) {
				if(selectedLocations.get(i).equals(locations.get(j).id)) {
					OfferLocation location = locations.remove(j);
					locations.add(front++, location);
					break;
				}
			}
		}

		selectedMap = new HashMap<String, Boolean>();

		// Set default selected
		for(OfferLocation location : KMAUtil.getLocations()) {
			boolean isSelected = false;
			for(String notification : selectedLocations) {
				if(notification.equals(location.id)) {
					isSelected = true;
				}
			}
			selectedMap.put(location.id, isSelected);
		}
	}

	@Override
	public int getCount() {
		return locations.size();
	}

	@Override
	public Object getItem(int position) {
		return locations.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The index in the default ordering, so the id follows the location rather than its row.
		// Example: location at index 2 keeps id 2 wherever it is dragged.
		return locationsDefaultOrdering.indexOf(locations.get(position).id);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		LocationHolder holder;
		OfferLocation location = (OfferLocation) getItem(position);

		// Inflates and caches child views only for new rows; recycled rows reuse the holder stored
		// in their tag.
		if(row == null) {
			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			holder = new LocationHolder();
			row = vi.inflate(R.layout.settings_store_listitem, parent, false);

			holder.imageView = (ImageView) row.findViewById(R.id.imageView);

			holder.textViewName = (TextView) row.findViewById(R.id.textViewName);

			holder.checkBox = (CheckBox) row.findViewById(R.id.checkBox);

			holder.textViewName.setTypeface(KMA.getOpenSansRegularTypeface());

			row.setTag(holder);
			row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
		} else {
			holder = (LocationHolder) convertView.getTag();
		}

		Picasso.with(context).load(location.image)
				.fit()
				.centerInside()
				.into(holder.imageView);
		holder.textViewName.setText(location.name);
		// The check state is set from selectedMap on every bind, so a recycled row cannot keep
		// another location's checkbox.
		holder.checkBox.setChecked(selectedMap.get(location.id));

		return row;
	}

	@Override
	public void drop(int from, int to) {
		// Moves one location and shifts the ones between. Example: drop(0, 2) on [a, b, c] gives
		// [b, c, a].
		OfferLocation location = locations.remove(from);
		locations.add(to, location);
		notifyDataSetChanged();
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox);
		checkBox.setChecked(!checkBox.isChecked());
		// Records the toggled state by location id, so it survives row recycling and later drags.
		selectedMap.put(((OfferLocation) getItem(position)).id, checkBox.isChecked());
	}

	public List<String> getSelectedLocations() {
		ArrayList<String> selectedLocations = new ArrayList<String>();
		// Walks the display order, so the result reflects the user's dragged ordering.
		for(OfferLocation location : locations) {
			if(selectedMap.get(location.id)) {
				selectedLocations.add(location.id);
			}
		}
		return selectedLocations;
	}

	private class LocationHolder {
		public ImageView imageView;
		public TextView textViewName;
		public CheckBox checkBox;
	}
}
