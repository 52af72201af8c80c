package com.TelbeVel.SecurityActivity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * This class set the content to list
 * 
 */
public class SettingListAdapter extends BaseAdapter implements ListAdapter {

	/**
	 * These are replaced by the constructor's lists, which are held by reference and not copied.
	 */
	private ArrayList<String> titles= new ArrayList<String>();
	private ArrayList<String> contents= new ArrayList<String>();
	private ArrayList<Integer> icons= new ArrayList<Integer>();
	private Context context;

	/**
	 * Create the array list content for list
	 * 
	 * @param titles contains the list titles
	 * @param contents contains the list contents
	 * @param context
	 * @param icons contains the icons resource id
	 */
	public SettingListAdapter(ArrayList<String> titles,ArrayList<String> contents, Context context,ArrayList<Integer> icons) {
		this.titles = titles;
		this.contents = contents;
		this.context = context;
		this.icons = icons;
		
	}
	
	/**
	 * Row count follows titles alone. contents and icons must be at least as long, or getView
	 * throws for the extra positions.
	 */
	public int getCount() {
		return titles.size();
	}

	public Object getItem(int position) {
		return titles.get(position);
	}

	/**
	 * The id is just the row position.
	 */
	public long getItemId(int position) {
		return position;
	}

	/**
	 * A row view is inflated only when none is passed in for reuse. All three fields are always
	 * set, so a reused row keeps nothing from its last position.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.setting_list_layout, null);
		}
		
		// take the view to set content
		TextView listTitle = convertView.findViewById(R.id.txt_list_title);
		TextView listContent = convertView.findViewById(R.id.txt_list_content);
		ImageView listIcon = convertView.findViewById(R.id.imgIcon);
			
		listTitle.setText(titles.get(position));	
		listContent.setText(contents.get(position));
		listIcon.setImageResource(icons.get(position));
			
	return convertView;
	}
	

}
