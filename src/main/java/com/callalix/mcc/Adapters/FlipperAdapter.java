package com.callalix.mcc.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.callalix.mcc.Models.Tutorial;
import com.talsatix.crs.R;

import java.util.ArrayList;

/**
 * Pages of the intro tutorial: each page shows one Tutorial's image, title and description.
 */
public class FlipperAdapter extends PagerAdapter {

    private Context mContext;
    private ArrayList<Tutorial> tutorials;

    public FlipperAdapter(Context context, ArrayList<Tutorial> tutorials) {
        this.mContext = context;
        this.tutorials = tutorials;
    }

    @Override
    public int getCount() {
        return tutorials.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View page = LayoutInflater.from(mContext).inflate(R.layout.tutorial_page_item, container, false);
        Tutorial tutorial = tutorials.get(position);
        ((ImageView) page.findViewById(R.id.tutorial_image)).setImageResource(tutorial.getImage());
        ((TextView) page.findViewById(R.id.tutorial_title)).setText(tutorial.getTitle());
        ((TextView) page.findViewById(R.id.tutorial_description)).setText(tutorial.getDescription());
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
