/*
 * Downloads an update package from the link in the start intent and offers it for installation.
 * onStartCommand checks the link, derives the file name and the path field, and passes the
 * download to the Listen object made in onCreate, with this service as listener. onProgress posts
 * throttled percent notifications. onResult launches the installer on success, posts a final
 * notification and stops the service. completed() reads the path field, so onStartCommand must set
 * it before the result arrives.
 */
package com.ixretec.android.nvlisten.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.widget.Toast;

import com.ixretec.android.nvlisten.R;
import com.ixretec.android.nvlisten.activity.MainActivity;
import com.ixretec.android.nvlisten.module.Download;
import com.ixretec.android.nvlisten.module.Listen;
import com.ixretec.android.nvlisten.util.NotificationHelper;
import com.ixretec.android.nvlisten.util.ToolUtil;

import java.io.File;

public class UpdateService extends Service implements
		Download.DownloadListener {
	// キー
	private static final String KEY_LINK = "link";

	// ダウンロード管理
	private Listen listen;
	// ファイルパス
	private String path;
	// 時間
	private long time = 0;

	@Override
	public void onCreate() {
		super.onCreate();

		this.listen = new Listen(this, 0);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && intent.hasExtra(KEY_LINK)) {
			final String link = intent.getStringExtra(KEY_LINK);
			// リンクがからの場合
			if (link == null || link.equals("")) {
				Toast.makeText(
						this,
						getString(R.string.application_link),
						Toast.LENGTH_SHORT).show();
				stopSelf();
				// 本サービスが強制終了された場合リスタートせず破棄する
				return START_NOT_STICKY;
			}

			// ファイル名
			String fileName = "";
			// Takes everything from the last slash on, keeping the slash: "a/b/app.apk" gives
			// "/app.apk". A link with no slash falls back to the app name plus ".apk".
			int fileNameIndex = link.lastIndexOf("/");
			if (fileNameIndex == -1) {
				fileName = getString(R.string.app_name) + ".apk";
			} else {
				fileName = link.substring(fileNameIndex);
			}
			// ファイルパス
			path =
					Environment.getExternalStorageDirectory() + "/"
							+ getString(R.string.app_name) + "/cache/"
							+ fileName;
			// ダウンロード開始
			listen.update(this, link, getString(R.string.app_name) + "/cache",
					fileName, false, this);
		}
		// Also returned when the intent is null or lacks the link extra; if the system kills the
		// service, it restarts it with the last intent redelivered.
		return START_REDELIVER_INTENT;
	}

	@Override
	public void onResult(boolean isSuccess, String path) {
		if (isSuccess) {
			// Built from the path the callback supplies; if the result is null, nothing is
			// launched. The new-task flag is needed to start an activity from a service context.
			Intent intent = ToolUtil.getInstallIntent(this, new File(path));
			if (intent != null) startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		}
		// 通知
		completed();

		stopSelf();
	}

	@Override
	public void onProgress(int progress) {
		// 通知は2秒に1回まで
		if (time == 0
				|| System.currentTimeMillis() - time >= 2000L) {
			// At most one notification per 2000 ms: calls at 1000, 2500 and 3000 ms notify at 1000
			// and 3000. Because time starts at 0, the first call always posts.
			time = System.currentTimeMillis();
			// 通知
			notifyPercent(progress);
		}
	}

	/**
	 * ダウンロード終了
	 */
	private void completed() {
		// インストールIntent
		Intent installIntent = ToolUtil.getInstallIntent(this, new File(path));
		// Picks completion or failure text by whether an install intent can be built from the path
		// field, independently of the isSuccess flag.
		if (installIntent != null) {
			NotificationHelper.notify(
					this,
					0,
					NotificationHelper.getNotificationBuilder(
							this,
							NotificationHelper.CHANNEL_DOWNLOAD,
							PendingIntent.getActivity(
									getApplicationContext(), 0,
									installIntent,
									PendingIntent.FLAG_UPDATE_CURRENT),
							getString(R.string.app_name)
									+ getString(R.string.update_completed)));
		} else {
			// 通知クリアIntent
			Intent intent =
					new Intent(getApplicationContext(), MainActivity.class);
			NotificationHelper.notify(
					this,
					0,
					NotificationHelper.getNotificationBuilder(
							this,
							NotificationHelper.CHANNEL_DOWNLOAD,
							PendingIntent.getActivity(
									getApplicationContext(), 0,
									intent, PendingIntent.FLAG_UPDATE_CURRENT),
							getString(R.string.update_fail)));
		}
	}

	/**
	 * 通知
	 *
	 * @param progress
	 */
	private void notifyPercent(int progress) {

		// 通知クリアIntent
		final Intent intent =
				new Intent(getApplicationContext(), MainActivity.class);
		// 通知
		NotificationHelper.notify(
				this,
				0,
				NotificationHelper.getNotificationBuilder(
						this,
						NotificationHelper.CHANNEL_DOWNLOAD,
						PendingIntent.getActivity(getApplicationContext(), 0,
								intent, PendingIntent.FLAG_UPDATE_CURRENT),
						getString(R.string.app_name)
								+ getString(R.string.update_progress) + progress
								+ "%"));
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null makes this a start-only service that clients cannot bind to.
		return null;
	}

	/**
	 * サービスの生成
	 *
	 * @param context
	 * @param link
	 * @return
	 */
	public static Intent newIntent(Context context, String link) {
		Intent intent = new Intent(context, UpdateService.class);
		// onStartCommand reads this extra under the same key; a null or empty link there shows a
		// toast and stops the service at once.
		intent.putExtra(KEY_LINK, link);
		return intent;
	}
}
