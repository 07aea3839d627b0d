/*
 * Runs an in-app update: a start intent carrying the download URL under "url" triggers an APK
 * download, whose progress reaches one notification under id 100 through a handler, and on success
 * the APK is checked against this app's package name and signatures before the system installer is
 * launched. onCreate must build the channel and builder first, since onStartCommand and every
 * callback reuse that single builder and id. Failure paths rewrite the same notification with an
 * error text and stop the service.
 */
package com.cydevik.efly.update;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.syvinix.http.common.HttpProxy;
import com.syvinix.http.common.imp.BaseProgressCallBack;
import com.cydevik.efly.CommonWebViewAct;
import com.cydevik.efly.R;
import com.cydevik.efly.utils.CLogger;
import com.cydevik.efly.utils.CToastUtils;
import com.cydevik.efly.utils.GlobalPath;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Arrays;

/**
 * 下载Service
 * 外部执行
 * Intent intent = new Intent(activity,DownService.class);
 * 需要传递downlodurl过来
 * intent.putExtra("url",downloadUrl);
 */
public class DownService extends Service {
    private final String tag = getClass().getName();
    NotificationManager notificationManager;
    /**
     * One builder is shared by onStartCommand, the download callbacks and the handler; a change to
     * it is shown only when updateNotification rebuilds and posts it.
     */
    NotificationCompat.Builder notificationBuilder;
    PendingIntent contentIntent;
    private String downloadUrl;

    @Override
    public void onCreate() {
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        //创建渠道
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id must match the one given to the builder below; on Android O and later
            // a notification on a channel that was never created is not shown.
            NotificationChannel channel = new NotificationChannel("efly_update", "版本更新", NotificationManager.IMPORTANCE_HIGH);
            //关闭声音
            channel.setSound(null, null);
            channel.setDescription("应用内下载新的安装包时显示下载进度");
            notificationManager.createNotificationChannel(channel);
        }

        // Tapping the notification opens CommonWebViewAct, and setAutoCancel below dismisses it on
        // that tap.
        Intent intent = new Intent();
        intent.setClass(this, CommonWebViewAct.class);
        contentIntent = PendingIntent.getActivity(this, 1, intent, 0);

        notificationBuilder = new NotificationCompat.Builder(this, "efly_update");
        notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher));
        notificationBuilder.setContentText("正在下载");
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setContentIntent(contentIntent);
        notificationBuilder.setWhen(System.currentTimeMillis());
        notificationBuilder.setProgress(100, 0, false);
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        notificationBuilder.setOngoing(false);
        notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
        notificationBuilder.setChannelId("efly_update");
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent arrives when the system restarts a sticky service; both null cases post an
        // error notification and stop.
        if (intent != null) {
            downloadUrl = intent.getStringExtra("url");
            if (downloadUrl != null) {
                notificationBuilder.setContentTitle("易辅来版本升级");
                notificationBuilder.setTicker("易辅来版本升级");
                updateNotification();
                startDownload();
            } else {
                notificationBuilder.setContentTitle("下载地址错误，下载失败");
                notificationBuilder.setTicker("易辅来版本升级");
                notificationBuilder.setContentText("下载失败");
                updateNotification();
                stopSelf();
            }
        } else {
            notificationBuilder.setContentTitle("下载地址错误，下载失效");
            notificationBuilder.setTicker("下载地址错误，下载失败");
            notificationBuilder.setContentText("下载失败");
            updateNotification();
            stopSelf();
        }
        return START_STICKY;
    }

    private void startDownload() {
        // Created on the thread running onStartCommand, the main thread, so progress callbacks
        // from any thread are applied to the notification there.
        final Handler handler = new ProgressHandler(this);
        final String packagePath = GlobalPath.getInstance().getPackagePath();
        HttpProxy.getInstance().download(downloadUrl, downloadUrl, null, packagePath, "efly.apk", false, new BaseProgressCallBack() {
            @Override
            public void onError(int errCode, @NonNull Throwable e) {
                // Logs, replaces the progress notification with a failure text under the same id,
                // then stops the service.
                CLogger.e(tag, "download apk update failed, errCode=" + errCode + " msg=" + e);
                notificationBuilder.setContentTitle("下载失败");
                notificationBuilder.setTicker("下载失败");
                notificationBuilder.setContentText("下载失败");
                updateNotification();
                stopSelf();
            }

            @Override
            public void onFinish() {
                super.onFinish();
            }

            @Override
            public void onProgress(float progress, long current, long total) {
                // The code treats progress as a fraction of 1: 0.456 becomes message 45, and 1.0
                // becomes 100, which the handler shows as done.
                handler.sendEmptyMessage((int) (progress * 100));
            }

            @Override
            public void onStart() {
                CLogger.e(tag, "start download apk update");
            }

            @Override
            public void onSuccess(@NonNull String result) {
                CLogger.e(tag, "download apk update success===>" + result);
                handler.sendEmptyMessage(100);
                // 下载成功，安装
                installApk(packagePath + "efly.apk");
                // Removes the notification that updateNotification posted under id 100. Queued
                // progress messages go first, or they would post it again.
                handler.removeCallbacksAndMessages(null);
                notificationManager.cancel(100);
                stopSelf();
            }
        });
    }

    private void installApk(String pathname) {
        File file = new File(pathname);
        // A file that fails the package-and-signature check is deleted and the user is told, so no
        // installer starts.
        if (!isSignedAsThisApp(file)) {
            CLogger.e(tag, "downloaded apk does not match this app's package or signature");
            CToastUtils.showCustomerToast("安装包校验失败，升级取消");
            file.delete();
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android O and later, installing needs the user to let this app install unknown
            // apps; both branches still launch the installer, and the toast only tells the user
            // the permission is needed.
            if (getPackageManager().canRequestPackageInstalls()) {
                launchInstaller(file);
            } else {
                // 8.0+ 需授权 REQUEST_INSTALL_PACKAGES
                CToastUtils.showCustomerToast("需要[允许安装未知来源的应用]才能完成升级");
                launchInstaller(file);
            }
        } else {
            launchInstaller(file);
        }
    }

    /**
     * Returns true only when the archive parses, names this app's package and carries signatures
     * equal, element by element in order, to those of the installed app; a missing signature array
     * or any exception yields false.
     */
    private boolean isSignedAsThisApp(File file) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (archive == null || !getPackageName().equals(archive.packageName)
                    || archive.signatures == null || archive.signatures.length == 0) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return installed.signatures != null && Arrays.equals(archive.signatures, installed.signatures);
        } catch (Exception e) {
            CLogger.e(tag, "check apk signature failed: " + e);
            return false;
        }
    }

    private void launchInstaller(File file) {
        // 安装
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // From Android N a file URI cannot be handed to another app, so the APK is shared
            // through FileProvider; the authority must match the provider declared for this app,
            // and the read-grant flag lets the installer open it.
            Intent installIntent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // 使用 FileProvider
            Uri uri = FileProvider.getUriForFile(this, "com.cydevik.efly.provider", file);
            installIntent.setData(uri);
            startActivity(installIntent);
        } else {
            // Before Android N the installer gets a plain file URI with the APK MIME type;
            // NEW_TASK is needed in both branches because a Service has no activity task.
            Intent installIntent = new Intent();
            installIntent.setAction(Intent.ACTION_VIEW);
            installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            installIntent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            startActivity(installIntent);
        }
    }

    private void updateNotification() {
        // Every status change goes through id 100, so one notification is replaced in place rather
        // than new ones stacking; onSuccess cancels that same id.
        notificationManager.notify(100, notificationBuilder.build());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    /**
     * Holds the service weakly so queued progress messages do not keep a stopped service
     * reachable; msg.what carries the percent.
     */
    private static class ProgressHandler extends Handler {
        private final WeakReference<DownService> serviceRef;

        ProgressHandler(DownService service) {
            serviceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            DownService service = serviceRef.get();
            int progress = msg.what;
            // -1 shows a network error text; 100 or more shows completion with a full bar; any
            // other value, such as 45, shows "进度(45%) : " and sets the bar to 45.
            if (progress == -1) {
                service.notificationBuilder.setContentText("网络错误，下载失败");
            } else if (progress >= 100) {
                CLogger.d("mingyu", "----------------100% progress---------------");
                service.notificationBuilder.setContentText("下载完成");
                service.notificationBuilder.setProgress(100, 100, false);
            } else {
                CLogger.e("进度p", "进度p——>" + progress);
                service.notificationBuilder.setContentText("进度(" + progress + "%) : ");
                service.notificationBuilder.setProgress(100, progress, false);
            }
            service.updateNotification();
            if (progress >= 100) {
                CLogger.d("mingyu", "----------------100% progress show---------------");
            }
        }
    }
}
