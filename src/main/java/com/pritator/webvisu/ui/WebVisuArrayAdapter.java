/*
 * Fills the station list rows: each row position is mapped through WebVisuContent to a WVItem
 * whose name and content fill the two text views. Rows are recycled through a ViewHolder stored as
 * the view tag, so child lookups happen only on inflation. The row background shows the auto-start
 * and focus state, using colors read once in the constructor.
 */
package com.pritator.webvisu.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pritator.webvisu.ui.VisualData.WebVisuContent;

import java.util.List;

public class WebVisuArrayAdapter extends ArrayAdapter<Integer> {
	private final Context context;

	/** contains predefined colors */
	private final int autoStartColor;
	private final int autoStartLightColor;
	private final int focusColor;

	/** Blend two colors in the defined ratio. */
	private static int blendColors(int source, int dest, float ratio) {
		final float inverseRatio = 1f - ratio;
		final float r = (Color.red(source) * ratio)
				+ (Color.red(dest) * inverseRatio);
		final float g = (Color.green(source) * ratio)
				+ (Color.green(dest) * inverseRatio);
		final float b = (Color.blue(source) * ratio)
				+ (Color.blue(dest) * inverseRatio);
		return Color.rgb((int) r, (int) g, (int) b);
	}

	public WebVisuArrayAdapter(Context context, List<Integer> values) {
		super(context, R.layout.webvisu_listitem, values);

		this.context = context;

		// initialize predefined colors
		autoStartColor = context.getResources().getColor(R.color.AutoStart);

		autoStartLightColor = context.getResources().getColor(R.color.AutoStartLight);

		focusColor = context.getResources().getColor(R.color.Focus);
	}

	// cache the button views (speed-up if list is scrolled!)
	static class ViewHolder {
		public View lay;
		public TextView name;
		public TextView url;
		ImageView image;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A non-null convertView already carries a ViewHolder tag from an earlier inflation, so
		// only a fresh view needs its children looked up.
		View rowView = convertView;
		if (rowView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.webvisu_listitem, parent, false);
			// configure view holder
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.name = (TextView) rowView
					.findViewById(R.id.WebVisuNameTextView);
			viewHolder.url = (TextView) rowView
					.findViewById(R.id.WebVisuUrlTexView);
			viewHolder.lay = rowView
					.findViewById(R.id.InfoTable);
			viewHolder.image = (ImageView) rowView
					.findViewById(R.id.StartOfLineIcon);
			rowView.setTag(viewHolder);
		}

		// fill data
		ViewHolder holder = (ViewHolder) rowView.getTag();

		// Row content comes from WebVisuContent by position turned into a key, not from the
		// Integer list passed to the constructor, so row order follows WebVisuContent's key order.
		WebVisuContent.WVItem st = WebVisuContent
				.getItemViaKey(WebVisuContent.getItemKey(position));

		holder.name.setText(st.mId);
		holder.url.setText(st.mContent);
		// The start-of-line icon is shown only while the list activity is in delete mode.
		holder.image.setVisibility(WebVisuListActivity.mIsDeleting ? View.VISIBLE
				: View.GONE);

		// Color 0 is fully transparent, so a row with neither auto-start nor focus shows what lies
		// behind it. Only an auto item at position 0 gets the auto-start colors, the strong one
		// when focused; an auto item anywhere else is treated like any other row.
		int color = 0;
		if (st.mAuto && st.mPosition == 0) {
		    color = (st.mHasFocus?autoStartColor:autoStartLightColor);
		} else {
		    if (st.mHasFocus) {
		        color = focusColor;
		    }
		}
		
		holder.lay.setBackgroundColor(color);

		return rowView;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}
}
