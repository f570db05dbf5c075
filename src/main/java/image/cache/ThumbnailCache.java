/*
 * Keeps a process-wide cache of tab thumbnails whose limit is set in bytes. A tab's key is
 * "home_page", "error_page" or the WebView's hashCode, and getThumbnailFor and loadThumbnail
 * compute it the same way. loadThumbnail returns early when the key is cached. Otherwise it
 * captures a bitmap and hands it to a background task. That task scales and re-encodes the bitmap;
 * for the home and error pages with no captured bitmap, it instead reads a saved file under
 * thumbnailDir. The task then stores the result and, if asked, makes the page refresh its
 * thumbnails.
 */
package image.cache;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Environment;
import android.util.LruCache;

import com.android.webviewlib.CustomWebView;

import async.AsyncCallback;
import async.AsyncResult;
import async.AsyncTask;
import async.AsyncTaskBuilder;

import app.browser.ui.BrowserController;

import java.io.ByteArrayOutputStream;

import app.browser.base.BrowserPage;

import common.DisplayUtils;
import common.LogUtils;

/**
 * 缩略图缓存工具类
 * 用途：LruCache缓存机制
 */

public class ThumbnailCache {

    private static volatile ThumbnailCache instance;

    /**
     * Saved files sit in a subfolder named after the package, with separate portrait and landscape
     * files for the home and error pages.
     */
    public final static String thumbnailDir = Environment.getExternalStorageDirectory() + "/.BrightApps/";

    /**
     * Its capacity counts bytes through sizeOf, not the number of entries.
     */
    private LruCache<String, Bitmap> lruCache;   //存放缩略图的LruCache

    private ThumbnailCache() {      //构造方法
        createCache();      //创建
    }

    /**
     * 存入集合中
     *
     */
    private void putThumbnail(String key, Bitmap thumbnail) {
        // shrinkBitmap and decodeFile can return null; nothing is stored then, so a later load
        // tries again.
        if (key != null && thumbnail != null) {   //判空
            lruCache.put(key, thumbnail);   //放进缓存中
            LogUtils.log("ThumbnailLog", "处理后的缩略图大小 = " + (double) thumbnail.getRowBytes() * thumbnail.getHeight() / (1024 * 1024) + "M");
        }
    }

    /**
     *  获取单例缓存对象
     */
    public static ThumbnailCache getInstance() {
        // Double-checked locking; the volatile field makes a fully built instance visible to other
        // threads.
        if (instance == null) {
            synchronized (ThumbnailCache.class) {
                if (instance == null) {
                    instance = new ThumbnailCache();
                }
            }
        }
        return instance;
    }

    /**
     * 内部逻辑：初始化LruCache
     */
    private void createCache() {
        int maxMemory = (int) Runtime.getRuntime().maxMemory();      //获取当前的最大内存，也就可以使用的最大内存
        // For example, a 256 MB heap limit gives a 32 MB cache.
        int maxSize = maxMemory / 8;      //缩略图的缓存大小为最大内存的1/8
        LogUtils.log("ThumbnailLog", "Thumbnail LruCache size = " + (float) maxSize / (1024 * 1024) + "M");
        lruCache = new LruCache<String, Bitmap>(maxSize) {      //创建集合
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // A 1080x1920 ARGB_8888 bitmap has 4320 row bytes and costs about 7.9 MB; the
                // RGB_565 thumbnails stored here cost half that.
                return bitmap.getRowBytes() * bitmap.getHeight();   //计算单个Bitmap所占的内容
            }
        };
    }

    /**
     * 静态工具方法：对缓存图片进行压缩
     */
    private static Bitmap shrinkBitmap(Bitmap bitmap, int deviceWidth) {
        try {
            if (bitmap != null && !bitmap.isRecycled()) {
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                Matrix matrix = new Matrix();
                // A width of 0 means no screen width was known and is treated as 1920. The scale
                // is min(1, 1440/width): a 1080-wide screen keeps full size, and a 2160-wide
                // screen scales by about 0.67.
                float max = deviceWidth == 0 ? 1920 : deviceWidth;
                float scaleWidth = Math.min(1f, 1440f / max);
                float scaleHeight = scaleWidth;
                matrix.postScale(scaleWidth, scaleHeight);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                Bitmap scaled = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);
                // The lossless PNG round trip lets the decode pick RGB_565, which halves bytes per
                // pixel and drops alpha.
                scaled.compress(Bitmap.CompressFormat.PNG, 100, baos);
                byte[] bytes = baos.toByteArray();
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                return BitmapFactory.decodeByteArray(bytes, 0, baos.size(), options);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.log("ThumbnailLog", "shrink thumbnail error.");
        }
        // Returned for a null or recycled bitmap and after any failure.
        return null;
    }

    /**
     * 清除缓存数据
     */
    public void clear() {
        if (lruCache != null && lruCache.size() > 0) {
            lruCache.evictAll();
        }
    }

    /**
     * 根据key获取图片缩略图
     */
    public Bitmap getThumbnail(String key) {
        if (key != null) {
            // Null keys are screened out because LruCache rejects them.
            return lruCache.get(key);
        }
        return null;
    }

    public Bitmap getThumbnailFor(CustomWebView webView) {     //获取缩略图
        String cacheKey;
        if (webView.isHomePage()) {     //如果当前webview为首页
            cacheKey = "home_page";     //将其存入homePage中
        } else if (webView.isErrorPage()) {     //networkError
            cacheKey = "error_page";
        } else {      //其他情况
            // Every home or error page shares one cached image; other tabs are keyed by their
            // WebView object.
            cacheKey = String.valueOf(webView.hashCode());      //存入hashCode
        }
        return getInstance().getThumbnail(cacheKey);       //返回缓存的缩略图
    }

    public void loadThumbnail(BrowserPage browserPage, CustomWebView webView, boolean reload) {
        String cacheKey;
        if (webView.isHomePage()) {
            cacheKey = "home_page";
        } else if (webView.isErrorPage()) {
            cacheKey = "error_page";
        } else {
            cacheKey = String.valueOf(webView.hashCode());
        }

        // A cache hit does no capture work, but reload still refreshes the page's thumbnails.
        if (getThumbnail(cacheKey) != null) {
            if (reload) {
                browserPage.refreshThumbnails();
            }
            return;
        }

        // The bitmap is captured here, before the task starts, and passed as its only parameter.
        Bitmap sourceBitmap;
        if (webView.isHomePage()) {
            sourceBitmap = BrowserController.getInstance().getTabManager().getHomePage().captureBitmap();
            cacheKey = "home_page";
        } else if (webView.isErrorPage()) {
            sourceBitmap = BrowserController.getInstance().getTabManager().getErrorView().captureBitmap();
            cacheKey = "error_page";
        } else {
            cacheKey = String.valueOf(webView.hashCode());
            sourceBitmap = webView.getThumbnail();
        }
        final String key = cacheKey;
        AsyncTaskBuilder.with(browserPage)
                .task(new AsyncTask<BrowserPage, Bitmap, Void, Void>() {
                    @Override
                    public Void doInBackground(BrowserPage object, AsyncResult<Void> result, Bitmap... params) {
                        try {
                            // Checked again in the background because another task may have stored
                            // the same key in the meantime.
                            if (getInstance().getThumbnail(key) != null) {   //先判断缓存中是否有值 有着直接返回null
                                return null;
                            }
                            Bitmap bitmap = params[0];
                            if (bitmap != null && !bitmap.isRecycled()) {
                                LogUtils.log("ThumbnailLog", "处理前的缩略图大小 = " + (double) params[0].getRowBytes() * params[0].getHeight() / (1024 * 1024) + "M");
                                // With no page the width is 0, so shrinkBitmap uses its 1920
                                // default.
                                getInstance().putThumbnail(key, shrinkBitmap(params[0], object != null ? DisplayUtils.screenWidth(object.activity) : 0));
                            } else {
                                // 没有可用的缩略图时从本地文件读取
                                if (object != null && !object.isDetached()) {
                                    BitmapFactory.Options options = new BitmapFactory.Options();
                                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                                    String fileName = null;
                                    // The page's current orientation picks the portrait or the
                                    // landscape file.
                                    if (object.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                                        if ("home_page".equals(key)) {
                                            fileName = thumbnailDir + object.activity.getPackageName() + "/" + "HomePageThumbnailPort.prisario";
                                        }
                                        if ("error_page".equals(key)) {
                                            fileName = thumbnailDir + object.activity.getPackageName() + "/" + "ErrorPageThumbnailPort.prisario";
                                        }
                                    } else {
                                        if ("home_page".equals(key)) {
                                            fileName = thumbnailDir + object.activity.getPackageName() + "/" + "HomePageThumbnailLand.prisario";
                                        }
                                        if ("error_page".equals(key)) {
                                            fileName = thumbnailDir + object.activity.getPackageName() + "/" + "ErrorPageThumbnailLand.prisario";
                                        }
                                    }
                                    if (fileName != null) {
                                        getInstance().putThumbnail(key, BitmapFactory.decodeFile(fileName, options));
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // Failures are only logged, so the key stays uncached.
                            LogUtils.error(e.getMessage());
                        }
                        return null;

                    }
                })
                .callback(new AsyncCallback<BrowserPage, Void>() {
                    @Override
                    public void onResult(BrowserPage object, Void result) {
                        // Refreshes only when reload was requested and the page is still attached.
                        if (reload && object != null && !object.isDetached()) {
                            object.refreshThumbnails();
                        }
                    }
                })
                .execute(sourceBitmap);
    }

}
