/*
 * Supplies the gray lighting filter that ColorFilterLayerDrawable applies while its drawable is
 * pressed or disabled.
 */
package jp.valsafen.view;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;

/**
 *
 * 押下した際にグレーに遷移するカラーフィルター。
 *
 */
public class PressedGrayLayerDrawable extends ColorFilterLayerDrawable {

    /**
     * LightingColorFilter multiplies each channel by Color.GRAY's 0x88 and adds 0, so a white
     * channel of 255 becomes 255 × 136 / 255 = 136.
     */
    private ColorFilter pressedFilter = new LightingColorFilter(Color.GRAY, 0);

    /**
     * Constructor
     */
    public PressedGrayLayerDrawable(Drawable drawable) {
        super(new Drawable[] { drawable });
    }

    /**
     * Constructor
     */
    public PressedGrayLayerDrawable(Drawable[] drawable) {
        super(drawable);
    }

    @SuppressLint("Override")
    @Override
    public ColorFilter getColorFilter() {
        return pressedFilter;
    }

}
