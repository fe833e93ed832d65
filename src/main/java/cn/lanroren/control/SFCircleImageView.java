/*
 * Renders the usual ImageView drawing off screen and shows it through a circular fill made with a
 * bitmap shader.
 */
package cn.lanroren.control;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆形图片: the image, drawn as usual into a buffer, is painted as the largest circle centred in
 * the view.
 */
public class SFCircleImageView extends ImageView {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Bitmap buffer;

	public SFCircleImageView(Context context) {
		super(context);
	}

	public SFCircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// createBitmap rejects a zero width or height.
		if (getWidth() == 0 || getHeight() == 0)
			return;
		// The buffer and its shader are rebuilt only when the size changes; the shader must point
		// at the new bitmap.
		if (buffer == null || buffer.getWidth() != getWidth() || buffer.getHeight() != getHeight()) {
			buffer = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
			paint.setShader(new BitmapShader(buffer, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		}
		buffer.eraseColor(Color.TRANSPARENT);
		super.onDraw(new Canvas(buffer));
		// The shader samples the buffer at the same coordinates; for example, a 200x100 view shows
		// a circle of radius 50 centred at (100, 50).
		canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, paint);
	}
}
