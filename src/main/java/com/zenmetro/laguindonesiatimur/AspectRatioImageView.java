/*
 * Sizes an image view so its drawable keeps its own aspect ratio, with flags and ratios read once
 * from layout attributes in the constructor and applied in onMeasure. The space on offer is the
 * measure spec minus padding, optionally capped by a fraction of an ancestor view's size. The
 * drawable's intrinsic size then fixes one or both exact dimensions before the result is passed to
 * ImageView's own measuring.
 */
package com.zenmetro.laguindonesiatimur;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	
	/**
	 * Both flags come from the same adjust attribute, so a value of 3 sets both; with neither set,
	 * measuring falls through to ImageView unchanged.
	 */
	private final boolean adjustWidth;
	private final boolean adjustHeight;
	/**
	 * -1 means no ancestor is used to cap the size.
	 */
	private final int relativeToViewId;
	/**
	 * Each ratio defaults to 1.0; the ancestor cap is skipped only when both are exactly 1.0, even
	 * if an ancestor id is set.
	 */
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray styledAttrs = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView, defStyle, 0);		
		// adjust is a bit set: bit 1 adjusts width, bit 2 adjusts height, and 3 adjusts both.
		adjustWidth = (styledAttrs.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
		adjustHeight = (styledAttrs.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
		relativeToViewId = styledAttrs.getResourceId(R.styleable.AspectRatioImageView_relativeToView, -1);
		widthRatio = styledAttrs.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = styledAttrs.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		styledAttrs.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
	    int heightMode = MeasureSpec.getMode(heightMeasureSpec);
	    int widthSize;
	    int heightSize;
	    
	    widthSize = MeasureSpec.getSize(widthMeasureSpec);
		heightSize = MeasureSpec.getSize(heightMeasureSpec);
		
		int horizontalPadding = getPaddingLeft() + getPaddingRight();
		int verticalPadding = getPaddingTop() + getPaddingBottom();
		// Space left for content; it becomes negative when padding exceeds the offered size.
		double myWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
		double myHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
		
		// check to see if a specific view is set for width/height
		if (relativeToViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
			View relativeToView = null;
			// Only ancestors are searched, starting at the parent. This view and its siblings
			// never match, and the search ends at the first parent that is not a view (the window).
			ViewParent ancestor = getParent();
			while (ancestor instanceof View && ((View) ancestor).getId() != relativeToViewId)
				ancestor = ((View) ancestor).getParent();
			if (ancestor instanceof View)
				relativeToView = ((View) ancestor);

			// If no ancestor carries the id, the offered space is used unchanged.
			if (relativeToView != null) {
				double width = 0.0;
				double height = 0.0;
				ViewGroup.LayoutParams layoutParams = relativeToView.getLayoutParams();
				if (layoutParams != null) {
					// A fixed layout size wins over the measured size, so a match_parent or
					// wrap_content ancestor (negative constants) uses whatever it measured last,
					// which may be 0 on the first pass.
					width = layoutParams.width > 0 ? layoutParams.width : relativeToView.getMeasuredWidth();
					height = layoutParams.height > 0 ? layoutParams.height : relativeToView.getMeasuredHeight();
					width = width * widthRatio - horizontalPadding;
					height = height * heightRatio - verticalPadding;
					
					// The ancestor can only shrink the space, never enlarge it, and a non-positive
					// result is ignored. For example, ancestor width 600 with widthRatio 0.5 and
					// padding 20 gives 280, which caps an offered 400.
					if (width > 0.0 && myWidth > width)
						myWidth = width;
					if (height > 0.0 && myHeight > height)
						myHeight = height;
				}
			}
		}

		Drawable d = getDrawable();
		if (d != null) {
			if (adjustWidth && adjustHeight) {
				double natWidth = d.getIntrinsicWidth();
				double natHeight = d.getIntrinsicHeight();
				if (natWidth <= 0.0 || natHeight <= 0.0) {
					// invalid natural dimension
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				} else {
					// resize dimension to fit parent
					// always scale up or down to fit window
					double widthScale = Math.abs(myWidth / natWidth);
					// Math.abs keeps the scale positive even when padding drove the space below
					// zero.
					double heightScale = Math.abs(myHeight / natHeight);
					// The smaller scale makes the drawable fit both ways. Space 300x400 and
					// drawable 100x200 give scales 3 and 2, so it becomes 200x400, then padding is
					// added back and both specs are made EXACTLY.
					double ratio = Math.min(heightScale, widthScale);
					natWidth *= ratio;
					natHeight *= ratio;
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) (natWidth + 0.5) + horizontalPadding, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(
							(int) (natHeight + 0.5) + verticalPadding, MeasureSpec.EXACTLY));
				}
			} else if (adjustWidth) {
				int newHeight;
				double natWidth = d.getIntrinsicWidth();
				if (natWidth <= 0.0) {
					// invalid natural dimension
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				} else {
					// calculate new dimension based on ratio
					newHeight = (int) (0.5 + ((myWidth * (double)d.getIntrinsicHeight()) / natWidth));
					// Width comes from the spec and height follows the drawable's proportions:
					// space width 300 with a 100x50 drawable gives (int)(0.5 + 150) = 150, plus
					// vertical padding.
					newHeight += verticalPadding;
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));
				}
			} else if (adjustHeight) {
				int newWidth;
				double natHeight = d.getIntrinsicHeight();
				if (natHeight <= 0.0) {
					// invalid natural dimension
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				} else {
					// calculate new dimension based on ratio
					newWidth = (int) (0.5 + ((myHeight * (double)d.getIntrinsicWidth()) / natHeight));
					// Mirrors the branch above: height stays from the spec and width is derived,
					// rounded to the nearest pixel, plus horizontal padding.
					newWidth += horizontalPadding;
					super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			// Without a drawable there is no ratio to keep.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

}
