/*
 * Lays out child views left to right and starts a new row when the next child would pass the
 * content width. onMeasure measures every child with its margins, then runs flow without placing
 * anything to get the total height. onLayout runs the same flow with placement on, so both passes
 * break rows at the same children. Children must carry MarginLayoutParams, and the four params
 * overrides make sure of that.
 */
package com.fenretia.www.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * 标签布局: 子view从左到右排列, 放不下时换行
 */
public class FlowLayout extends ViewGroup {

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The spec's size is used whatever its mode, so the view always claims the full width it
        // is offered.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        for (int i = 0; i < getChildCount(); i++) {
            // With zero used width and height, each child is measured against the whole spec, so a
            // child wider than a row keeps its own width.
            measureChildWithMargins(getChildAt(i), widthMeasureSpec, 0, heightMeasureSpec, 0);
        }
        // For example, two rows 100px tall give 200 plus the vertical padding; resolveSize then
        // caps that under AT_MOST or replaces it under EXACTLY.
        int height = flow(width - getPaddingLeft() - getPaddingRight(), false)
                + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        flow(r - l - getPaddingLeft() - getPaddingRight(), true);
    }

    /** 按行排列子view, 返回内容高度 */
    private int flow(int maxWidth, boolean layout) {
        // x is the next free offset in the current row, y is the top of that row, and lineHeight
        // is the tallest child in it so far, margins included.
        int x = 0, y = 0, lineHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // GONE children take no space, while INVISIBLE ones still hold their slot.
            if (child.getVisibility() == GONE) {
                continue;
            }
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int w = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int h = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            // The x > 0 test keeps at least one child on each row, so a child wider than maxWidth
            // sits alone and overflows. Example: with maxWidth 300 and children 120 wide, the
            // third starts at x=240, and since 360 > 300 it moves down to y = first row's height.
            if (x > 0 && x + w > maxWidth) {
                x = 0;
                y += lineHeight;
                lineHeight = 0;
            }
            if (layout) {
                int left = getPaddingLeft() + x + lp.leftMargin;
                int top = getPaddingTop() + y + lp.topMargin;
                child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            }
            x += w;
            lineHeight = Math.max(lineHeight, h);
        }
        // Completed rows are summed in y, and the last row is added here; with no visible children
        // the result is 0.
        return y + lineHeight;
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return new MarginLayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }
}
