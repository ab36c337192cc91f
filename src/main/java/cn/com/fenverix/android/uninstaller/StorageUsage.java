/*
 * Shows how much space is total, available and used on internal storage and on the SD card path,
 * reading block counts through StatFs. onCreate sets the window up, binds the views, then loads
 * and displays each volume in turn. init must run first, because the update methods use the views
 * and the handler it sets. Each update method fills in its text views and starts a background
 * thread. That thread steps a progress bar up to the used block count by posting to the handler.
 */
package cn.com.fenverix.android.uninstaller;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.StatFs;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.com.fenverix.android.api.Utils;

public class StorageUsage extends Activity {
	private ProgressBar sdCardUsageBar, internalUsageBar;
	private TextView sdCardTotalView, sdCardAvailableView, sdCardUsedView;
	private TextView internalTotalView, internalAvailableView, internalUsedView;
	private View sdCardPanel;
	private Handler handler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Window window = getWindow();
		// The title feature is requested before setContentView, because Android refuses window
		// features once content has been set.
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.storage_usage);
		init();
		Bean bean = loadUsage(Utils.getInternalStoragePath());
		updateInternalBeanToUI(bean);

		bean = loadUsage(Utils.getSDCardPath());
		updateSDCardBeanToUI(bean);
	}

	/**
	 * The int block counts feed the progress bar directly, while the formatted strings come from
	 * the byte sizes computed below.
	 */
	private Bean loadUsage(String path) {
		Bean bean = new Bean();

		StatFs statfs = new StatFs(path);

		bean.totalValue = statfs.getBlockCount();
		bean.availableValue = statfs.getAvailableBlocks();
		bean.usedValue = bean.totalValue - bean.availableValue;

		int blockSize = statfs.getBlockSize();
		// The cast to long comes before the multiply, so block count times block size cannot
		// overflow int on large volumes.
		long available = (long) bean.availableValue * blockSize;
		long total = (long) bean.totalValue * blockSize;

		long used = total - available;

		bean.total = format(total);
		bean.available = format(available);
		bean.used = format(used);

		return bean;
	}

	/**
	 * Rounds to two decimals: 1572864 bytes gives 1.5 MB, then 150.5, truncated to 150, which
	 * shows as "1.5 MB".
	 */
	private static final String format(long size) {
		float mb = (int) (100 * (size / 1024f / 1024f) + 0.5f) / 100f;
		return mb + " MB";
	}

	private void init() {
		// The handler is created on the main thread during onCreate, so every Runnable posted to
		// it touches the views on the UI thread.
		handler = new Handler();

		sdCardTotalView = (TextView) findViewById(R.id.sdcard_total);
		sdCardAvailableView = (TextView) findViewById(R.id.sdcard_available);
		sdCardUsedView = (TextView) findViewById(R.id.sdcard_used);
		sdCardUsageBar = (ProgressBar) findViewById(R.id.sdcard_usage_bar);
		sdCardPanel = findViewById(R.id.sdcard_panel);

		internalTotalView = (TextView) findViewById(R.id.internal_total);
		internalAvailableView = (TextView) findViewById(R.id.internal_available);
		internalUsedView = (TextView) findViewById(R.id.internal_used);
		internalUsageBar = (ProgressBar) findViewById(R.id.internal_usage_bar);
	}

	private void updateSDCardBeanToUI(Bean bean) {
		sdCardTotalView.setText(bean.total);
		sdCardAvailableView.setText(bean.available);
		sdCardUsedView.setText(bean.used);
		// The max is set in blocks, not bytes, so it shares units with usedValue.
		sdCardUsageBar.setMax(bean.totalValue);

		final int used = bean.usedValue;
		new Thread(new Runnable() {

			@Override
			public void run() {
				// The bar moves in about 20 steps, for example 1000 used blocks gives a jump of
				// 50. A jump of 10 or less falls back to 1, so 200 used blocks take 201 steps of
				// 100 ms each.
				int jump = used / 20;
				if (jump <= 10) {
					jump = 1;
				}

				for (int i = 0; i <= used; i += jump) {
					final int progress = i;
					handler.post(new Runnable() {

						@Override
						public void run() {
							sdCardUsageBar.setProgress(progress);
						}
					});
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						// the loop then runs once more at the final value
						i = used - jump;
						handler.post(new Runnable() {

							@Override
							public void run() {
								sdCardUsageBar.setProgress(used);
							}
						});
					}
				}
			}
		}).start();
	}

	/**
	 * Same animation as the SD card method, applied to the internal storage views.
	 */
	private void updateInternalBeanToUI(Bean bean) {
		internalTotalView.setText(bean.total);
		internalAvailableView.setText(bean.available);
		internalUsedView.setText(bean.used);
		internalUsageBar.setMax(bean.totalValue);

		final int used = bean.usedValue;
		new Thread(new Runnable() {

			@Override
			public void run() {
				int jump = used / 20;
				if (jump <= 10) {
					jump = 1;
				}

				for (int i = 0; i <= used; i += jump) {
					final int progress = i;
					handler.post(new Runnable() {

						@Override
						public void run() {
							internalUsageBar.setProgress(progress);
						}
					});
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						// the loop then runs once more at the final value
						i = used - jump;
						handler.post(new Runnable() {

							@Override
							public void run() {
								internalUsageBar.setProgress(used);
							}
						});
					}
				}
			}
		}).start();
	}

	/**
	 * Holds one volume's display strings in MB and its raw block counts.
	 */
	private class Bean {
		String total, available, used;
		int totalValue, availableValue, usedValue;
	}
}
