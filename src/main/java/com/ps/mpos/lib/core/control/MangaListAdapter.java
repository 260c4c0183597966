/*
 * Provides PaymentItem rows for a list, each shown as currency, amount and number in one TextView,
 * and filters them by text found in the number or amount. The list passed in becomes the
 * ArrayAdapter's backing list, and items and filtered point to it too. itemsOrg is a separate copy
 * taken at construction and is the source every filter pass reads. publishResults clears the
 * backing list and refills it from the filter result, so items always holds what is displayed.
 */
package com.ps.mpos.lib.core.control;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.ps.mpos.lib.core.R;
import com.ps.mpos.lib.core.model.PaymentItem;

import java.util.ArrayList;
import java.util.HashMap;

public class MangaListAdapter extends ArrayAdapter<PaymentItem> implements
        SectionIndexer {
    public ArrayList<PaymentItem> filtered;                // filtered items
    /**
     * Copied item by item in the constructor, so clear and add on the adapter never shrink the set
     * the filter searches.
     */
    public ArrayList<PaymentItem> itemsOrg = new ArrayList<PaymentItem>(200);
    public ArrayList<PaymentItem> items;
    private Context context;
    private HashMap<String, Integer> alphaIndexer;
    private String[] sections = new String[0];
    private Filter filter;

    public MangaListAdapter(Context context, int resource,
                            ArrayList<PaymentItem> itemList, boolean kinh) {
        super(context, resource, itemList);
        this.filtered = itemList;
        this.items = filtered;
        for (int i = 0; i < itemList.size(); i++) {
            itemsOrg.add(itemList.get(i));
        }
        this.context = context;
        this.filter = new MangaNameFilter();
    }

    public PaymentItem getByPosition(int position) {
        // Reads the backing list, so positions match the rows currently shown, including after
        // filtering.
        return items.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_autotext, null);
        }
        PaymentItem item = items.get(position);
        if (item != null) {
            TextView name = convertView.findViewById(R.id.tv_tag);
            if (name != null) {
                // Each row reads as currency, amount, a dash, then the number.
                name.setText(item.getCurence() + " " + item.getAmount() + " - " + item.getNumber());
            }

        }
        return convertView;
    }

    public int getPositionForSection(int section) {
        String letter = this.sections[section];
        return this.alphaIndexer.get(letter);
    }

    /**
     * sections is the empty array it was declared with, so the loop never runs and every position
     * maps to section 0.
     */
    public int getSectionForPosition(int position) {
        // Iterate over the sections to find the one belonging to position
        int previous = 0;
        for (int i = 0; i < sections.length; i++) {
            if (getPositionForSection(i) > position && previous <= position)
                return i;
            previous = i;
        }
        return previous;
    }

    public Object[] getSections() {
        return sections;
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new MangaNameFilter();
        }
        return filter;
    }

    private class MangaNameFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // We implement here the filter logic

            if (constraint != null) constraint = constraint.toString().toLowerCase();
            FilterResults result = new FilterResults();
            // A null or empty text returns itemsOrg itself with its full count, not a copy.
            if (constraint != null && constraint.toString().length() > 0) {
                ArrayList<PaymentItem> filtItems = new ArrayList<PaymentItem>();
                ArrayList<PaymentItem> listOrg = new ArrayList<PaymentItem>();
                // The lock is the filter object; the snapshot is copied under it and scanned
                // outside it on the filter's worker thread.
                synchronized (this) {
                    listOrg.addAll(itemsOrg);
                }
                for (int i = 0, l = listOrg.size(); i < l; i++) {
                    PaymentItem item = listOrg.get(i);
                    // Plain substring match on either field, e.g. "50" matches an amount of
                    // "1500".
                    if (item.getNumber().contains(constraint) || item.getAmount().contains(constraint))
                        filtItems.add(item);
                }
                result.count = filtItems.size();
                result.values = filtItems;
            } else {
                synchronized (this) {
                    result.values = itemsOrg;
                    result.count = itemsOrg.size();
                }
            }
            return result;
        }

        @Override
        protected void publishResults(CharSequence constraint,
                                      FilterResults results) {

            // Now we have to inform the adapter about the new list filtered
            if (constraint != null && results != null) {
                // A null constraint leaves the display unchanged, even though performFiltering
                // returned the full list for it.
                filtered = (ArrayList<PaymentItem>) results.values;
                notifyDataSetChanged();
                // Clearing and refilling the backing list keeps items, which still points to it,
                // in step with the result.
                MangaListAdapter.this.clear();
                for (int i = 0, l = filtered.size(); i < l; i++)
                    MangaListAdapter.this.add(filtered.get(i));

                notifyDataSetInvalidated();
            }
        }
    }

}
