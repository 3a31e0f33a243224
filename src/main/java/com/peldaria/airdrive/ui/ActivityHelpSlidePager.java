/*
 * Shows the help texts as swipeable pages. onCreate reads the string array once. The anonymous
 * adapter then builds a centred, padded TextView for each position on demand, adds it to the
 * container and returns that same view as the page's key. That is why isViewFromObject compares by
 * identity and destroyItem removes the key object itself.
 */
package com.peldaria.airdrive.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.peldaria.airdrive.R;

/**
 * Help slides in a ViewPager, one page for each text of the help_slides array.
 */
public class ActivityHelpSlidePager extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final String[] slides = getResources().getStringArray(R.array.help_slides);
		ViewPager pager = new ViewPager(this);
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return slides.length;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				TextView page = new TextView(ActivityHelpSlidePager.this);
				page.setGravity(Gravity.CENTER);
				// setPadding takes raw pixels, not dp, so the visible margin shrinks on denser
				// screens.
				page.setPadding(48, 48, 48, 48);
				page.setText(slides[position]);
				container.addView(page);
				return page;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}
		});
		setContentView(pager);
	}
}
