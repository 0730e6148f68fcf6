/*
 * Memory cache of Bitmaps keyed by URL that Volley's ImageLoader reads and fills through getBitmap
 * and putBitmap. It is sized in bytes, so eviction follows pixel memory rather than entry count.
 */
package jp.valsafen.common;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * 画像のメモリキャッシュ. サイズはバイト単位で、VMの最大メモリの8分の1まで保持します.
 */
public class LruCachePlus extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

	public LruCachePlus() {
		// Example: with a 256 MiB heap limit the cache holds up to 32 MiB; the min only matters if
		// an eighth of maxMemory would not fit in an int.
		super((int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE));
	}

	@Override
	protected int sizeOf(String key, Bitmap value) {
		// Must use the same unit as the maxSize passed to the constructor, i.e. bytes.
		return value.getByteCount();
	}

	@Override
	public Bitmap getBitmap(String url) {
		return get(url);
	}

	@Override
	public void putBitmap(String url, Bitmap bitmap) {
		put(url, bitmap);
	}
}
