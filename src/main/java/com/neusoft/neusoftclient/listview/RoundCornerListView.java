package com.neusoft.neusoftclient.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AdapterView;
import android.widget.ListView;

import com.neusoft.neusoftclient.R;

/**
 * A ListView drawn as one rounded block: the pressed row's background is rounded at the top for
 * the first row, at the bottom for the last, all round for a single row and square between.
 */
public class RoundCornerListView extends ListView {

	public RoundCornerListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// The selector is chosen on touch down, before the pressed row draws, so its corners match
		// that row.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			int position = pointToPosition((int) ev.getX(), (int) ev.getY());
			// A touch below the last row gives INVALID_POSITION and keeps the previous selector.
			if (position != AdapterView.INVALID_POSITION) {
				int last = getAdapter().getCount() - 1;
				// A single row is first and last at once, so it is tested before position 0.
				if (last == 0) {
					setSelector(R.drawable.cornor_bg);
				} else if (position == 0) {
					setSelector(R.drawable.cornor_top_bg);
				} else if (position == last) {
					setSelector(R.drawable.cornor_bottom_bg);
				} else {
					setSelector(R.drawable.cornor_middle_bg);
				}
			}
		}
		return super.onInterceptTouchEvent(ev);
	}
}
