package com.zallevio.camerax;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The view laid over the camera preview that draws a box round each barcode found in a frame,
 * mapped from the frame's coordinates to the view's.
 */
public class GraphicOverlay extends View {
    private final List<Rect> boxes = new ArrayList<>();
    private final Paint paint = new Paint();
    private int imageWidth;
    private int imageHeight;
    private boolean isImageFlipped;

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.GREEN);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(6);
    }

    /** Size of the upright frame, and whether it is mirrored (front lens). */
    public void setImageSourceInfo(int imageWidth, int imageHeight, boolean isFlipped) {
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.isImageFlipped = isFlipped;
        postInvalidate();
    }

    public void clear() {
        boxes.clear();
        postInvalidate();
    }

    /** Adds a box in frame coordinates. */
    public void add(Rect box) {
        boxes.add(box);
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (imageWidth == 0 || imageHeight == 0) {
            return;
        }
        // Like the preview, the frame is scaled to cover the whole view and centred, so what
        // overflows is cropped evenly on both sides.
        float scale = Math.max((float) getWidth() / imageWidth, (float) getHeight() / imageHeight);
        float offsetX = (getWidth() - imageWidth * scale) / 2;
        float offsetY = (getHeight() - imageHeight * scale) / 2;
        for (Rect box : boxes) {
            float left = isImageFlipped ? imageWidth - box.right : box.left;
            float right = isImageFlipped ? imageWidth - box.left : box.right;
            canvas.drawRect(offsetX + left * scale, offsetY + box.top * scale,
                    offsetX + right * scale, offsetY + box.bottom * scale, paint);
        }
    }
}
