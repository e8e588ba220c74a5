package jp.co.valvavio.tab3d.carousel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * Stand-in for a carousel widget: shows the views of an Adapter side by side in one row that
 * scrolls sideways, and reports a tapped item by its position to the listeners, in the manner of
 * AdapterView. A tap first selects the item, then clicks it.
 */
public class CarouselAdapter<T extends Adapter> extends HorizontalScrollView {

	public interface OnItemClickListener {
		void onItemClick(CarouselAdapter<?> parent, View view, int position, long id);
	}

	public interface OnItemSelectedListener {
		void onItemSelected(CarouselAdapter<?> parent, View view, int position, long id);

		void onNothingSelected(CarouselAdapter<?> parent);
	}

	private T adapter;
	private LinearLayout row;
	private int selectedPosition = -1;
	private OnItemClickListener onItemClickListener;
	private OnItemSelectedListener onItemSelectedListener;

	public CarouselAdapter(Context context, AttributeSet attrs) {
		super(context, attrs);
		row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		addView(row, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		this.onItemClickListener = listener;
	}

	public void setOnItemSelectedListener(OnItemSelectedListener listener) {
		this.onItemSelectedListener = listener;
	}

	/**
	 * Replaces the row with one view per adapter item. Nothing is selected afterwards.
	 */
	public void setAdapter(T adapter) {
		this.adapter = adapter;
		row.removeAllViews();
		selectedPosition = -1;
		for (int i = 0; i < adapter.getCount(); i++) {
			final int position = i;
			final View item = adapter.getView(i, null, row);
			item.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (position != selectedPosition) {
						selectedPosition = position;
						if (onItemSelectedListener != null) {
							onItemSelectedListener.onItemSelected(CarouselAdapter.this, item, position, CarouselAdapter.this.adapter.getItemId(position));
						}
					}
					if (onItemClickListener != null) {
						onItemClickListener.onItemClick(CarouselAdapter.this, item, position, CarouselAdapter.this.adapter.getItemId(position));
					}
				}
			});
			row.addView(item);
		}
	}

	/**
	 * The item views, in adapter order.
	 */
	protected LinearLayout getRow() {
		return row;
	}
}
