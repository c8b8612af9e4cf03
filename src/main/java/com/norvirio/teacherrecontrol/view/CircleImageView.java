/*
 * An ImageView that crops its bitmap to a centred circle each time it draws and stretches that
 * circle over the view's full bounds. onDraw takes the bitmap, toCircleBitmap paints a filled
 * circle on a square bitmap and draws the image through it with SRC_IN, and a view with no
 * drawable falls back to normal ImageView drawing.
 */
package com.norvirio.teacherrecontrol.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CircleImageView extends ImageView {

	private Paint paint = new Paint();

	public CircleImageView(Context context) {
		super(context);
	}

	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable drawable = getDrawable();

		if(drawable != null) {
			// The cast requires the drawable to be a BitmapDrawable.
			Bitmap b = ((BitmapDrawable)drawable).getBitmap();
			b = toCircleBitmap(b);
			Rect srcRect = new Rect(0, 0, b.getWidth(), b.getHeight());
			Rect dstRect = new Rect(0, 0, getWidth(), getHeight());
			// paint is shared with toCircleBitmap, which leaves an SRC_IN transfer mode on it;
			// reset clears that before drawing onto the view's canvas.
			paint.reset();
			canvas.drawBitmap(b, srcRect, dstRect, paint);
		} else {
			super.onDraw(canvas);
		}
	}

	private Bitmap toCircleBitmap(Bitmap bitmap) {
		Rect dstRect;

		int bw = bitmap.getWidth();
		int bh = bitmap.getHeight();

		// 将整张图居中放置，使中间的正方形区域落在画布内
		if(bw > bh) {
			int drop = (bw - bh) / 2;
			dstRect = new Rect(0 - drop, 0, bh + drop, bh);
		} else {
			int drop = (bh - bw) / 2;
			dstRect = new Rect(0, 0 - drop, bw, bw + drop);
		}

		int width = 0;

		if(bw > bh) {
			width = bitmap.getHeight();
		} else {
			width = bitmap.getWidth();
		}

		Bitmap smaller = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(smaller);

		Rect srcRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

		paint.setAntiAlias(true);

		// 必须清理画布
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(0xff424242);

		//画圆
		canvas.drawCircle(width / 2, width / 2, width / 2, paint);
		
		// SRC_IN keeps the image's pixels only where the circle was painted, so the corners stay
		// transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, srcRect, dstRect, paint);

		return smaller;
	}
}
