package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * List adapter over the JSONObjects of a JSONArray, kept as given (their values may be objects
 * that are not JSON, such as Drawables). Each row is bound by LoadItemView.
 */
public abstract class JSONAdapter extends BaseAdapter
{
    private final LayoutInflater inflater;
    private final int rowLayoutResId;
    private JSONArray items;

    public JSONAdapter(Context context, int rowLayoutResId, JSONArray items)
    {
        this.inflater = LayoutInflater.from(context);
        this.rowLayoutResId = rowLayoutResId;
        this.items = items;
    }

    protected abstract void LoadItemView(View rowView, JSONObject item, int position);

    protected boolean ContainsString(JSONObject item, CharSequence constraint)
    {
        return true;
    }

    /**
     * Replaces the items and refreshes the list.
     */
    public void SetData(JSONArray items)
    {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return items.length();
    }

    @Override
    public JSONObject getItem(int position)
    {
        return items.optJSONObject(position);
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
}
