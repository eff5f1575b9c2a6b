/*
 * An ImageView that sizes itself from its drawable's intrinsic aspect ratio. The constructor reads
 * styled attributes once into final fields: a mode bit set, an optional ancestor view id and two
 * scale factors for that ancestor's size. onMeasure takes the space offered by the measure specs
 * minus padding, may cap it by a fraction of the named ancestor's size, then forces an EXACTLY
 * spec for one or both dimensions according to the mode. With no drawable, a mode of 0 or no
 * positive intrinsic size, measurement falls back to plain ImageView behaviour.
 */
package com.mivorio.dev746621.app857611;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
	private final boolean useWidthRatio;
	private final boolean useHeightRatio;
	/**
	 * Holds -1 when no ancestor id is set, which turns off the ancestor cap in onMeasure.
	 */
	private final int parentViewId;
	/**
	 * Fractions of the ancestor's width and height that the view may use, both defaulting to 1.
	 */
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttrs)
	{
		super(context, attrs, defStyleAttrs);

		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyleAttrs, 0);
		// The aspect ratio mode is a bit set. Bit 1 derives the height from the width, bit 2 derives the
		// width from the height, and both together fit the drawable inside both bounds.
		useWidthRatio = (ta.getInt(R.styleable.AspectRatioImageView_aspectRatioMode, 0) & 1) == 1;
		useHeightRatio = (ta.getInt(R.styleable.AspectRatioImageView_aspectRatioMode, 0) & 2) == 2;
		parentViewId = ta.getResourceId(R.styleable.AspectRatioImageView_parentViewId, -1);
		widthRatio = ta.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		heightRatio = ta.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
		ta.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Resolve actual size of view
		int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSpecValue = MeasureSpec.getSize(widthMeasureSpec);
		int heightSpecValue = MeasureSpec.getSize(heightMeasureSpec);

		int paddingWidth = getPaddingLeft() + getPaddingRight();
		int paddingHeight = getPaddingTop() + getPaddingBottom();

		// Available size (excluding padding)
		double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
		double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

		// Limit specified size by size of specified parent view
		if ( (parentViewId != -1) && ((widthRatio != 1.0) || (heightRatio != 1.0)) )
		{
			View parent = (View) getParent();
			while (parent != null)
			{
				int viewId = parent.getId();
				if (viewId == parentViewId)
				{
					ViewGroup.LayoutParams lp = parent.getLayoutParams();
					if (lp != null)
					{
						// A positive layout width is a fixed pixel size; MATCH_PARENT,
						// WRAP_CONTENT or 0 fall back to the ancestor's measured width from its
						// last pass.
						double parentWidthSize = lp.width > 0 ? lp.width : parent.getMeasuredWidth();
						double parentHeightSize = lp.height > 0 ? lp.height : parent.getMeasuredHeight();

						// Calc available parent size excluding padding
						double parentWidth = (parentWidthSize * widthRatio) - paddingWidth;
						double parentHeight = (parentHeightSize * heightRatio) - paddingHeight;

						// Limit size by parent view measured size
						if (parentWidth > 0)
						{
							if (availableWidth > parentWidth)
								availableWidth = parentWidth;
						}
						if (parentHeight > 0)
						{
							if (availableHeight > parentHeight)
								availableHeight = parentHeight;
						}
					}
					// The search stops at the first ancestor with a matching id, even if it has no
					// layout params.
					break;
				}
				parent = (View) parent.getParent();
			}
		}

		Drawable drawable = getDrawable();
		if (drawable != null)
		{
			if (useWidthRatio && useHeightRatio)
			{
				double intrinsicWidth = drawable.getIntrinsicWidth();
				double intrinsicHeight = drawable.getIntrinsicHeight();
				if ((intrinsicWidth > 0) && (intrinsicHeight > 0))
				{
					// Ratio to fit bounds
					double ratio = Math.min(Math.abs(availableWidth / intrinsicWidth), Math.abs(availableHeight / intrinsicHeight));

					// Resize view
					widthMeasureSpec = MeasureSpec.makeMeasureSpec((int) (intrinsicWidth * ratio + 0.5) + paddingWidth, MeasureSpec.EXACTLY);
					heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) (intrinsicHeight * ratio + 0.5) + paddingHeight, MeasureSpec.EXACTLY);
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
			}
			else
			{
				if (useWidthRatio)
				{
					double intrinsicWidth = drawable.getIntrinsicWidth();
					if (intrinsicWidth > 0)
					{
						double intrinsicHeight = drawable.getIntrinsicHeight();

						// Calculate height based on intrinsic ratio
						heightSpecValue = (int) (availableWidth * intrinsicHeight / intrinsicWidth + 0.5) + paddingHeight;
						heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSpecValue, MeasureSpec.EXACTLY);

						super.onMeasure(widthMeasureSpec, heightMeasureSpec);
						return;
					}
				}
				else if (useHeightRatio)
				{
					double intrinsicHeight = drawable.getIntrinsicHeight();
					if (intrinsicHeight > 0)
					{
						double intrinsicWidth = drawable.getIntrinsicWidth();

						// Calculate width based on intrinsic ratio
						widthSpecValue = (int) (availableHeight * intrinsicWidth / intrinsicHeight + 0.5) + paddingWidth;
						widthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSpecValue, MeasureSpec.EXACTLY);

						super.onMeasure(widthMeasureSpec, heightMeasureSpec);
						return;
					}
				}
			}
		}

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
