/*
 * Lists strings in an adapter and narrows them with a substring filter that ignores case and
 * accents. Filtering builds a new list from the full original data. Publishing swaps that list in
 * as the shown list and refreshes the views, leaving the original untouched. Both lists start as
 * the same list passed to the constructor.
 */
package com.mirelio.application.bookshelf;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.mirelio.application.R;
import com.mirelio.application.utils.LayoutUtils;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

public class SearchableAdapter extends BaseAdapter implements Filterable {

    private Context context;
    private int layout;
    private List<String> originalData = null;
    private List<String> filteredData = null;
    private ItemFilter mFilter = new ItemFilter();

    private class ItemFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Lowercases the query and strips combining accents, so "é" matches "e"; an empty
            // query matches every item.
            String filterString = Normalizer.normalize(constraint.toString().toLowerCase(),
                    Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
            FilterResults results = new FilterResults();

            // Runs on Filter's worker thread and reads originalData directly; each item is
            // normalized the same way before the contains check, but the unmodified string goes
            // into the result.
            final List<String> list = originalData;
            int count = list.size();
            final ArrayList<String> nlist = new ArrayList<>(count);
            String filterableString;
            for (int i = 0; i < count; i++) {
                filterableString = Normalizer.normalize(list.get(i), Normalizer.Form.NFD).
                        replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
                if (filterableString.toLowerCase().contains(filterString)) {
                    nlist.add(list.get(i));
                }
            }

            results.values = nlist;
            results.count = nlist.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Called on the UI thread with the list built above, which becomes what getCount and
            // getItem read.
            filteredData = (ArrayList<String>) results.values;
            notifyDataSetChanged();
        }
    }

    public SearchableAdapter(Context context,
                             int searchLayout,
                             List<String> data) {
        filteredData = data;
        originalData = data;
        this.context = context;
        layout = searchLayout;
    }

    public int getCount() {
        // A null list counts as empty instead of throwing.
        if (filteredData == null) {
            Log.v("LOG", "Warn, null filteredData");
            return 0;
        }
        return filteredData.size();
    }

    public Object getItem(int pos) {
        return filteredData.get(pos);
    }

    public long getItemId(int pos) {
        return pos;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View newConvertView = convertView;

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh row is inflated for every position and convertView is ignored; the text is white
        // in the app typeface.
        newConvertView = inflater.inflate(layout, parent, false);

        TextView text = (TextView) newConvertView.findViewById(R.id.book_suggestion_item);
        text.setTypeface(LayoutUtils.getCookiesNewTypeface(context));
        int color = ContextCompat.getColor(context, android.R.color.white);
        text.setText((String) getItem(position));
        text.setTextColor(color);

        return newConvertView;
    }

    public Filter getFilter() {
        return mFilter;
    }

    static class ViewHolder {
        TextView text;
    }
}
