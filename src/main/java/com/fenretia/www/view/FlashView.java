/*
 * Auto-playing image carousel: a ViewPager fills the frame and a row of dots sits at bottom
 * centre. setImageUris rebuilds one ImageView page and one dot per URL, loads each image through
 * Universal Image Loader and resets to the first page. While the view is attached to a window, a
 * Runnable advances one page every DELAY ms, wrapping back to the first. Page changes dim every
 * dot but the current one, and an optional SwipeRefreshLayout is disabled whenever the pager is
 * not idle.
 */
package com.fenretia.www.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.fenretia.www.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 图片播放view: 自动轮播的ViewPager加指示点
 */
public class FlashView extends FrameLayout {

    public interface FlashViewListener {
        void onClick(int position);
    }

    /**
     * Milliseconds between automatic page turns.
     */
    private static final int DELAY = 4000;
    private ViewPager viewPager;
    private LinearLayout dotLayout;
    /**
     * Shared by the adapter, autoPlay and setImageUris; the adapter's count and pages come
     * straight from this list.
     */
    private List<ImageView> pages = new ArrayList<>();
    private FlashViewListener listener;
    private SwipeRefreshLayout refreshLayout;

    private final Runnable autoPlay = new Runnable() {
        @Override
        public void run() {
            // With 3 pages on item 2, (2 + 1) % 3 gives 0, wrapping to the first; with 0 or 1 page
            // the pager is left alone.
            if (pages.size() > 1) {
                viewPager.setCurrentItem((viewPager.getCurrentItem() + 1) % pages.size());
            }
            // Rescheduled on every run, so the loop continues until onDetachedFromWindow removes
            // it.
            postDelayed(this, DELAY);
        }
    };

    public FlashView(Context context, AttributeSet attrs) {
        super(context, attrs);
        viewPager = new ViewPager(context);
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        dotLayout = new LinearLayout(context);
        dotLayout.setPadding(0, 0, 0, dp(8));
        addView(dotLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                container.addView(pages.get(position));
                // The page view itself is the key object, matching the identity check in
                // isViewFromObject.
                return pages.get(position);
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public int getItemPosition(Object object) {
                // POSITION_NONE makes the pager drop and rebuild every page on
                // notifyDataSetChanged, which setImageUris needs because it replaces all
                // ImageViews.
                return POSITION_NONE;
            }
        });
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectDot(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // 横向拖动时禁止下拉刷新
                if (refreshLayout != null) {
                    // Refresh is enabled only when the pager is idle; dragging and settling both
                    // disable it.
                    refreshLayout.setEnabled(state == ViewPager.SCROLL_STATE_IDLE);
                }
            }
        });
    }

    public void setImageUris(List<String> urls) {
        pages.clear();
        dotLayout.removeAllViews();
        for (int i = 0; i < urls.size(); i++) {
            // A final copy for the click listener, so each page reports its own index.
            final int index = i;
            ImageView imageView = new ImageView(getContext());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onClick(index);
                    }
                }
            });
            ImageLoader.getInstance().displayImage(urls.get(i), imageView);
            pages.add(imageView);
            ImageView dot = new ImageView(getContext());
            dot.setImageResource(R.drawable.icon_dot);
            dot.setPadding(dp(4), 0, dp(4), 0);
            dotLayout.addView(dot);
        }
        // Notified only after pages is fully rebuilt, then the pager jumps to the first page
        // without animation.
        viewPager.getAdapter().notifyDataSetChanged();
        viewPager.setCurrentItem(0, false);
        // Called directly so the dots are correct even if no page-change callback fires for item
        // 0.
        selectDot(0);
    }

    public void setOnPageClickListener(FlashViewListener listener) {
        this.listener = listener;
    }

    public void setSwipeRefreshLayout(SwipeRefreshLayout swipeRefreshLayout) {
        this.refreshLayout = swipeRefreshLayout;
    }

    private void selectDot(int position) {
        for (int i = 0; i < dotLayout.getChildCount(); i++) {
            // With 3 dots and position 1 the alphas are 0.4, 1 and 0.4.
            dotLayout.getChildAt(i).setAlpha(i == position ? 1f : 0.4f);
        }
    }

    private int dp(int value) {
        // Converts dp to pixels and truncates: 8 at density 3.0 gives 24.
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Removing first keeps at most one pending autoPlay when the view is attached again.
        removeCallbacks(autoPlay);
        postDelayed(autoPlay, DELAY);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the loop so no page turn is posted while the view is off the window.
        removeCallbacks(autoPlay);
        super.onDetachedFromWindow();
    }
}
