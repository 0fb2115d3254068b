package com.beldalor.util;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * A list of items grouped into named sections. Every row is inflated from one layout whose header
 * view, holding the section name, shows only above the first item of a section (a header view id of
 * 0 means the header text view is the header). A position is a flat index running through all
 * sections in order.
 */
public abstract class SectionedListAdapter extends BaseAdapter
{
	private final LayoutInflater layoutInflater;
	private final int viewId;
	protected final int titleViewId;
	private final int headerTextViewId;
	private final int headerViewId;

	public SectionedListAdapter(LayoutInflater layoutInflater, int viewId, int titleViewId, int headerTextViewId, int headerViewId)
	{
		this.layoutInflater = layoutInflater;
		this.viewId = viewId;
		this.titleViewId = titleViewId;
		this.headerTextViewId = headerTextViewId;
		this.headerViewId = headerViewId;
	}

	protected abstract void bindItemView(View view, int pos);

	protected abstract int getSectionSize(int sect);

	protected abstract int getTotalItemCount();

	protected abstract String getSectionName(int sect);

	protected abstract int getSectionCount();

	protected abstract int getSectionIndexOf(int pos);

	@Override
	public int getCount()
	{
		return getTotalItemCount();
	}

	@Override
	public long getItemId(int pos)
	{
		return pos;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent)
	{
		View view = convertView != null ? convertView : layoutInflater.inflate(viewId, parent, false);
		int sect = getSectionIndexOf(pos);
		int first = 0;
		for (int i = 0; i < sect; i++)
		{
			first += getSectionSize(i);
		}
		view.findViewById(headerViewId != 0 ? headerViewId : headerTextViewId).setVisibility(pos == first ? View.VISIBLE : View.GONE);
		((TextView) view.findViewById(headerTextViewId)).setText(getSectionName(sect));
		bindItemView(view, pos);
		return view;
	}
}
