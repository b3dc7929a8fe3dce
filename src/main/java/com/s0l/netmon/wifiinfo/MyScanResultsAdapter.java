/*
 * Feeds an ExpandableListView with named groups, each holding a list of strings shown as child
 * rows. Groups are stored by name in one map and by display position in another, and every
 * position lookup goes through the second map. Child rows pick a format string by child position,
 * from 0 to 4. Group rows show the group name centered.
 */
package com.s0l.netmon.wifiinfo;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.s0l.netmon.R;
import com.s0l.netmon.tools.StyledResourceHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class MyScanResultsAdapter extends BaseExpandableListAdapter {

	private final Context context;
	/**
	 * Maps a group name to its child strings; HashMap iteration order plays no part in the display
	 * order.
	 */
	private final HashMap<String, ArrayList<String>> myData;
	/**
	 * Maps a display position to a group name, with positions 0, 1, 2 assigned in the order groups
	 * were accepted.
	 */
	private final HashMap<Integer, String> lookUp;

	public MyScanResultsAdapter(Context con) {
		myData = new HashMap<String, ArrayList<String>>();
		lookUp = new HashMap<Integer, String>();
		this.context = con;
	}

	/**
	 * Adding "A" and then "B" gives them positions 0 and 1; adding "A" again returns false and
	 * changes nothing, and no refresh is sent.
	 */
	public boolean AddGroup(String groupName,
			ArrayList<String> list) {

		if (lookUp.containsValue(groupName)) {
			return false;
		}
		ArrayList<String> p = myData.put(groupName, list);
		if (p != null) {
			return false;
		} else {
			// After the put, size minus one is the new group's index, so the third accepted group
			// gets 2.
			lookUp.put(myData.size() - 1, groupName);
		}
		notifyDataSetChanged();
		return true;
	}

	@Override
	public Object getChild(int groupPos, int childPos) {
		// An unknown group position yields null, while a childPos outside the list makes
		// ArrayList.get throw IndexOutOfBoundsException.
		if (lookUp.containsKey(groupPos)) {
			String str = lookUp.get(groupPos);
			ArrayList<String> data = myData.get(str);
			return data.get(childPos);
		}
		return null;
	}

	@Override
	public long getChildId(int groupPos, int childPos) {
		// The id is just the position, so it is unique only within one group.
		return childPos;
	}

	@Override
	public int getChildrenCount(int groupPos) {
		return lookUp.containsKey(groupPos) ?
				myData.get(lookUp.get(groupPos)).size() : 0;
	}

	@Override
	public View getChildView(int groupPos, int childPos, boolean isLastChild,
			View convertView, ViewGroup parent) {

		LayoutInflater inflater = null;

		// A recycled row is reused as it is; only a null convertView inflates child_view.
		if (convertView == null) {
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.child_view, null);

		}

		TextView tView = convertView.findViewById(R.id.textChild);

		// Only positions 0 to 4 have a format, and any other position leaves the TextView's text
		// unchanged.
		switch (childPos) {
		case 0:
			tView.setText(StyledResourceHelper.GetStyledString(this.context,
					R.string.wifiSSID_format,
				getChild(groupPos, childPos).toString()));
			break;
		case 1:
			tView.setText(StyledResourceHelper.GetStyledString(this.context,
					R.string.wifiBSSID_format,
				getChild(groupPos, childPos).toString()));
			break;
		case 2:
			tView.setText(StyledResourceHelper.GetStyledString(this.context,
					R.string.wifiCap_format,
				getChild(groupPos, childPos).toString()));
			break;
		case 3:
			tView.setText(StyledResourceHelper.GetStyledString(this.context,
					R.string.wifiFreq_format,
				getChild(groupPos, childPos).toString()));
			break;
		case 4:
			tView.setText(StyledResourceHelper.GetStyledString(this.context,
					R.string.wifiRSSI_format,
				getChild(groupPos, childPos).toString()));

		}

		return convertView;
	}

	@Override
	public Object getGroup(int groupPos) {
		// Returns the group's child list, not its name.
		return lookUp.containsKey(groupPos) ? myData.get(lookUp.get(groupPos))
				: null;
	}

	@Override
	public int getGroupCount() {
		return myData.size();
	}

	@Override
	public long getGroupId(int groupPos) {
		return groupPos;
	}

	@Override
	public View getGroupView(int groupPos, boolean isExpanded,
			View convertView, ViewGroup parent) {

		ViewHolder holder = null;

		if (convertView == null) {

			holder = new ViewHolder();
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.wifi_group_view, null);
			holder.textView = convertView
					.findViewById(R.id.textGroup);
			holder.textView.setText(lookUp.get(groupPos));
			holder.textView.setGravity(Gravity.CENTER_HORIZONTAL);

		}

		// Both branches inflate a fresh wifi_group_view showing the centered group name, so the
		// returned row never depends on convertView.
		if (isExpanded) {
			holder = new ViewHolder();
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.wifi_group_view, null);
			holder.textView = convertView
					.findViewById(R.id.textGroup);
			holder.textView.setText(lookUp.get(groupPos));
			holder.textView.setGravity(Gravity.CENTER_HORIZONTAL);
		} else {
			holder = new ViewHolder();
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.wifi_group_view, null);
			holder.textView = convertView
					.findViewById(R.id.textGroup);
			holder.textView.setText(lookUp.get(groupPos));
			holder.textView.setGravity(Gravity.CENTER_HORIZONTAL);
		}

		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPos, int childPos) {
		// Child rows are not selectable, so tapping them triggers no child click.
		return false;
	}

	public class ViewHolder {

		TextView textView;
	}

}
