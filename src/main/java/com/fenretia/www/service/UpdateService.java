/*
 * Background service that downloads a new APK through the system download manager and hands it to
 * the package installer. Callers start it with an int extra "data": 1 installs an already saved
 * file, 2 stops the service, and 3 downloads from the "path" extra under a name built from
 * "version". A receiver registered in onCreate waits for the matching download-complete broadcast.
 * installAPK checks the file's package name and signatures against the running app before
 * launching the installer, and every install path ends by stopping the service.
 */
package com.fenretia.www.service;

import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;

import com.fenretia.www.utils.Common;

import java.io.File;
import java.util.Arrays;

public class UpdateService extends Service {

	public static final String EXTRA_DEL_OLD_APK = "EXTRA_DEL_OLD_APK";
	public static final int PARAM_INSTALL_APK = 1;
	public static final int PARAM_STOP_SELF = PARAM_INSTALL_APK + 1;
	public static final int PARAM_START_DOWNLOAD = PARAM_INSTALL_APK + 2;

	private DownloadManager downloadManager;
	/**
	 * Download id from the manager. 0 means nothing is queued, and once it is set, later download
	 * requests in this service instance are skipped.
	 */
	private long enqueue = 0;
	private CompleteReceiver completeReceiver;
	private String path;

	/**
	 * Resolves to the same folder that the download request writes to, so installAPK finds
	 * downloaded files here.
	 */
	private String filePath = Environment.getExternalStorageDirectory()
			.toString() + Common.FILE_CACHE;
	private String fileName;
	private String version;

	public UpdateService() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);

		completeReceiver = new CompleteReceiver();
		registerReceiver(completeReceiver, new IntentFilter(
				DownloadManager.ACTION_DOWNLOAD_COMPLETE));

	}

	@Override
	public void onDestroy() {
		unregisterReceiver(completeReceiver);

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);

		int param = intent.getIntExtra("data", 0);

		if (param == PARAM_INSTALL_APK) {
			installAPK();
		} else if (param == PARAM_STOP_SELF) {
			stopSelf();
		} else if (param == PARAM_START_DOWNLOAD) {
			path = intent.getStringExtra("path");
			version = intent.getStringExtra("version");
			// A version of 2.1 yields a name ending in 2.1.apk, and downloadAPK installs straight
			// away when that file already exists.
			fileName = "Fenretia" + version + ".apk";
			downloadAPK();
		} else if (intent.getBooleanExtra(EXTRA_DEL_OLD_APK, false)) {
			deleteOldApk();
		}

		// After the process is killed, the intent is redelivered and the same command runs again,
		// such as a pending download request.
		return Service.START_REDELIVER_INTENT;
	}

	private void deleteOldApk() {
	}

	private void downloadAPK() {
		if (enqueue == 0) {

			File file = new File(filePath, fileName);
			if(file.exists()){
				installAPK();
			}else{
				DownloadManager.Request request = new DownloadManager.Request(Uri.parse(path))
				.setTitle("Fenretia")
				.setDescription("更新Zinch" + version)
				.setDestinationInExternalPublicDir("/Fenretia/file", fileName)
				.setVisibleInDownloadsUi(true);
		enqueue = downloadManager.enqueue(request);
			}
			
		}
	}

	private void installAPK() {
		File file = new File(filePath, fileName);

		if (!file.exists()) {
			stopSelf();
			return;
		}
		// A file that fails the check is deleted, so a later download request cannot pick it up as
		// already present.
		if (!hasAppSignature(file)) {
			file.delete();
			stopSelf();
			return;
		}
		Intent i = new Intent(Intent.ACTION_VIEW);
		// Required because the installer activity is started from a service context rather than
		// from an activity.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.setDataAndType(Uri.parse("file://" + file.toString()),
				"application/vnd.android.package-archive");
		startActivity(i);
		stopSelf();
	}

	private boolean hasAppSignature(File file) {
		PackageManager pm = getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(),
				PackageManager.GET_SIGNATURES);
		if (archive == null || !getPackageName().equals(archive.packageName)
				|| archive.signatures == null || archive.signatures.length == 0) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(getPackageName(),
					PackageManager.GET_SIGNATURES);
			// Arrays.equals requires the same signatures in the same order. An unreadable archive
			// or a different package name has already failed above.
			return installed.signatures != null
					&& Arrays.equals(installed.signatures, archive.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	class CompleteReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts for other downloads are ignored. After its own download finishes, the
			// service stops whether or not the download succeeded.
			if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != enqueue) {
				return;
			}
			DownloadManager.Query query = new DownloadManager.Query();
			query.setFilterById(enqueue);
			Cursor c = downloadManager.query(query);
			if (c.moveToFirst()) {
				int columnIndex = c
						.getColumnIndex(DownloadManager.COLUMN_STATUS);
				if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
					installAPK();
				}
			}
			c.close();
			stopSelf();
		}
	}
}
