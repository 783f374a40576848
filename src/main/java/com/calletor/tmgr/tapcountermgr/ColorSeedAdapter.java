/*
 * Supplies sixteen adapter views, one per position 0 to 15, each painted with a fixed pair of
 * color resources: one for the view's root layout and one for its title strip. getView inflates
 * color_item_seed only when no recycled view is offered. It caches the two layouts in a
 * SeedViewHolder stored as the view's tag, then picks the color pair from the position on every
 * call. The item for a position is the position itself, so callers read the chosen seed index
 * straight from getItem or getItemId.
 */
package com.calletor.tmgr.tapcountermgr;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

class ColorSeedAdapter extends BaseAdapter {

	/**
	 * Used to reach the inflater service and to look up the color resources on every getView call.
	 */
	private Context context;

	public ColorSeedAdapter(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			this.context = context;
		} else {
			this.context = context;
		}
	}

	@Override
	public int getCount() {
		// Fixed at 16 to match switch cases 0 to 15 in getView; raising it without adding cases
		// sends the extra positions to the default branch, which repeats the position-0 colors.
		return 16;
	}

	@Override
	public Object getItem(int position) {
		// Returns the boxed position, so a selection handler gets back the index 0 to 15 rather
		// than a color value.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Filled either by the inflate branch or from the recycled view's tag; both branches set
		// it before the switch uses it.
		SeedViewHolder holder = null;

		// if convertView is null then inflate the layout
		if (convertView == null) {

			LayoutInflater layoutInflater = (LayoutInflater)
					context.getApplicationContext()
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// The inflated layout must contain seed_root and seed_title as LinearLayouts, or the
			// casts below fail.
			convertView = layoutInflater.inflate(R.layout.color_item_seed, null);

			// well set up the ViewHolder
			holder = new SeedViewHolder();
			holder.rootLayout = (LinearLayout) convertView.findViewById(R.id.seed_root);
			holder.titleLayout = (LinearLayout) convertView.findViewById(R.id.seed_title);

			// store the holder with the view
			convertView.setTag(holder);

		} else {
			// we've just avoided calling findViewById() on resource everytime
			// just use the view holder
			holder = (SeedViewHolder)convertView.getTag();
		}

			// Colors are set on every call, recycled or not, because a recycled view still carries
			// the colors of the position it last showed. For example, position 3 sets the root to
			// list_row_bg_3_default_bg and the title to list_row_title_bg_3_default.
			switch(position) {
				case 0:
					holder.rootLayout.setBackgroundColor( context.getResources().getColor(R.color.list_row_bg_0_default_bg) );
					holder.titleLayout.setBackgroundColor( context.getResources().getColor(R.color.list_row_title_bg_0_default) );
					break;
				case 1:
					holder.rootLayout.setBackgroundColor( context.getResources().getColor(R.color.list_row_bg_1_default_bg) );
					holder.titleLayout.setBackgroundColor( context.getResources().getColor(R.color.list_row_title_bg_1_default) );
					break;
				case 2:
					holder.rootLayout.setBackgroundColor( context.getResources().getColor(R.color.list_row_bg_2_default_bg) );
					holder.titleLayout.setBackgroundColor( context.getResources().getColor(R.color.list_row_title_bg_2_default) );
					break;
				case 3:
					holder.rootLayout.setBackgroundColor( context.getResources().getColor(R.color.list_row_bg_3_default_bg) );
					holder.titleLayout.setBackgroundColor( context.getResources().getColor(R.color.list_row_title_bg_3_default) );
					break;
				case 4:
					holder.rootLayout.setBackgroundColor( context.getResources().getColor(R.color.list_row_bg_4_default_bg) );
					holder.titleLayout.setBackgroundColor( context.getResources().getColor(R.color.list_row_title_bg_4_default) );
					break;
				case 5:
					holder.rootLayout.setBackgroundColor( context.getResources().getColor(R.color.list_row_bg_5_default_bg) );
					holder.titleLayout.setBackgroundColor( context.getResources().getColor(R.color.list_row_title_bg_5_default) );
					break;
				case 6:
					holder.rootLayout.setBackgroundColor( context.getResources().getColor(R.color.list_row_bg_6_default_bg) );
					holder.titleLayout.setBackgroundColor( context.getResources().getColor(R.color.list_row_title_bg_6_default) );
					break;
				case 7:
					holder.rootLayout.setBackgroundColor( context.getResources().getColor(R.color.list_row_bg_7_default_bg) );
					holder.titleLayout.setBackgroundColor( context.getResources().getColor(R.color.list_row_title_bg_7_default) );
					break;
				case 8:
					holder.rootLayout.setBackgroundColor( context.getResources().getColor(R.color.list_row_bg_8_default_bg) );
					holder.titleLayout.setBackgroundColor( context.getResources().getColor(R.color.list_row_title_bg_8_default) );
					break;
				case 9:
					holder.rootLayout.setBackgroundColor( context.getResources().getColor(R.color.list_row_bg_9_default_bg) );
					holder.titleLayout.setBackgroundColor( context.getResources().getColor(R.color.list_row_title_bg_9_default) );
					break;
				case 10:
					holder.rootLayout.setBackgroundColor( context.getResources().getColor(R.color.list_row_bg_10_default_bg) );
					holder.titleLayout.setBackgroundColor( context.getResources().getColor(R.color.list_row_title_bg_10_default) );
					break;
				case 11:
					holder.rootLayout.setBackgroundColor( context.getResources().getColor(R.color.list_row_bg_11_default_bg) );
					holder.titleLayout.setBackgroundColor( context.getResources().getColor(R.color.list_row_title_bg_11_default) );
					break;
				case 12:
					holder.rootLayout.setBackgroundColor( context.getResources().getColor(R.color.list_row_bg_12_default_bg) );
					holder.titleLayout.setBackgroundColor( context.getResources().getColor(R.color.list_row_title_bg_12_default) );
					break;
				case 13:
					holder.rootLayout.setBackgroundColor( context.getResources().getColor(R.color.list_row_bg_13_default_bg) );
					holder.titleLayout.setBackgroundColor( context.getResources().getColor(R.color.list_row_title_bg_13_default) );
					break;
				case 14:
					holder.rootLayout.setBackgroundColor( context.getResources().getColor(R.color.list_row_bg_14_default_bg) );
					holder.titleLayout.setBackgroundColor( context.getResources().getColor(R.color.list_row_title_bg_14_default) );
					break;
				case 15:
					holder.rootLayout.setBackgroundColor( context.getResources().getColor(R.color.list_row_bg_15_default_bg) );
					holder.titleLayout.setBackgroundColor( context.getResources().getColor(R.color.list_row_title_bg_15_default) );
					break;
				// Reached only for a position outside 0 to 15; it reuses the position-0 pair.
				default:
					holder.rootLayout.setBackgroundColor( context.getResources().getColor(R.color.list_row_bg_0_default_bg) );
					holder.titleLayout.setBackgroundColor( context.getResources().getColor(R.color.list_row_title_bg_0_default) );
					break;
			}

		return convertView;
	}

	/**
	 * Holds the two layouts looked up once per inflated view, so recycled views skip findViewById.
	 */
	private class SeedViewHolder {
		LinearLayout rootLayout;
		LinearLayout titleLayout;
	}

}
