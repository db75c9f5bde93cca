package adapters;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * List adapter over the JSONObjects of a JSONArray, kept as given (their values may be objects
 * that are not JSON, such as Drawables). Each row is bound by LoadItemView.
 */
public abstract class JSONAdapter extends GenericAdapter
{
    public JSONAdapter(Context context, int rowLayoutResId, JSONArray items)
    {
        super(context, rowLayoutResId, new ArrayList<Object>(), 0);
        SetData(items);
    }

    protected abstract void LoadItemView(View rowView, JSONObject item, int position);

    @Override
    protected void LoadItemView(View rowView, Object item, int position)
    {
        LoadItemView(rowView, (JSONObject) item, position);
    }

    protected boolean ContainsString(JSONObject item, CharSequence constraint)
    {
        return true;
    }

    @Override
    protected boolean ContainsString(Object item, CharSequence constraint)
    {
        return ContainsString((JSONObject) item, constraint);
    }

    /**
     * Replaces the items and refreshes the list.
     */
    public void SetData(JSONArray items)
    {
        ArrayList<Object> list = new ArrayList<Object>();
        for (int i = 0; i < items.length(); i++)
        {
            list.add(items.opt(i));
        }
        SetData(list);
    }

    @Override
    public JSONObject getItem(int position)
    {
        return (JSONObject) super.getItem(position);
    }
}
