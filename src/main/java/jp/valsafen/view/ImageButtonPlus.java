/*
 * Each image or background setter hands ImageButton a new PressedGrayLayerDrawable around the
 * given drawable instead of the drawable itself, so the button's pressed and disabled look comes
 * from that wrapper's state handling. The three constructors only forward to ImageButton.
 */
package jp.valsafen.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * Wraps every image and background set through these methods in PressedGrayLayerDrawable, so they
 * turn gray when pressed or disabled. Null clears them unwrapped.
 */
public class ImageButtonPlus extends ImageButton {

    public ImageButtonPlus(Context context) {
        super(context);
    }

    public ImageButtonPlus(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageButtonPlus(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // カラーフィルター適用
        PressedGrayLayerDrawable layerDrawable = drawable == null ? null : new PressedGrayLayerDrawable(drawable);
        super.setImageDrawable(layerDrawable);
    }

    @Override
    public void setImageResource(int resId) {
        // カラーフィルター適用
        PressedGrayLayerDrawable layerDrawable = new PressedGrayLayerDrawable(getResources()
                .getDrawable(resId));
        // The resource is resolved here and passed to super.setImageDrawable, not to this class's
        // override, so the drawable is wrapped once; an id with no drawable makes getDrawable
        // throw Resources.NotFoundException.
        super.setImageDrawable(layerDrawable);
    }

    @Override
    public void setBackgroundDrawable(Drawable background) {
        PressedGrayLayerDrawable layerDrawable = background == null ? null : new PressedGrayLayerDrawable(background);
        super.setBackgroundDrawable(layerDrawable);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void setBackground(Drawable background) {
        PressedGrayLayerDrawable layerDrawable = background == null ? null : new PressedGrayLayerDrawable(background);
        super.setBackground(layerDrawable);
    }
}
