package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.Collection;

/**
 * List adapter over any objects. Each row inflates the layout given to the constructor and is
 * bound by LoadItemView; the filter keeps the items ContainsString accepts, and hands it the
 * typed text in lower case.
 */
public abstract class GenericAdapter extends BaseAdapter implements Filterable
{
    private final LayoutInflater inflater;
    private final int rowLayoutResId;
    // Every item, and the rows currently shown (the filtered subset).
    private ArrayList<Object> allItems = new ArrayList<Object>();
    private ArrayList<Object> rows = new ArrayList<Object>();

    /**
     * The fourth argument is always 0 at the call sites and has no effect.
     */
    public GenericAdapter(Context context, int rowLayoutResId, ArrayList<?> items, int arg4)
    {
        this.inflater = LayoutInflater.from(context);
        this.rowLayoutResId = rowLayoutResId;
        SetData(items);
    }

    protected abstract void LoadItemView(View rowView, Object item, int position);

    protected boolean ContainsString(Object item, CharSequence constraint)
    {
        return true;
    }

    /**
     * Replaces the contents with a copy of items and refreshes the list.
     */
    public void SetData(ArrayList<?> items)
    {
        allItems = new ArrayList<Object>(items);
        rows = new ArrayList<Object>(allItems);
        notifyDataSetChanged();
    }

    public ArrayList<Object> getAllItems()
    {
        return allItems;
    }

    public void clear()
    {
        SetData(new ArrayList<Object>());
    }

    public void addAll(Collection<?> items)
    {
        ArrayList<Object> list = new ArrayList<Object>(allItems);
        list.addAll(items);
        SetData(list);
    }

    @Override
    public int getCount()
    {
        return rows.size();
    }

    @Override
    public Object getItem(int position)
    {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View rowView = convertView != null ? convertView : inflater.inflate(rowLayoutResId, parent, false);
        LoadItemView(rowView, getItem(position), position);
        return rowView;
    }

    @Override
    public Filter getFilter()
    {
        return new Filter()
        {
            @Override
            protected FilterResults performFiltering(CharSequence constraint)
            {
                ArrayList<Object> source = allItems;
                ArrayList<Object> matches = new ArrayList<Object>();
                for (Object item : source)
                {
                    if (constraint == null || constraint.length() == 0 || ContainsString(item, constraint.toString().toLowerCase()))
                    {
                        matches.add(item);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = matches;
                results.count = matches.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results)
            {
                rows = (ArrayList<Object>) results.values;
                notifyDataSetChanged();
            }
        };
    }
}
