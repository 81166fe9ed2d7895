/*
 * Runs an in-app upgrade from prompt to installation. A confirm dialog leads to a progress dialog
 * and a worker thread that streams the package from apkUrl into the app's private files directory.
 * The worker never touches views. It writes the shared progress field and posts DOWN_UPDATE,
 * DOWN_OVER or DOWN_ERR to mHandler, which updates the bar, launches the installer or shows an
 * error on the UI thread. The cancel button sets interceptFlag, which the copy loop checks after
 * each chunk. Several steps go through the static UpgradeActivity.at, so that activity must exist
 * first.
 */
package com.ralsadex.update;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.ralsadex.tvAssist.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateManager {
	/* 下载中 */
	private static final int DOWN_UPDATE = 1;

	/* 下载结束 */
	private static final int DOWN_OVER = 2;
	/**
	 * Posted by the worker when the connection or stream cannot be opened, or when the download
	 * throws.
	 */
	private static final int DOWN_ERR = 3;

	// 存储APK文件名
	private final static String saveFileName = "UpdateRelease" + ".apk";
	/**
	 * Connect timeout in milliseconds, so 5000 is five seconds; it bounds only the connect phase,
	 * not reads.
	 */
	private static int mHttpTimeOut = 5000;

	private Context mContext;
	// 更新提示信息
	private String updateMsg = "";
	// 下载安装包的网络路径
	private String apkUrl = "";
	private String mNewVer = "";

	// 提示对话框
	private Dialog noticeDialog;
	// 下载对话框
	private Dialog downloadDialog;
	// 进度条
	private ProgressBar mProgress;

	// 下载线程
	private Thread downLoadThread;

	String savePath = null;

	/**
	 * Percentage written by the download thread and read on the UI thread when DOWN_UPDATE
	 * arrives.
	 */
	private int progress = 0;

	/**
	 * Set by the cancel button on the UI thread; the copy loop exits after writing the chunk it is
	 * on.
	 */
	private boolean interceptFlag = false;

	/**
	 * A Handler built without a Looper binds to the constructing thread's looper, so UpdateManager
	 * must be created on the UI thread, as onCreate does.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWN_UPDATE:
				if (mProgress != null) {
					mProgress.setProgress(progress);
				}
				break;
			case DOWN_OVER:
				downloadDialog.dismiss();
				// The download thread has already closed the file before posting DOWN_OVER, so the
				// installer sees the finished package.
				installApk();
				break;
			case DOWN_ERR:
				downloadDialog.dismiss();
				Toast.makeText(
						mContext,
						mContext.getString(R.string.download_err),
						Toast.LENGTH_LONG).show();
				// An error ends the hosting activity, so no retry is offered.
				UpgradeActivity.at.finish();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Only stores the texts and URL; nothing is shown until checkUpdateInfo is called.
	 */
	public UpdateManager(Context context, String upTips, String newVer, String apkURL) {
		this.mContext = context;
		this.apkUrl = apkURL;
		this.updateMsg = upTips;
		this.mNewVer = newVer;
	}

	public void checkUpdateInfo() {
		showNoticeDialog();
	}

	/**
	 * Returns the external storage root when it is mounted, otherwise the parent of the app's
	 * files directory.
	 */
	public String getSDPath() {
		File sdDir = null;
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED); // 判断sd卡是否存在
		if (sdCardExist) {
			sdDir = Environment.getExternalStorageDirectory();// 获取根目录
			return sdDir.toString();
		}
		return UpgradeActivity.at.getFilesDir().getParent();

	}

	private void showNoticeDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(mContext.getString(R.string.SW_upgrade));
		builder.setMessage(updateMsg);
		// Not cancelable, so Back cannot dismiss it; the user must pick upgrade or later, and
		// later closes the activity.
		builder.setCancelable(false);
		builder.setPositiveButton(mContext.getString(R.string.upgrade),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// 显示下载对话框
						showDownloadDialog();
					}
				});
		builder.setNegativeButton(mContext.getString(R.string.later),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

						UpgradeActivity.at.finish();
					}
				});
		noticeDialog = builder.create();
		noticeDialog.show();
	}

	private void showDownloadDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(mContext.getString(R.string.SW_upgrade));
		final LayoutInflater inflater = LayoutInflater.from(mContext);
		View v = inflater.inflate(R.layout.progress, null);
		// Kept in a field so the handler can move the bar as DOWN_UPDATE messages arrive.
		mProgress = (ProgressBar) v.findViewById(R.id.progress);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setView(v);

		builder.setNegativeButton(mContext.getString(R.string.cancal),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						interceptFlag = true;
						UpgradeActivity.at.finish();
					}
				});
		downloadDialog = builder.create();
		downloadDialog.show();

		// The download starts as soon as the dialog appears, with no further confirmation.
		downloadApk();
	}

	private void start_update_thread(final String apkurl, final String apksavepath) {
		new Thread() {
			public void run() {
				try {
					// On success getApkFromServer has already posted DOWN_OVER, so only a null
					// result or an exception needs handling here.
					File file = getApkFromServer(apkUrl, savePath);
					if (file == null) {
						Log.d("dlmgr", "download faild:create file err");
						mHandler.sendEmptyMessage(DOWN_ERR);
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
					Log.d("dlmgr", "download faild:download err");
					mHandler.sendEmptyMessage(DOWN_ERR);
				}
			}
		}.start();
	}

	/**
	 * Returns null when the connection or input stream cannot be opened; otherwise it copies
	 * 1024-byte chunks into the private file saveFileName and returns a non-null File, which is
	 * all the caller checks.
	 */
	private File getApkFromServer(String apkurl, String savepath) throws Exception {
		File apkfile = null;
		
		URL url = new URL(apkurl);

		HttpURLConnection conn = null;
		int s_apk_total = 0;

		try {
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(mHttpTimeOut);
			s_apk_total = conn.getContentLength();
			Log.d("dlmgr", "the apk filelength = " + s_apk_total);
		} catch (Exception e) {
			return apkfile;
		}

		InputStream inputStream = null;
		try {
			inputStream = conn.getInputStream();
		} catch (Exception e) {
			Log.i("dlmgr", "null--null");
			return null;
		}
		
		int total = 0;
		// Written into the app's files directory, where installApk later looks for the same name.
		FileOutputStream fos = UpgradeActivity.at.openFileOutput(saveFileName, Context.MODE_WORLD_READABLE);
		byte buf[] = new byte[1024];
		try {
			do {
				int numread = inputStream.read(buf);
				total += numread;
				// With a content length of 4096, after the first 1024 bytes this is 25.0, so
				// progress becomes 25.
				double pos = total * 1.0 / s_apk_total * 100.0;
				progress = Double.valueOf(pos).intValue();
				mHandler.sendEmptyMessage(DOWN_UPDATE);

				// read returns -1 at end of stream. DOWN_OVER is posted and the loop exits before
				// any write.
				if (numread <= 0) {
					mHandler.sendEmptyMessage(DOWN_OVER);
					break;
				}

				fos.write(buf, 0, numread);
			} while (!interceptFlag);// 点击取消就停止下载.
			fos.flush();
		} finally {
			inputStream.close();
			fos.close();
		}
		apkfile = new File(saveFileName);
		return apkfile;
	}

	private void downloadApk() {
		start_update_thread(apkUrl, savePath);
	}

	private void installApk() {
		// Rebuilds the path openFileOutput wrote to; if the file is absent the method returns and
		// the activity stays open.
		String apkname = UpgradeActivity.at.getFilesDir() + "/" + saveFileName;
		File apkfile = new File(apkname);
		if (!apkfile.exists()) {
			return;
		}
		Intent i = new Intent(Intent.ACTION_VIEW);
		// The file URI with the package-archive MIME type routes the file to the system package
		// installer.
		i.setDataAndType(Uri.parse("file://" + apkfile.toString()),
				"application/vnd.android.package-archive");
		
		UpgradeActivity.at.startActivity(i);
		UpgradeActivity.at.finish();
	}
}
