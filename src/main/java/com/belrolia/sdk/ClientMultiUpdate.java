/*
 * Runs an in-app APK update for a Unity game. StartUpdate stores the download parameters and posts
 * a message to a main-thread Handler. The handler shows a prompt dialog, the download runs on a
 * worker thread through SmartFileDownloader, and the system installer opens when the download
 * finishes. All UI work goes through the handler's message codes, because the downloader's
 * callbacks arrive off the main thread. Fields set by StartUpdate are read later by the dialogs,
 * downFile and update(), so StartUpdate must come first.
 */
package com.belrolia.sdk;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.IOException;

public class ClientMultiUpdate {
	// 各种消息类型
	private static final int MSG_STARTUPDATE = 0;
	private static final int MSG_STARTDOWNLOAD = 1;
	private static final int MSG_FINISHUPDATE = 2;
	private static final int MSG_UPDATEPROGRESS = 3;
	private static final int MSG_DOWNLOADFAILED = 4;
	Context mContext = null;
	ProgressDialog pd = null;
	// 服务器上的apk名字
	String UPDATE_SERVERAPK = "";
	// 服务器地址
	String UPDATE_HOST_URL = "";
	// 本地apk保存的完整字符串
	String writePathName = "";
	// Log标签
	String TAG = "UPDATE_CLIENT";
	/**
	 * StartUpdate fills these three fields: org goes to last_pub_version, newver to min_version,
	 * and last_ver to version.
	 */
	float  min_version=0.0f;
	float  version=0.0f;
	float last_pub_version=0.0f;
	private SmartFileDownloader loader = null;
	private String gameObject="";
	
	public ClientMultiUpdate(Context context) {
		mContext = context;	
	}

	/**
	 * gameobj names the Unity object that receives onNotUpdate. versionURL and verName are joined
	 * with "/" to form the download URL, and verName is also the local file name that update()
	 * installs.
	 */
	public void StartUpdate(String gameobj,float org, float newver, float last_ver,String versionURL, String verName) {
		//删除用缓存
	    gameObject=gameobj;
	    // Deletes a leftover package named after the current version; for example, org 1.2 gives
	    // files/client_v1.2.apk, since float concatenation yields "1.2".
	    File tempFile = new File(mContext.getFilesDir() + "/client_v" + org + ".apk");
	    if (tempFile.exists()) {
	    	Log.d("updater","DELETE TEMP:" + tempFile.getName());
	    	tempFile.delete();
	    }
	    UPDATE_HOST_URL=versionURL;
        UPDATE_SERVERAPK=verName;
	    last_pub_version=org;
		min_version = newver;
		version = last_ver;
		// Posting instead of calling directly lets StartUpdate be called from any thread while the
		// dialogs are built on the main looper.
		Message msg = handler.obtainMessage(MSG_STARTUPDATE);
		handler.sendMessage(msg);
	}
	/**
	 * Builds the prompt from the current and newest versions and picks one of two dialogs. If the
	 * current version is in [min_version, version), the user may decline; otherwise only a confirm
	 * button is offered. Example: current 1.0, min 0.9, newest 1.2 gives the optional dialog,
	 * while current 0.8 gives the confirm-only one.
	 */
	public void doNewVersionUpdate() {
		String verName = Float.toString(last_pub_version);
		String newVerName =Float.toString(version);
		float curVersionCode =last_pub_version;
		StringBuffer sb = new StringBuffer();
		sb.append("版本更新");
		sb.append(verName);
		sb.append(",发现新版本");
		sb.append(newVerName);
		sb.append(",是否更新");
		if (curVersionCode >= min_version && curVersionCode < version) {
			Dialog dialog = new AlertDialog.Builder(UnityPlayer.currentActivity)
					.setTitle("软件更新")
					.setCancelable(false)
					.setMessage(sb.toString())
					// 设置内容
					.setPositiveButton("更新",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// 设置下载框样式
									pd = new ProgressDialog(mContext);
									pd.setTitle("正在下载");
									pd.setMessage("请稍后，正在下载更新文件");
									pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
									pd.setProgress(0);
									pd.setIndeterminate(false);
									pd.setCancelable(false);
									// 点击更新按钮后，开启子线程下载新版apk
									new Thread(new Runnable() {
										@Override
										public void run() {
									

											Looper.prepare();
										
											// 下载完成后该方法会自动跳出安装提示界面

											
													downFile(UPDATE_HOST_URL +  "/"+ UPDATE_SERVERAPK);
												
											Looper.myLooper().quit();
											Looper.loop();
										}
									}).start();
								}
							})
					// 点击"暂不更新"按钮之后通知Unity
					.setNegativeButton("暂不更新",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// Notifies Unity that the user declined, so the game can go on
									// with the installed version.
									UnityPlayer.UnitySendMessage(gameObject,"onNotUpdate","");
								}
							}).create();// 创建
			dialog.setCanceledOnTouchOutside(false);// 设置点击屏幕其他区域是否消失,false不消失
			dialog.show();// 显示
		} else {
			Dialog dialog = new AlertDialog.Builder(UnityPlayer.currentActivity)
					.setTitle("软件更新")
					.setCancelable(false)
					.setMessage(sb.toString())
					// 设置内容
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// 设置下载框样式
									pd = new ProgressDialog(
											UnityPlayer.currentActivity);
									pd.setTitle("正在下载");
									pd.setMessage("请稍后，正在下载更新文件");
									pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
									pd.setProgress(0);
									pd.setIndeterminate(false);
									pd.setCancelable(false);
									// 点击更新按钮后，开启子线程下载新版apk
									new Thread(new Runnable() {
										@Override
										public void run() {
							
											Looper.prepare();
											// 下载完成后该方法会自动跳出安装提示界面
											
													downFile(UPDATE_HOST_URL + "/"+ UPDATE_SERVERAPK);
											
											Looper.myLooper().quit();
											Looper.loop();
										}
									}).start();
									// In this branch the progress dialog is shown at once, before
									// any progress arrives.
									pd.show();// 显示进度条
								}
							}).create();// 创建
			dialog.setCanceledOnTouchOutside(false);// 设置点击屏幕其他区域是否消失,false不消失
			dialog.show();// 显示
		}
	}

	/**
	 * Bound to the current activity's main looper, so UnityPlayer.currentActivity must be set
	 * before constructing this class; every access to pd happens here on the main thread.
	 */
	Handler handler = new Handler(UnityPlayer.currentActivity.getMainLooper()) {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_STARTUPDATE:
				doNewVersionUpdate();
				break;
			case MSG_FINISHUPDATE:
				// 取消进度框
				pd.cancel();
				// 安装新版
				update();
				break;
			case MSG_UPDATEPROGRESS:
				    if (!pd.isShowing()){ 
                        pd.show();
   				    }
					int size = msg.getData().getInt("size");
					int total_size = msg.getData().getInt("total");
					// The maximum is reset on every update so the bar scales to whatever total the
					// downloader reports.
					pd.setMax(total_size);
					pd.setProgress(size);
				break;
			case MSG_DOWNLOADFAILED:
				// 下载失败，关闭进度框
				pd.cancel();
				break;
			default:
			}
		}
	};

	

	/**
	 * Blocks the calling thread. It creates a downloader that writes into the app's files
	 * directory, with 2 passed as the last argument, asks for the file size, then downloads with
	 * progress reported through the listener. Any exception sends MSG_DOWNLOADFAILED, which closes
	 * the progress dialog without telling Unity.
	 */
	public void downFile(String url) {
		try {
			loader = new SmartFileDownloader(mContext, url,
					mContext.getFilesDir(), 2);
			loader.getFileSize();//获取文件的长度
			loader.download(new SmartDownloadProgressListener() {				
				@Override
				public void onDownloadSize(int size,int total_size) {// 可以实时得到文件下载的长度
				    // A new Message is built for each callback because each one carries its own
				    // Bundle of sizes.
				    Message msg = new Message();
				    msg.what = MSG_UPDATEPROGRESS;
				    msg.getData().putInt("size", size);
				    msg.getData().putInt("total", total_size);
					handler.sendMessage(msg);
			    }
				@Override
				public void onDownloadFinish() {
					Message msg = new Message();
					msg.what = MSG_FINISHUPDATE;
					handler.sendMessage(msg);
				}
			}
			);
		} catch (Exception e) {
			e.printStackTrace();
			handler.sendEmptyMessage(MSG_DOWNLOADFAILED);
		}
	}

	// 在子线程中发送更新完成消息
	public void down() {
		// Has the same effect as a finished download: the progress dialog is cancelled and the
		// installer opens, so pd must already exist.
		new Thread() {
			public void run() {
				Message message = handler.obtainMessage(MSG_FINISHUPDATE);
				handler.sendMessage(message);
			}

		}.start();
	}

	// 下载完成后自动跳出安装界面
	public void update() {
		// Sets the downloaded file to mode 644 so the package installer, which runs as another
		// app, can read it from the private files directory. The file is then opened with
		// ACTION_VIEW and the APK MIME type.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		
	    // This path must match where the downloader saved the file: the files directory plus
	    // verName.
	    String filePath = mContext.getFilesDir()+"/"+UPDATE_SERVERAPK;
		String mode="644";
		Log.d("installer", "chmod "+mode+" "+filePath);
		    try {
		        String command="chmod "+mode+" " + filePath;
		        Runtime runtime = Runtime.getRuntime();
		        
		    	runtime.exec(command);
		    } catch (IOException e) {
		        e.printStackTrace();
		    }
		    
		    	
		    

			File updateFile = new File(mContext.getFilesDir()+"/"+UPDATE_SERVERAPK);
		    Log.d("installer", mContext.getFilesDir()+","+UPDATE_SERVERAPK);

			// A missing file is only logged; the installer intent is still started.
			if (!updateFile.exists()) {
				Log.e("installer", "更新包不存在");
			}
			intent.setDataAndType(Uri.fromFile(updateFile),
					"application/vnd.android.package-archive");
		


		mContext.startActivity(intent);

	}

	
}
