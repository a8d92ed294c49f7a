/*
 * Shows the port list, where each row has the port's friendly name, a star that toggles favourite
 * status, and a delete icon that appears only for custom ports. The adapter reads from
 * filteredPorts, and the filter rebuilds that list from allPorts, so the full list is never lost.
 * Favourite state comes from Preferences each time a row is bound and is kept in the star's tag so
 * its click handler can flip it. Deleting a custom port, or toggling a star while in favourites
 * mode, calls the fragment's loadPacksForYear to reload.
 */
package uk.co.ralnetix.tides;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.LinkedList;
import java.util.List;

public class PortListAdapter extends ArrayAdapter<PortListItem> implements Filterable
{
    Context mContext;
    /**
     * Full list passed to the constructor; filtering always searches this list, never the filtered
     * one.
     */
    List<PortListItem> allPorts;
    /**
     * Rows currently shown; starts as the same list object as allPorts and is replaced by each
     * filter result.
     */
    List<PortListItem> filteredPorts;
    PortDialogFragment fragment;
	/**
	 * When true, each star toggle also triggers a reload through the fragment.
	 */
	boolean favouritesMode;
	LayoutInflater li;
	
    public PortListAdapter(Context context, List<PortListItem> ports, PortDialogFragment frag, boolean favourites) {
        super(context, R.layout.tableentry, ports);
        mContext = context;
        allPorts = ports;
        filteredPorts = ports;
        fragment = frag;
        
        favouritesMode = favourites;
        li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
 
    public int getCount()
    {
    	return filteredPorts.size();
    }
    
    public PortListItem getItem(int position)
    {
        return filteredPorts.get(position);
    }
    
    /**
     * Ids are positions in the filtered list, so after the filter changes the same id can name a
     * different port.
     */
    public long getItemId(int position)
    {
        return position;
    }

	public Filter getFilter()
	{
		return new Filter()
		{
			@Override
			protected FilterResults performFiltering(CharSequence constraint)
			{
                FilterResults filterResults = new FilterResults();
                List<PortListItem> tempList=new LinkedList<PortListItem>();
                // keep the ports whose lower-cased friendly name contains the constraint
                if(constraint != null && allPorts != null) {
                    int length = allPorts.size();
                    int i = 0;
                    while(i < length) {
                        PortListItem item = allPorts.get(i);
                        // Only the friendly name is lower-cased, so the constraint must already be
                        // lower case to match: "dov" matches "Dover" but "Dov" does not.
                        if(item.friendlyName.toLowerCase().contains(constraint))
                        	tempList.add(item);

                        i++;
                    }
                    filterResults.values = tempList;
                    filterResults.count = tempList.size();
                }
                return filterResults;
			}

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results)
			{
				filteredPorts = (List<PortListItem>)results.values;
	            // A zero count tells attached views that the data is invalid rather than merely
	            // changed.
	            if (results.count > 0)
	                notifyDataSetChanged();
	            else
	            	notifyDataSetInvalidated();
			}
		};
	}

    public View getView(int position, View convertView, ViewGroup parent)
    {
        final PortListItem portItem = getItem(position);
        final View view;

        // A recycled row is reused as is; its text, listeners, visibility and tags are all set
        // again below, so nothing from its previous port carries over.
        if (convertView == null)
            view = li.inflate(R.layout.portitem, null);
        else
            view = convertView;
        
        TextView portText = (TextView) view.findViewById(R.id.port);
        portText.setText(portItem.friendlyName);
        
        final ImageView favImg = (ImageView) view.findViewById(R.id.favImg);
        favImg.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				// The tag holds the state set when the row was bound, so the toggle flips what the
				// star last showed without rereading preferences.
				boolean favourite = (Boolean) favImg.getTag();
				
				if (favourite)
				{
					favImg.setImageResource(R.drawable.greystar);
					// remove from list
					Preferences.RemoveFavouritePort(portItem.portName, mContext);
				}
				else
				{
					// Secondary ports are passed to make2ndPort before they are saved as
					// favourites.
					if (portItem.isSecondary)
					DataPackLibrary.Instance().make2ndPort(mContext, null, portItem.portName, false);
					favImg.setImageResource(R.drawable.orangestar);
					// add to list
					Preferences.AddFavouritePort(portItem.portName);
				}
				
				favImg.setTag(!favourite);
				
				if (favouritesMode)
					customPortsChanged();
			}
        });
        
        final ImageView deleteImg = (ImageView) view.findViewById(R.id.deleteImg);
        if (portItem.isCustom)
        	deleteImg.setVisibility(View.VISIBLE);
        else
        	deleteImg.setVisibility(View.INVISIBLE);
        // The tag carries the friendly name, which RemoveCustomPort compares with the second
        // comma-separated field of each stored custom port.
        deleteImg.setTag(portItem.friendlyName);
        deleteImg.setOnClickListener(new View.OnClickListener()
        {

			@Override
			public void onClick(View v1)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
	    		builder.setTitle("");
	    		builder.setMessage("Are you sure you wish to permanently delete this port definition?");

	    		builder.setNeutralButton("OK", new DialogInterface.OnClickListener() 
	    		{
	    			public void onClick(DialogInterface dialog, int which)  
	    			{
	    				Preferences.RemoveCustomPort((String) v1.getTag(), mContext);
	    				customPortsChanged();
	    			}
	    		});
	    		
	    		builder.setNegativeButton("Cancel", null);

	    		builder.show();
			}
        });
        // Favourite membership is checked case-insensitively against the stored names each time a
        // row is bound.
        String[] favouritePorts = Preferences.GetFavouritePorts();
        boolean favourite = false;
        for (String p : favouritePorts)
        {
			if (p.equalsIgnoreCase(portItem.portName))
			{
				favImg.setImageResource(R.drawable.orangestar);
				favourite = true;
				break;
			}
        }
		if (!favourite) 
		{
			favImg.setImageResource(R.drawable.greystar);
		}
		
		// Stores the bound state for the star's click handler to read.
		favImg.setTag(favourite);
        
        return view;
    }
    
    void customPortsChanged() {
    	fragment.loadPacksForYear();
    }
}
