package com.callalix.mcc.Activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.callalix.mcc.Utils.Util;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.talsatix.crs.R;

import java.util.ArrayList;

/**
 * Pages through the images of the extra Images (ArrayList of String), starting at Index, under the
 * title Title. With IsServerImage they are server URLs, otherwise local file paths ("file://" or
 * plain).
 */
public class GalleryViewActivity extends AppCompatActivity {

    ArrayList<String> images;
    boolean isServerImage;
    ViewPager mPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery_view);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        String title = getIntent().getStringExtra("Title");
        if (title != null)
            setTitle(title);
        images = getIntent().getStringArrayListExtra("Images");
        if (images == null)
            images = new ArrayList<>();
        isServerImage = getIntent().getBooleanExtra("IsServerImage", false);

        mPager = findViewById(R.id.pager);
        mPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return images.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView imageView = new ImageView(container.getContext());
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                String url = images.get(position);
                if (url != null) {
                    if (isServerImage || url.startsWith("http"))
                        ImageLoader.getInstance().displayImage(url, imageView);
                    else
                        imageView.setImageBitmap(Util.getScaledBitmap(1280, 1280, url.replace("file://", "")));
                }
                container.addView(imageView);
                return imageView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showPosition(position);
            }
        });
        // After recreation the pager restores its own page.
        mPager.setCurrentItem(getIntent().getIntExtra("Index", 0), false);
        showPosition(mPager.getCurrentItem());
    }

    private void showPosition(int position) {
        if (getSupportActionBar() != null && images.size() > 0)
            getSupportActionBar().setSubtitle((position + 1) + " / " + images.size());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
