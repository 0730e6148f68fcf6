/*
 * Wraps one or more drawables as layers. While filtering is on, it tints them with the subclass's
 * getColorFilter() whenever the state set contains state_pressed or lacks state_enabled, and
 * removes the filter otherwise. Because isStateful returns true, the hosting view passes state
 * changes into onStateChange. After setEnableFilter(false), those changes go straight to
 * LayerDrawable.
 */
package jp.valsafen.view;

import android.annotation.SuppressLint;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

/**
 *
 * カラーフィルター用レイヤードローアブル。<br>
 * ColorFilter をオーバーロードすると選択できる。
 */
@SuppressLint("Override")
public abstract class ColorFilterLayerDrawable extends LayerDrawable {

    /**
     * フィルターが使用可能か
     */
    private boolean isEnableFilter;

    /**
     * Constructor
     */
    public ColorFilterLayerDrawable(Drawable drawable) {
        super(new Drawable[] { drawable });
        isEnableFilter = true;
    }

    /**
     * Constructor
     */
    public ColorFilterLayerDrawable(Drawable[] drawable) {
        super(drawable);
        isEnableFilter = true;
    }

    /**
     * フィルターが使用可能かを取得する。
     * trueの場合、ColorFilter をオーバーロードすると選択できる。
     */
    public boolean isEnableFilter() {
        return isEnableFilter;
    }

    /**
     * フィルターの使用可否を設定する。
     *
     * @param isEnableFilter default = true
     */
    public void setEnableFilter(boolean isEnableFilter) {
        this.isEnableFilter = isEnableFilter;
    }

    /*
        @see android.graphics.drawable.LayerDrawable#onStateChange(int[])
     */
    @Override
    protected boolean onStateChange(int[] stateSet) {
        boolean result;
        if (!isEnableFilter()) {
            result = super.onStateChange(stateSet);
        } else {
            boolean pressed = false;
            boolean enabled = false;
            // Example: {state_enabled} takes the no-filter branch; {state_enabled, state_pressed}
            // or an empty set applies the filter.
            for (int state : stateSet) {
                if (state == android.R.attr.state_pressed) {
                    pressed = true;
                }
                if (state == android.R.attr.state_enabled) {
                    enabled = true;
                }
            }
            // mutate() gives this drawable its own state, so the filter set below does not reach
            // other drawables loaded from the same resource.
            mutate();
            if (pressed) {
                setColorFilter(getColorFilter());
            } else if (!enabled) {
                setColorFilter(getColorFilter());
            } else {
                setColorFilter(null);
            }
            invalidateSelf();
            result = super.onStateChange(stateSet);
        }
        return result;
    }

    @Override
    public boolean isStateful() {
        return true;
    }

    abstract public ColorFilter getColorFilter();

}
