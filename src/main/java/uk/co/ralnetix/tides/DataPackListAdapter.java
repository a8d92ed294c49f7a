/*
 * Shows data packs in a list. Each row's title comes from the adapter's own items, and its price
 * and description come from two parallel lists at the same position. One row can be highlighted
 * white by SelectItem and set back to the blue background by DeselectItem.
 */
package uk.co.ralnetix.tides;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class DataPackListAdapter extends ArrayAdapter<String>
{
	private List<String> prices;
	private List<String> descs;
	LayoutInflater li;
	
	public DataPackListAdapter(Context context, List<String> objects, List<String> prices, List<String> descs) {
		super(context, R.layout.downloaditem, objects);
		this.prices = prices;
		this.descs = descs;
		li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	View selectedItem = null;
	
	/**
	 * DeselectItem recolours only the view stored here, so a row selected earlier stays white
	 * unless it is deselected before another is selected.
	 */
	public void SelectItem(View item)
	{		
		selectedItem = item;
		selectedItem.findViewById(R.id.tablebgview).setBackgroundColor(Color.WHITE);
	}
	
	public void DeselectItem()
	{
		if(selectedItem != null)
		{
			selectedItem.findViewById(R.id.tablebgview).setBackgroundResource(R.color.ATBlue);
		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		// Recycled rows are reused as they are; every text field is overwritten below, so no stale
		// values from another position show.
		if(convertView==null)
        {
            convertView = li.inflate(R.layout.downloaditem, null);
        }
		
		// Get the current item title
		String str = getItem(position);
		// Get the text boxes from the item layout
		((TextView)convertView.findViewById(R.id.downloadItemTitle)).setText(str);
		((TextView)convertView.findViewById(R.id.downloadItemPrice)).setText(prices.get(position));
		((TextView)convertView.findViewById(R.id.downloadItemDescription)).setText(descs.get(position));
		
		return convertView;
	}
}
