/*
 * Feeds the alarm strip from an array of segments: each position becomes a new TextView of the
 * segment's start time, and a click builds its token from sn1, cluster_id and seg_id.
 * refreshAlarmList swaps the array and notifies observers, which makes HorizontalListView rebuild
 * every child.
 */
package com.fenletro.cloud;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenletro.cloud.custom.view.HorizontalListView;

/**
 * The alarm strip's items: each shows its alarm's time, and a tap hands the listener the token
 * that plays it.
 */
public class PlayAlarmAdapter extends BaseAdapter {
	private Context mContext;
	private mcld_cls_segs[] mSegs;
	private String mSerialNumber1;
	private OnAlarmItemListener mOnAlarmItemListener;

	public PlayAlarmAdapter(Context context, mcld_cls_segs[] segs, String sn,
			String sn1, HorizontalListView listView, int startShowNumber) {
		mContext = context;
		mSegs = segs;
		mSerialNumber1 = sn1;
	}

	public void setOnAlarmItemListener(OnAlarmItemListener onAlarmItemListener) {
		mOnAlarmItemListener = onAlarmItemListener;
	}

	public void refreshAlarmList(mcld_cls_segs[] segs, int startShowNumber) {
		mSegs = segs;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// mSegs must not be null; an empty array gives an empty strip.
		return mSegs.length;
	}

	@Override
	public Object getItem(int position) {
		return mSegs[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// convertView is never reused, so each call builds a fresh view with 20 px and 10 px
		// padding.
		TextView item = new TextView(mContext);
		item.setPadding(20, 10, 20, 10);
		item.setText(Utils.msToTime(mSegs[position].start_time));
		item.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mOnAlarmItemListener != null) {
					// Example: sn1 CAM, cluster_id 7 and seg_id 3 give the token CAM_7_3; with no
					// listener set a click does nothing.
					mOnAlarmItemListener.onAlarmListener(position, mSerialNumber1
							+ "_" + mSegs[position].cluster_id + "_"
							+ mSegs[position].seg_id);
				}
			}
		});
		return item;
	}

	public interface OnAlarmItemListener {
		void onAlarmListener(int position, String token);
	}
}
