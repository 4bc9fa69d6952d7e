/*
 * Shows a list of tags with one tag_row per TagDto, reusing recycled rows through a TagHolder
 * stored in each row's tag.
 */
package ru.tornevio.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import ru.tornevio.R;
import ru.tornevio.dto.TagDto;
import ru.tornevio.util.TypefaceUtil;

public class TagAgapter extends ArrayAdapter {
	LayoutInflater inflater;
	private Context context;
	public TagAgapter(Context context, List list) {
		super(context, android.R.layout.simple_list_item_1, list);
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Object obj = getItem(position);
		View row = convertView;
		TagHolder holder;

		// A row comes in without a holder only when it is newly inflated; a recycled row's tag
		// always holds the TagHolder set here.
		if (row == null) {
			row = inflater.inflate(R.layout.tag_row, null);

			holder = new TagHolder(row);
			row.setTag(holder);
		} else {
			holder = (TagHolder) row.getTag();
		}
		// Every item is cast to TagDto, so an item of any other type throws ClassCastException.
		holder.populate((TagDto)obj);
		return row;
	}


	private class TagHolder {
		private TextView name;

		public TagHolder(View row) {
			
			name = (TextView) row.findViewById(R.id.tag_name);
		}

		public void populate(TagDto obj) {
			// The name is prefixed with "#" and a hair space (U+200A), giving a narrow gap after
			// the hash.
			name.setText("#\u200a" + obj.getName());
			// The typeface is set again on each populate, although the same typeface is applied
			// every time.
			name.setTypeface(TypefaceUtil.get(context, TypefaceUtil.ROBOTO));
		}	
	}

}
