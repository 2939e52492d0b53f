/*
 * Sizes an ImageView around its drawable's intrinsic aspect ratio. The constructor reads the fit
 * mode, an optional ancestor id and two ratios from styled attributes into final fields, and
 * onMeasure uses them on every pass. onMeasure first takes the content box (spec size minus
 * padding) and may shrink it to a fraction of a matching ancestor's size. It then picks width,
 * height or both-way fitting to compute exact specs for ImageView's own measure. With no drawable,
 * a drawable without a usable intrinsic size, or no fit bit set, the incoming specs pass through
 * unchanged.
 */
package net.brirolin.quranmp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{

	/**
	 * Both flags true means the drawable is scaled to fit inside the box in both directions. One
	 * flag alone fixes that side and derives the other.
	 */
	private final boolean   fitWidth;
	private final boolean   fitHeight;

	/**
	 * -1 when the ratioParent attribute is absent, which turns off the ancestor clamp.
	 */
	private final int       ratioParentId;
	/**
	 * Both ratios default to 1.0. If both stay at 1 the ancestor search is skipped even when an
	 * ancestor id is set.
	 */
	private final double    widthRatio;
	private final double    heightRatio;

	/**
	 * Delegates with defStyle 0, so only attributes from the layout and theme apply.
	 */
	public AspectRatioImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		final TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

		// fitMode is a bit set: bit 1 fits width and bit 2 fits height, so a value of 3 fits
		// both.
		this.fitWidth       = (ta.getInt(R.styleable.AspectRatioImageView_fitMode, 0) & 1) == 1;
		this.fitHeight      = (ta.getInt(R.styleable.AspectRatioImageView_fitMode, 0) & 2) == 2;
		this.ratioParentId  = ta.getResourceId(R.styleable.AspectRatioImageView_ratioParent, -1);
		this.widthRatio     = ta.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0F);
		this.heightRatio    = ta.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0F);

		// Recycling must come after every attribute read above, since the TypedArray can't be used
		// afterwards.
		ta.recycle();
	}

	// End constructors ----------------------------------------------------------------------------

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		final int widthMode         = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode        = MeasureSpec.getMode(heightMeasureSpec);
		final int originalWidth     = MeasureSpec.getSize(widthMeasureSpec);
		final int originalHeight    = MeasureSpec.getSize(heightMeasureSpec);

		int measurementWidth    = 0;
		int measurementHeight   = 0;

		double width;
		double height;

		double parentCalculatedWidth   = -1;
		double parentCalculatedHeight  = -1;

		final int paddingSide   = getPaddingLeft() + getPaddingRight();
		final int paddingVert   = getPaddingTop() + getPaddingBottom();

		// This is the content size. Example: a 400 px spec with 16 px padding on each side gives
		// 368. An UNSPECIFIED spec may carry size 0, which makes this negative.
		width   = MeasureSpec.getSize(widthMeasureSpec) - paddingSide;
		height  = MeasureSpec.getSize(heightMeasureSpec) - paddingVert;

		if ((ratioParentId != -1) && ((widthRatio != 1) || (heightRatio != 1)))
		{
			// calculate ratio against parent
			View parentView = (View) getParent();

			// Walks up from the direct parent and stops at the first ancestor whose id matches.
			while (null != parentView)
			{
				if (parentView.getId() == ratioParentId)
				{
					ViewGroup.LayoutParams parentLayoutParams = parentView.getLayoutParams();

					if (null != parentLayoutParams)
					{
						// A fixed px size in the layout params (> 0) wins. MATCH_PARENT and
						// WRAP_CONTENT are negative, so the ancestor's measured size is used
						// instead, and that may still be 0 early in layout.
						if (parentLayoutParams.width > 0)
							parentCalculatedWidth = (parentLayoutParams.width * widthRatio) - paddingSide;
						else
							parentCalculatedWidth = (parentView.getMeasuredWidth() * widthRatio) - paddingSide;

						if (parentLayoutParams.height > 0)
							parentCalculatedHeight = (parentLayoutParams.height * heightRatio) - paddingVert;
						else
							parentCalculatedHeight = (parentView.getMeasuredHeight() * heightRatio) - paddingVert;

						// The clamp only shrinks. Example: ancestor 1000 px, widthRatio 0.5,
						// padding 32 gives 468, so a width of 968 becomes 468. A result of 0 or
						// less is ignored.
						if (parentCalculatedWidth > 0)
							if (width > parentCalculatedWidth)
								width = parentCalculatedWidth;

						if (parentCalculatedHeight > 0)
							if (height > parentCalculatedHeight)
								height = parentCalculatedHeight;
					}
					// The search ends at the first match even when that ancestor has no layout
					// params.
					break;
				}

				// The root's parent is the window's ViewRootImpl, which is not a View: the search ends there.
				parentView = (parentView.getParent() instanceof View) ? (View) parentView.getParent() : null;
			}
		}

		final Drawable drawable = getDrawable();

		if (null != drawable)
		{
			// The smaller scale keeps the whole drawable inside the box. Example: drawable 200x100
			// in a 368x300 box gives scales 1.84 and 3, so the result is 368x184 plus padding.
			if (fitWidth && fitHeight)
			{
				// we are expanding to fill the area
				final double drawableWidth = drawable.getIntrinsicWidth();
				final double drawableHeight = drawable.getIntrinsicHeight();

				// Drawables without an intrinsic size report -1, so they fall through to the
				// default measure at the end.
				if ((drawableWidth > 0) && (drawableHeight > 0))
				{
					final double widthScale = Math.abs(width / drawableWidth);
					final double heightScale = Math.abs(height / drawableHeight);

					final double scale = Math.min(widthScale, heightScale);

					// Adding 0.5 before the int cast rounds to the nearest pixel instead of
					// truncating.
					measurementWidth = (int) ((drawableWidth * scale) + 0.5) + paddingSide;
					measurementHeight = (int) ((drawableHeight * scale) + 0.5) + paddingVert;

					// EXACTLY specs make ImageView take these sizes as they are.
					super.onMeasure
					(
							MeasureSpec.makeMeasureSpec(measurementWidth, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(measurementHeight, MeasureSpec.EXACTLY)
					);
					return;
				}
			}
			else
			if (fitWidth)
			{
				final double drawableWidth = drawable.getIntrinsicWidth();
				if (drawableWidth > 0)
				{
					final double drawableHeight = drawable.getIntrinsicHeight();
					// Height follows the width. Example: drawable 200x100 with width 368 gives 184
					// plus vertical padding. The clamped width feeds this, but the original width
					// spec is what gets passed on.
					measurementHeight = (int) (((drawableHeight * width) / drawableWidth) + 0.5) + paddingVert;

					super.onMeasure
					(
							widthMeasureSpec,
							MeasureSpec.makeMeasureSpec(measurementHeight, MeasureSpec.EXACTLY)
					);
					return;
				}
			}
			else
			if (fitHeight)
			{
				final double drawableHeight = drawable.getIntrinsicHeight();
				if (drawableHeight > 0)
				{
					final double drawableWidth = drawable.getIntrinsicWidth();
					// Mirror of the width case. Example: drawable 200x100 with height 50 gives
					// width 100 plus side padding.
					measurementWidth = (int) (((drawableWidth * height) / drawableHeight) + 0.5) + paddingSide;

					super.onMeasure
					(
							MeasureSpec.makeMeasureSpec(measurementWidth, MeasureSpec.EXACTLY),
							heightMeasureSpec
					);
					return;
				}
			}
		}

		// Reached when there is no drawable, no fit bit, or a zero or negative intrinsic size.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

}
