/*
 * Image view that, after normal measurement, replaces its measured size using the image dimensions
 * and height cap given through its setters. The setters only store values, so they must be called
 * before the next measure pass to take effect.
 */
package com.welsazo.android.streamzoo;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ResizableImageView extends ImageView {
	
	private boolean resizeEnabled = true;

	private int imageWidth;
	private int imageHeight;
	private int maxImageHeight;
	
	public ResizableImageView(Context context) {
		super(context);
	}

	public ResizableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public ResizableImageView(Context context, AttributeSet attrs, int defaultStyle) {
		super(context, attrs, defaultStyle);
	}
	
	public void setImageWidth(final int width) {
		this.imageWidth = width;
	}
	
	public void setImageHeight(final int height) {
		this.imageHeight = height;
	}
	
	public void setMaxImageHeight(final int maxHeight) {
		this.maxImageHeight = maxHeight;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// The height follows the image's aspect ratio. A measured width of 300 with a 400x200
		// image gives a height of 150. A maxImageHeight of 0 (never set) means no cap.
		if (this.imageWidth > 0) {
			int newWidth = getMeasuredWidth();
			int newHeight = newWidth * this.imageHeight / this.imageWidth;

			if (this.maxImageHeight > 0 && newHeight > this.maxImageHeight) {
				newHeight = this.maxImageHeight;
			}

			setMeasuredDimension(newWidth, newHeight);
		} else {
			// With no image width set, only the cap applies. The width scales by the same factor:
			// a 300x600 measure with a cap of 200 gives 300*200/600 = 100 wide and 200 high.
			int height = getMeasuredHeight();
			if (this.maxImageHeight > 0 && height > this.maxImageHeight) {
				final int width = this.maxImageHeight * getMeasuredWidth() / height;
				height = this.maxImageHeight;
				setMeasuredDimension(width, height);
			}
		}
	}	
}
