/*
 * Feeds the standard-mode expandable list in PortDialogFragment: each group is a primary port and
 * its children are that port's secondary ports, looked up in a map keyed by the group's portName.
 * Row views show the name, a favourites star kept in step with Preferences, and a delete icon for
 * custom secondary ports. Clicks call back into the owning fragment, either to select a port or to
 * reload its lists after a deletion.
 */
package uk.co.ralnetix.tides;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

public class PortExpandableListAdapter extends BaseExpandableListAdapter {

    private Context _context;
    private List<PortListItem> _listDataHeader; // header titles
    // child data in format of header title, child title
    private HashMap<String, List<PortListItem>> _listDataChild;
    PortDialogFragment fragment;

    public PortExpandableListAdapter(Context context, List<PortListItem> listDataHeader,
                                     HashMap<String, List<PortListItem>> listChildData, PortDialogFragment fragment) {
        this._context = context;
        this._listDataHeader = listDataHeader;
        this._listDataChild = listChildData;
        this.fragment = fragment;
    }

    @Override
    public PortListItem getChild(int groupPosition, int childPosition) {
    	PortListItem headerItem = _listDataHeader.get(groupPosition);
        return this._listDataChild.get(headerItem.portName)
                .get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are plain positions and hasStableIds returns false, so ids shift whenever the lists
        // are rebuilt.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {

    	PortListItem childItem = getChild(groupPosition, childPosition);

        // Recycled rows are reused, so every text, visibility, tag and listener below is reset on
        // each bind to avoid carrying over a previous item's state.
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.portitem, null);
        }

        TextView txtListChild = (TextView) convertView
                .findViewById(R.id.port);

        txtListChild.setText(childItem.friendlyName);

		ImageView deleteImage = (ImageView)convertView.findViewById(R.id.deleteImg);
		if (childItem.isCustom)
			deleteImage.setVisibility(View.VISIBLE);
		else
			deleteImage.setVisibility(View.INVISIBLE);
		// The name travels in the tag, set on each bind, so the click handler deletes the item the
		// row currently shows.
		deleteImage.setTag(childItem.friendlyName);
		deleteImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(final View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(_context);
				builder.setTitle("");
				builder.setMessage("Are you sure you wish to permanently delete this port definition?");

				builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// After removal from Preferences the fragment reloads all lists for the
						// year, which installs a new adapter.
						Preferences.RemoveCustomPort((String)v.getTag(), _context);
						customPortsChanged();
					}
				});
				
				builder.setNegativeButton("Cancel", null);
				builder.show();
			}
		});

        LoadFavStar(convertView, childItem);
        
        return convertView;
    }

    void customPortsChanged() {
    	fragment.loadPacksForYear();
    }
    
    /**
     * The star's Boolean tag holds the item's current favourite state; a click flips both image
     * and tag, and each bind recomputes the state from Preferences.
     */
    private void LoadFavStar(View view, final PortListItem childItem) {
    	// Maintain favourites star
        final ImageView favImg = (ImageView) view.findViewById(R.id.favImg); 
        favImg.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View favBtn) {
				boolean isFav = ((Boolean)favImg.getTag()).booleanValue();
				
				if (isFav) {
					// remove favourite
					favImg.setImageResource(R.drawable.greystar);
					Preferences.RemoveFavouritePort(childItem.portName, _context);
				}
				else {
					// A secondary port is built through DataPackLibrary, with no delegate and
					// false as the last argument, before it is stored as a favourite.
					if (childItem.isSecondary)
                        DataPackLibrary.Instance().make2ndPort(PortExpandableListAdapter.this._context, null, childItem.portName, false);

					favImg.setImageResource(R.drawable.orangestar);
					Preferences.AddFavouritePort(childItem.portName);
				}
				
				favImg.setTag(Boolean.valueOf(!isFav));
			}
		});

        
        String[] favourites = Preferences.GetFavouritePorts();
        boolean isFav = false;
        
        for (String favourite : favourites) {
        	// Case-insensitive match on the full portName, year included.
        	if (favourite.equalsIgnoreCase(childItem.portName)) {
        		isFav = true;
        		break;
        	}
        }
        
        if (isFav)
        	favImg.setImageResource(R.drawable.orangestar);
        else
        	favImg.setImageResource(R.drawable.greystar);        

        favImg.setTag(Boolean.valueOf(isFav));
    }

    @Override
    public int getChildrenCount(int groupPosition) {
    	PortListItem headerItem = _listDataHeader.get(groupPosition);
    	
        return this._listDataChild.get(headerItem.portName)
                .size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this._listDataHeader.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this._listDataHeader.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        final PortListItem headerItem = (PortListItem) getGroup(groupPosition);
        String headerTitle = headerItem.friendlyName;
        
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.portheader, null);
        }

        TextView lblListHeader = (TextView) convertView
                .findViewById(R.id.port);
        lblListHeader.setTypeface(null, Typeface.BOLD);
        lblListHeader.setText(headerTitle);
        // Only the header text selects the port; clicks elsewhere on the header reach the group
        // click listener, which expands or collapses.
        lblListHeader.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				fragment.didSelectItem(headerItem);				
			}
		});
        
        LoadFavStar(convertView, headerItem);
        
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Must be true for the fragment's child click listener to receive clicks.
        return true;
    }
}
