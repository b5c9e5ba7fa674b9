/*
 * Runs HTTP GET or POST requests on background threads, each keyed by a caller-chosen name, and
 * returns the response text through a Handler on the thread that created the instance. connect
 * stores the result listener under the name, starts an optional looping sound, flags any running
 * request of that name, and starts a ConnectThread whose thread name is that name. The thread
 * reads the response line by line and joins the lines with no separator. It then posts
 * RETURN_RESULT, CANCEL_CONNECT or SHOW_DIALOG messages tagged with its thread name. The Handler
 * turns these into listener calls, the connecting dialog, and teardown of the sound and dialog.
 */
package com.ixretec.android.nvlisten.module;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.ixretec.android.nvlisten.R;
import com.ixretec.android.nvlisten.util.ToolUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;

/**
 * 功能
 * 		與網路聯接功能
 */
public class NetworkConnection {	
	//與網路聯接的執行緒
	private class ConnectThread extends Thread {		
		//URL執行緒傳遞參數
		private String param;
		//設置是否取消執行緒
		private volatile boolean isCancel;
		//記錄開始時間
		private long time;

		//構造器
		public ConnectThread() {
		
		}
	//執行	
		public void run() {
			// Start time for the DEFAULT_TIMEOUT check in the read loops; it is taken when the
			// thread runs, not when connect is called.
			time = System.currentTimeMillis();

			// post, address, charset and the timeouts are read from the outer instance while this
			// thread runs, so a setter called after connect can still change this request.
			if (post) {//使用post方式
				doPost(param);
			} else {//使用get方式
				doGet(param);
			}
		}
	//GET方式與網站傳遞參數
	//使用URL方式、通過網路方式傳遞某些參數
		// 讀取回應後以sendResult傳回結果，出錯時傳回空字串
		private void doGet(String param) {
			URL url = null;
			HttpURLConnection conn = null;
			BufferedReader in = null;
			StringBuffer sb = new StringBuffer();
//參數前加上?
			if (param == null) {
				// Normalizes the query: null becomes no query and "a=1" becomes "?a=1", while ""
				// and "?a=1" stay as they are.
				param = "";
			} else if (!param.equals("") && !param.startsWith("?")) {
				param = "?" + param;
			}
			try {//組合URL字符串
				// The query is appended directly to address, so address should not already carry
				// one; otherwise the URL would contain two '?' parts.
				url = new URL(address + param);
			} catch (MalformedURLException e) {
				e.printStackTrace();
				// Early failures still post a result, an empty string, so this name's listener
				// still gets a call.
				sendResult("");
				return;
			} catch (Exception e) {
				e.printStackTrace();
				sendResult("");
				return;
			}
			try {//使用HttpURLConnection建立新的連接、不是返回已經建立的連接
				conn = (HttpURLConnection) url.openConnection();
			} catch (IOException e) {
				e.printStackTrace();
				sendResult("");
				return;
			} catch (Exception e) {
				e.printStackTrace();
				sendResult("");
				return;
			}
//設置超時時間
			conn.setConnectTimeout(connectionTimeout);
//設置讀超時時間
			conn.setReadTimeout(readTimeout);
			// connectionTimeout bounds connect() and readTimeout bounds each wait for data, both
			// in milliseconds; 0 means no limit.
			try {//建立具體的數據連接
				conn.connect();
//輸入讀取
				if (charset != null && !charset.equals("")) {
			//使用指定的編碼
					in = new BufferedReader(new InputStreamReader(conn
							.getInputStream(), charset));
				} else {//使用預設的編碼
					in = new BufferedReader(new InputStreamReader(conn
							.getInputStream()));
				}
//讀取資料
				String strReply = "";
				// readLine drops line terminators, so a body of "a\nb" comes back as "ab". A
				// cancel is only noticed after a line arrives, so a blocked read ends only with
				// data, end of stream or the read timeout.
				while ((strReply = in.readLine()) != null) {
			//已取消則停止讀取
					if (isCancel) {					
						// The partial text read so far is cleared, so after the cancel the finally
						// block sends "", the same value a failed read sends.
						sendCancel();//傳送取消
						sb.delete(0, sb.length());
						break;
					}
				//超過30秒時顯示對話框
					if (System.currentTimeMillis() - time > DEFAULT_TIMEOUT) {
					//顯示資訊
						mHandler.sendEmptyMessage(SHOW_DIALOG);
					}
				//追加字符串
					sb.append(strReply);
				}
			} catch (IOException e) {
				// A failure mid-read discards the partial text, so the result is "", the same as
				// an empty body or a cancel.
				e.printStackTrace();
//清空緩衝
				sb.delete(0, sb.length());
			} catch (Exception e) {
				e.printStackTrace();
			//清空緩衝
				sb.delete(0, sb.length());
			} finally {
			//傳回結果
				sendResult(sb.toString());
				// The result is posted before the stream and connection are closed, so the
				// listener may run while this cleanup is still going on.
				try {
//關閉此流並且釋放與此流相關聯的任何系統資源
					if (in != null) { in.close(); }
				//關閉此流並且釋放與此流相關聯的任何系統資源
					if (conn != null) { conn.disconnect(); }
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	//以POST方式送出參數，讀取回應後以sendResult傳回結果
		private void doPost(String param) {
			// POST sends param as the body to address alone. The charset field is not used here:
			// both the writer and the reader use the platform default encoding.
			if (param == null) {
				param = "";
			}
			URL url = null;
			HttpURLConnection conn = null;
			OutputStreamWriter out = null;
			BufferedReader in = null;
			StringBuffer sb = new StringBuffer();
			try {
				url = new URL(address);
			} catch (MalformedURLException e) {
				e.printStackTrace();
				sendResult("");
				return;
			} catch (Exception e) {
				e.printStackTrace();
				sendResult("");
				return;
			}
			try {
				conn = (HttpURLConnection) url.openConnection();
			} catch (IOException e) {
				e.printStackTrace();
				sendResult("");
				return;
			}
//得到字符串的長度
			int length = param.length();
			//允許輸出與輸入
			conn.setDoOutput(true);
			conn.setDoInput(true);
//啟用或停用cache
			conn.setUseCaches(false);
//設置請求標頭
			conn.setRequestProperty("accept_charset", "utf-8");
			conn.setRequestProperty("content_type",
					"application/x_www_form_urlencode");
			conn.setRequestProperty("content_length", String.valueOf(length));
			//設置超時時間
			conn.setConnectTimeout(connectionTimeout);
			//讀取超時時間
			conn.setReadTimeout(readTimeout);

			try {//設置請求方式為POST
				// The method must be set before connecting; once connected, setRequestMethod
				// throws a ProtocolException, which is an IOException.
				conn.setRequestMethod("POST");
			//建立連接
				conn.connect();
			} catch (IOException e) {
				e.printStackTrace();
				sendResult("");
				return;
			} catch (Exception e) {
				e.printStackTrace();
				sendResult("");
				return;
			}
//發送POST請求
			try {
				// Writing the body after connect is allowed; getInputStream below then waits for
				// the response.
				out = new OutputStreamWriter(conn.getOutputStream());
			//寫入參數
				out.write(param);
			//發送資料到服務端
				out.flush();
//讀取回應
				in = new BufferedReader(new InputStreamReader(conn
						.getInputStream()));
//得到內容
				String strReply = "";
				while ((strReply = in.readLine()) != null) {
				//已取消則停止讀取
					if (isCancel) {
						// As in doGet, a cancel posts CANCEL_CONNECT first and then, from finally,
						// an empty RETURN_RESULT, and the Handler receives them in that order.
						sendCancel();
						sb.delete(0, sb.length());
						break;
					}
				//超過30秒時顯示對話框
					if (System.currentTimeMillis() - time > DEFAULT_TIMEOUT) {
						// Once more than DEFAULT_TIMEOUT ms have passed since run started, every
						// further line posts SHOW_DIALOG; initialDialog ignores repeats while its
						// dialog is showing.
						mHandler.sendEmptyMessage(SHOW_DIALOG);
					}
				//連接字符串
					sb.append(strReply);
				}
			} catch (IOException e) {
				e.printStackTrace();
				sb.delete(0, sb.length());
			} catch (Exception e) {
				sb.delete(0, sb.length());
				e.printStackTrace();
			} finally {
//傳回結果並關閉流
				sendResult(sb.toString());
				try {//關閉流的輸出或寫入
					if (out != null) { out.close(); }
				//關閉讀取流
					if (in != null) { in.close(); }
//關閉此流並且釋放與此流相關聯的任何系統資源
					if (conn != null) { conn.disconnect(); }
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
//取消呼叫	
		public void cancel() {
			// Only sets a flag that the read loops check; the thread is not interrupted, and the
			// connection is left to finish or time out.
			isCancel = true;
		}
		
//設置軟體接收到的參數內容。		
		public void setParam(String param) {
			this.param = param;
		}
	}
	
//等待接收消息
	private Handler mHandler = new Handler() {
		// A Handler made without a Looper binds to the thread that constructs this object, so the
		// instance must be created on a thread with a Looper; listeners run on that thread.
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case CANCEL_CONNECT:
					handleCancel(msg.getData().getString(KEY_NAME));
					break;
				case SHOW_DIALOG:
					if(show) {
						// With show false, SHOW_DIALOG messages are ignored.
						initialDialog();
					}
					break;
				case RETURN_RESULT:
					onResult(msg.getData().getString(KEY_NAME), msg.getData()
							.getString(KEY_RESULT));
					break;
			}

			super.handleMessage(msg);
		}
	};
	
//數據進行訪問的URL地址
	private String address = "";
//讀取回應使用的編碼
	private String charset = "";
//存儲多媒體標識符
	private int mediaId = 0;
//連接超時時間
	private int connectionTimeout;
//讀取超時時間
	private int readTimeout;

//true時使用POST，否則使用GET
	private boolean post = false;
//讀取超過30秒時是否顯示對話框
	private boolean show = false;
//對話框是否正在顯示
	private boolean isShow = false;
//各名稱的結果監聽器
	private HashMap<String, NetworkConnectionListener> listeners;
//各名稱的取消監聽器
	private HashMap<String, CancelListener> cancelListeners;
//各名稱的連線執行緒
	private HashMap<String, ConnectThread> threads;
	
//連線中對話框
	private AlertDialog dialog = null;
//所在的Context
	private Context currentContext = null;
	
//連線時播放的聲音
	private MediaPlayer player = null;

//取消連線訊息
	private static final int CANCEL_CONNECT = 253; 

//顯示對話框訊息
	private static final int SHOW_DIALOG = 254;
//傳回結果訊息
	private static final int RETURN_RESULT = 255;
	
//名稱鍵
	private static final String KEY_NAME = "name";
//結果鍵
	private static final String KEY_RESULT = "result";
//預設名稱
	private static final String DEFAULT_KEY = "default";
	
//預設超時（毫秒）
	public static final int DEFAULT_TIMEOUT = 30000;
	
//生產與網路聯接物體
	public NetworkConnection() {
		// Each instance has its own player and dialog, so a new one leaves those of others alone.
		player = null;
		// Both timeouts default to DEFAULT_TIMEOUT, the same 30000 ms used as the threshold for
		// showing the dialog.
		connectionTimeout = DEFAULT_TIMEOUT;
		readTimeout = DEFAULT_TIMEOUT;
		dialog = null;
		listeners = new HashMap<String, NetworkConnectionListener>();
		cancelListeners = new HashMap<String, CancelListener>();
		threads = new HashMap<String, ConnectThread>();
	}
	
//指定地址
	public NetworkConnection(String address) {
		this();
		this.address = address;
	}
	
//指定地址與Context
	public NetworkConnection(String address, Context currentContext) {
		this(address);
		this.currentContext = currentContext;
	}
	
//指定連線時播放的聲音
	public NetworkConnection(String address, Context currentContext, int mediaId) {
		this(address, currentContext);
		this.mediaId = mediaId;
		// A player is built only when currentContext is non-null and mediaId > 0.
		initMediaPlayer();
	}
	
//超时时间
	public NetworkConnection(String address, Context currentContext, int connectionTimeout, int readTimeout) {
		this(address, currentContext);
		this.connectionTimeout = connectionTimeout;
		this.readTimeout = readTimeout;
	}
	
//聲音，連接超時
	public NetworkConnection(String address, Context currentContext, int mediaId, int connectionTimeout, int readTimeout) {
		this(address, currentContext, mediaId);
		this.connectionTimeout = connectionTimeout;
		this.readTimeout = readTimeout;
	}
	
//設置地址信息
	public void setAddress(String address) {
		this.address = address;
	}
	
//設置連接超時
	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}
	
//設置讀取超時
	public void setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
	}
	
//設置Context
	public void setContext(Context currentContext) {
		this.currentContext = currentContext;
		initMediaPlayer();
	}
	
//設置連接時播放的音樂
	public void setMediaId(int mediaId) {
		this.mediaId = mediaId;
		initMediaPlayer();
	}
	
//設置是否顯示對話框
	public void setShow(boolean show) {
		this.show = show;
	}
	
//是否顯示對話框
	public boolean getIsShow() {
		// Returns the show setting, not whether a dialog is visible; that state is kept in isShow.
		return this.show;
	}
	
//得到地址
	public String getAddress() {
		return this.address;
	}
	
//設置是否使用POST
	public void setPost(boolean post) {
		this.post = post;
	}
	
//是否使用POST
	public boolean isPost() {
		return this.post;
	}
	
//取消指定名稱的連線
	public void cancel(String name) {
		if (TextUtils.isEmpty(name)) {
			return;
		}

		// Flags only the thread last started under this name. An unnamed connect registers as
		// "default", so cancel("default") reaches it, while cancel(null) does nothing.
		if (threads != null && !threads.isEmpty() && threads.get(name) != null) {
			threads.get(name).cancel();
		}
	}
	
//取消所有連線
	public void cancelAll() {
		// Finished threads stay in the map, so they are flagged too, which has no effect on them.
		if (threads != null && !threads.isEmpty()) {
			Iterator<String> keys = threads.keySet().iterator();
			String key = "";
			while (keys.hasNext()) {
				key = keys.next();
				if (threads.get(key) != null) {
					threads.get(key).cancel();
				}
			}
		}
	}
	
//設置預設的取消監聽器
	public void setCancelListener(CancelListener cancelListener) {
		addCancelListener(null, cancelListener);
	}
	
//設置指定名稱的取消監聽器
	public void setCancelListener(String name, CancelListener cancelListener) {
		addCancelListener(name, cancelListener);
	}
	
//設置預設的結果監聽器
	public void setConnectionListener(NetworkConnectionListener listener) {
		addConnectionListener(null, listener);
	}
	
//設置指定名稱的結果監聽器
	public void setConnectionListener(String name,
			NetworkConnectionListener listener) {
		addConnectionListener(name, listener);
	}
		
//設置讀取資料使用的編碼
	public void setCharset(String charSet) {
		this.charset = charSet;
	}

//連線前播放聲音
	private void onPrevious() {
		// onResult releases the player, so the next request rebuilds it here.
		if (mediaId > 0) {
		    if (player != null) {
		        if (!player.isPlaying()) {
					player.start();
		        }
		    } else {
		        initMediaPlayer();
		        if (player != null) {
		        	player.start();
		        }
		    }
		}
	}
	
//將此處理為背景的連線
	private void doInBackground(String name, String param) {
		if (threads == null) {
			threads = new HashMap<String, ConnectThread>();
		}
		// Flags a running request of the same name before the map entry is replaced. That old
		// thread keeps its name, so whatever it posts later still reaches this name's listeners.
		cancel(name);
		
		ConnectThread localThread = new ConnectThread();
		// The thread name is the routing key: sendResult and sendCancel read it back through
		// Thread.currentThread().getName().
		localThread.setName(name);
		localThread.setParam(param);
		localThread.start();
		
		threads.put(name, localThread);
	}
	
//停止聲音、關閉對話框並通知結果監聽器
	private void onResult(String name, String result) {
		// The player and dialog are shared by all names, so any request's result stops the sound
		// and closes the dialog even while other requests run.
		if (player != null ) {
			player.stop();
			player.release();
			player = null;
		}
//關閉對話框
		if (dialog != null) {
			dialog.dismiss();
			isShow = false;
			dialog = null;
		}
		
		if (listeners != null && !listeners.isEmpty()) {
			if (name == null || name.equals("")) {
				name = DEFAULT_KEY;
			}
			
			// If the listener is missing or was registered as null, the result is dropped.
			if (listeners.get(name) != null) {
				listeners.get(name).onResult(name, result);
			}
		}
	}
	
//顯示連線中對話框
	private void initialDialog() {
	//已顯示則跳出
		if (isShow) {
			return;
		}
	//Context為空
		if (currentContext == null) {
			dialog = null;
			return;
		}
		if (currentContext instanceof Activity) {
		//建立對話框
			dialog = new AlertDialog.Builder(currentContext)
					.setMessage(currentContext.getString(R.string.connection_dialog_message))
					.setTitle(currentContext.getString(R.string.connection_dialog_title))
					.setNegativeButton(currentContext.getString(R.string.connection_dialog_button_cancel),
						new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog,
											int which) {
													// dismiss does not fire the OnCancelListener below,
													// so this button only hides the dialog and requests
													// keep running. isShow stays true, so no new dialog
													// appears until onResult resets it.
													dialog.dismiss();
										  }
					}).setCancelable(true).setOnCancelListener(new DialogInterface.OnCancelListener() {	
									public void onCancel(DialogInterface dialog) {
	// Cancelling the dialog, for example with the back key, flags every thread. Each thread then
	// posts a cancel and an empty result once its next line arrives.
	cancelAll();
			dialog.dismiss();
		}
	}).create();
	//Activity在前景時才顯示
			if (currentContext != null && ToolUtil.isActivityForeground(currentContext, currentContext.getClass().getName())) {
				// When the Activity is not reported as foreground, the dialog is built but not
				// shown and isShow stays false, so the next SHOW_DIALOG builds it again.
				dialog.show();
				isShow = true;		    
			}
		} else {
			dialog = null;
			// A non-Activity Context gets a short Toast with the same message instead of a dialog.
			Toast.makeText(currentContext,
				currentContext.getString(R.string.connection_dialog_message), Toast.LENGTH_SHORT)
				.show();
		}
	}
	
//開始連線
	public void connect(String name, String param, NetworkConnectionListener listener) {
		if (name == null || name.equals("")) {
			name = DEFAULT_KEY;
		}
		// A later connect with the same name replaces this listener, so results still in flight
		// for that name go to the new one.
		addConnectionListener(name, listener);
		onPrevious();
		doInBackground(name, param);
	}
	
//初始化播放器
	private void initMediaPlayer() {
		if (player != null) {
			player.release();
		}
		if (mediaId > 0 && currentContext != null) {
			// The application Context keeps the player from holding the Activity; looping keeps
			// the sound going until onResult stops it.
			player = MediaPlayer.create(currentContext.getApplicationContext(), mediaId);
			player.setLooping(true);
		} else {
			player = null;
		}
	}
	
//加入取消監聽器
	private void addCancelListener(String name, CancelListener cancelListener) {
		if (name == null || name.equals("")) {
		 name = DEFAULT_KEY;
		}
				
		if (cancelListeners == null) {
			cancelListeners = new HashMap<String, CancelListener>();
		}
		
		// A second registration under the same name replaces the first.
		cancelListeners.put(name, cancelListener);
	}
	
//加入結果監聽器
	private void addConnectionListener(String name, NetworkConnectionListener listener){
		if (name == null || name.equals("")) {
			name = DEFAULT_KEY;
		}
		
		if (listeners == null) {
			listeners = new HashMap<String, NetworkConnectionListener>();
		}
		
		listeners.put(name, listener);
	}
	
//通知取消監聽器
	private void handleCancel(String name) {
		if (cancelListeners != null && !cancelListeners.isEmpty()) {
			if (name == null || name.equals("")) {
				name = DEFAULT_KEY;
			}
			
			if (cancelListeners.get(name) != null) {
				cancelListeners.get(name).onCancel(name);
			}
		}
	}
	
//傳送結果到主線程
	private void sendResult(String result) {
		Message msg = Message.obtain();
		msg.what = RETURN_RESULT;
		
		Bundle data = new Bundle();
				data.putString(KEY_RESULT, result);
				//以執行緒名稱作為名稱
				data.putString(KEY_NAME, Thread.currentThread().getName());
		msg.setData(data);
		
		mHandler.sendMessage(msg);
	}
	
//傳送取消到主線程
	private void sendCancel() {
		Message msg = Message.obtain();
		msg.what = CANCEL_CONNECT;
		
			Bundle data = new Bundle();
			//以執行緒名稱作為名稱
			data.putString(KEY_NAME, Thread.currentThread().getName());
		msg.setData(data);
		
		mHandler.sendMessage(msg);
	}
	
//取消監聽器
	public interface CancelListener {
		/**
		 * Called on the Handler's thread with the request name, before the empty result that
		 * follows a cancel.
		 */
		void onCancel(String name);
	}
	
//結果監聽器
	public interface NetworkConnectionListener {
		/**
		 * Receives the joined response lines, or "" after a failure or cancel, on the Handler's
		 * thread.
		 */
		void onResult(String name, String result);
	}
}
