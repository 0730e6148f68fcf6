/*
 * Adapts an array of spine element paths into rows, each a WebView that loads one path, and turns
 * a single tap on any row into a page jump in the owning BookReadActivity. getView builds or
 * reuses a row and stores the row position as the WebView's tag. onTouch is registered on every
 * WebView; it feeds events to one shared GestureDetector and copies the touched view's tag into
 * the tag field. The detector's onSingleTapUp parses that field and calls goPageJump, so the field
 * is state shared between the touch listener and the gesture callback.
 */
package jp.valsafen.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;

import com.google.common.collect.MapMaker;

import java.util.Map;

import jp.valsafen.BookReadActivity;
import jp.valsafen.R;

/**
 * 書籍用グリッド
 *
 */
public class BookPagesGrid extends ArrayAdapter<String> implements View.OnTouchListener {
    private LayoutInflater mFactory;
    private BookReadActivity mContext;
    private String[] spineElementPaths;
    private GestureDetector mGestureDetector;
    private String tag;

    /**
     * The same array goes to ArrayAdapter, so getItem(position) in getView returns
     * spineElementPaths[position].
     */
    public BookPagesGrid(BookReadActivity context, String[] spineElementPaths) {
        super(context, R.layout.row_book_page, spineElementPaths);
        mFactory = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContext = context;
        this.spineElementPaths = spineElementPaths;

        mGestureDetector = new GestureDetector(mContext, new GestureDetector.OnGestureListener() {

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // tag was stored by onTouch when the down event of this gesture arrived. onTouch
                // passes each event to the detector before updating tag, so on the up event this
                // still reads the position of the view touched at the start. A position of 3 gives
                // goPageJump(3).
                int chapter = Integer.parseInt(tag);
                mContext.goPageJump(chapter);
                return true;
            }

            @Override
            public void onShowPress(MotionEvent e) {
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                    float distanceY) {
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                    float velocityY) {
                return true;
            }

            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

        });
    }

    class ViewHolder {
        WebView view;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // Settings, client and touch listener are applied only when a row is first inflated; a
        // recycled row keeps them.
        if (convertView == null) {
            convertView = mFactory.inflate(R.layout.row_book_page, null);
            holder = new ViewHolder();
            holder.view = (WebView) convertView.findViewById(R.id.Viewport);
            convertView.setTag(holder);

            holder.view.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

            holder.view.getSettings().setAppCacheEnabled(true);
            // Pages are served from the cache only, with no network fetch; the cache limit below
            // is 64 × 1024 × 1024 = 67,108,864 bytes.
            holder.view.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ONLY);
            holder.view.getSettings().setAppCacheMaxSize(64L * 1024 * 1024);

            holder.view.setDrawingCacheEnabled(true);
            // Indicate that the bitmap should be optimized for speed instead of quality
            holder.view.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);
            holder.view.setPersistentDrawingCache(ViewGroup.PERSISTENT_ALL_CACHES);
            holder.view.requestLayout();

            // WebViewClient 設定
            holder.view.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                }
            });
            holder.view.setOnTouchListener(this);
        } else {
            // A reused WebView may still be loading the page of its previous position, so that
            // load is stopped before the new one starts.
            holder = (ViewHolder) convertView.getTag();
            // Stopping loading
            holder.view.stopLoading();
        }
        // The tag is set on every bind, so a recycled row holds the position it now shows.
        holder.view.setTag(Integer.valueOf(position));

        // Loading new page

        String elementPath = getItem(position);

        // キャッシュのチェック
        Map<String, String> cache = new MapMaker().makeMap();
        if (cache.containsKey(elementPath)) {
            holder.view.loadData(cache.get(elementPath), "text/html", "UTF-8");
        } else {
            holder.view.loadUrl(elementPath);
        }
        return convertView;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        mGestureDetector.onTouchEvent(event);
        tag = v.getTag().toString();
        // Returning false leaves the event unconsumed, so the WebView still receives it and can
        // scroll.
        return false;
    }
}
