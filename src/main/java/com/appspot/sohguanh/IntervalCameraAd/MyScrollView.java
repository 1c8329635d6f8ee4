/*
 * Sizes a ScrollView exactly, ignoring the parent's specs: full display width and a set percentage
 * of display height, each raised to the suggested minimum. setDisplayMetrics must run before the
 * first measure, since onMeasure reads its stored metrics.
 */
package com.appspot.sohguanh.IntervalCameraAd;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.widget.ScrollView;

class MyScrollView extends ScrollView {
	private int m_heightInPct;
	private Display m_display;
	private DisplayMetrics m_metrics;
	
	public void setDisplayMetrics(Display display, int heightInPct)
	{
		m_heightInPct = heightInPct;
		m_display = display;
		m_metrics = new DisplayMetrics();
		m_display.getMetrics(m_metrics);
	}
	
	public MyScrollView(Context context) {
		super (context);
	}
	
	public MyScrollView(Context context, AttributeSet attrs) {
		super (context, attrs);
	}
	
	public MyScrollView(Context context, AttributeSet attrs, int defStyle) {
		super (context, attrs, defStyle);
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Dividing by 100.0 keeps the fraction; 40 percent of 800 pixels floors to 320.
		int ht = (int) Math.floor((m_heightInPct/100.0) * m_metrics.heightPixels);
		int wd = m_metrics.widthPixels;
		if (ht < getSuggestedMinimumHeight())
			ht = getSuggestedMinimumHeight();
	
		if (wd < getSuggestedMinimumWidth())
			wd = getSuggestedMinimumWidth();
		// EXACTLY fixes this view's size at these values whatever the parent offered.
		super.onMeasure(MeasureSpec.makeMeasureSpec(wd, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(ht, MeasureSpec.EXACTLY));
	}
}
