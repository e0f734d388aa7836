/*
 * An ImageView that downloads a bitmap from a URL on a background thread and shows it on the main
 * thread. setUrl records the URL and shows picId at once. Each call starts its own thread; when
 * the result arrives, mUrl decides whether it is still wanted. A failed or undecodable download
 * leaves picId in place.
 */
package com.obsario.common.widgets;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 异步加载网络图片的 ImageView。url 为空或 "-1" 时显示 picId；
 * 加载中显示 picId（picId 为 0 时没有图片，调用方据此判断“加载中”），失败也显示 picId。
 */
public class AsyncImageView extends ImageView {

	/**
	 * Posts results back to the main thread, because setImageBitmap must not be called from the
	 * download thread.
	 */
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	/** 默认图片的资源 id */
	public int picId;
	/** 当前要显示的地址，较早的加载结果回来时若地址已变则丢弃 */
	private String mUrl;

	public AsyncImageView(Context context) {
		super(context);
	}

	public AsyncImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setUrl(final String url) {
		// Set before the thread starts, so any earlier download still running is discarded in the
		// check below.
		mUrl = url;
		setImageResource(picId);
		if (url == null || url.length() == 0 || url.equals("-1")) {
			return;
		}
		// There is no cache or reuse: calling setUrl again with the same address downloads it
		// again.
		new Thread() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(20000);
					InputStream in = conn.getInputStream();
					try {
						bitmap = BitmapFactory.decodeStream(in);
					} finally {
						in.close();
						conn.disconnect();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Stays null on any exception or when BitmapFactory cannot decode the stream, and
				// then the placeholder remains.
				final Bitmap result = bitmap;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						// If setUrl was called again meanwhile, as when a list row is recycled,
						// this older result is dropped.
						if (!url.equals(mUrl)) {
							return;
						}
						if (result != null) {
							setImageBitmap(result);
						}
					}
				});
			}
		}.start();
	}
}
