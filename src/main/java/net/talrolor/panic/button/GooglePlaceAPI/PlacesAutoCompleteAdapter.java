/*
 * Adapter for an autocomplete box whose items come from the public resultList instead of
 * ArrayAdapter's own storage; getCount and getItem both read that list. Its filter does no lookup.
 * It reports the current list and its size, and publishResults refreshes the view when the count
 * is positive and invalidates it otherwise.
 */
package net.talrolor.panic.button.GooglePlaceAPI;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;

/**
 * Suggestion list of the map search box. The screen fills resultList itself through mPlaceAPI,
 * so the filter only shows what is already there.
 */
public class PlacesAutoCompleteAdapter extends ArrayAdapter<String> implements Filterable {

    public ArrayList<String> resultList = new ArrayList<>();
    public PlaceAPI mPlaceAPI = new PlaceAPI();

    public PlacesAutoCompleteAdapter(Context context, int resource) {
        super(context, resource);
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the view shows no rows.
        return resultList == null ? 0 : resultList.size();
    }

    @Override
    public String getItem(int position) {
        return resultList.get(position);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // The field is read into a local once, so values and count come from the same list
                // even if the field is replaced meanwhile.
                ArrayList<String> list = resultList;
                if (list != null) {
                    filterResults.values = list;
                    filterResults.count = list.size();
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                if (results != null && results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
    }
}
