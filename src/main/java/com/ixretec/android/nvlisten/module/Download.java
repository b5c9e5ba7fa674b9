/*
 * Downloads one HTTP resource into a file under external storage on a worker thread, and reports
 * progress and the result back through a Handler. A caller sets the address, the context, an
 * optional looping sound resource and the timeouts, adds a DownloadListener, and then calls
 * download. download shows an optional progress dialog, starts the sound, creates the target
 * directory and hands the file to a background thread. That thread copies the response into the
 * file, updating the shared percent field and posting message 254 for progress, then posts 255. On
 * 255 the Handler stops the sound, dismisses the dialog, marks the job finished and reports
 * success with the path.
 */
package com.ixretec.android.nvlisten.module;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.ixretec.android.nvlisten.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * 手动实现下载工具类方法
 */
public class Download {
  
  /**
   * Base directory for downloads; download appends its relative path to this, so path "books/a"
   * becomes the external storage root followed by /books/a.
   */
  private static final String SDCARDPATH = Environment.getExternalStorageDirectory() + "/";
  private DownloadListener mListener;
  private ProgressBar progressBar;
  /**
   * Created without a Looper argument, so it runs on the looper of the thread that builds this
   * object, and both listener callbacks arrive there rather than on the download thread.
   */
  private Handler mHandler = new Handler() {
    public void handleMessage(Message msg) {
      
      switch (msg.what) {
        // Completion message, posted either by download or by the worker thread; a failed run
        // reports an empty path instead of the planned file.
        case 255:
          percent = 0;
          if (null != player) {
            player.stop();
            player.release();
            player = null;
          }
          if (dialog != null) {
            dialog.dismiss();
            dialog = null;
          }
          isFinished = true;
          if (mListener != null) {
            if (!downloadResult) {
              fileSavePath = "";
            }
            mListener.onResult(downloadResult, fileSavePath);
          }
          break;
        case 254:
          if (dialog != null) {
            // Only multiples of 4 reach the bar, so 24 and 100 are drawn but 25 is not; the
            // listener still gets every posted value.
            if ((percent % 4 == 0)) {
              progressBar.setProgress(percent);
            }
          }
          if (mListener != null)
            mListener.onProgress(percent);
          break;
      }
    }
  };
  private String address = "";
  private int mediaId = 0;
  /**
   * Optional looping sound played while a download runs; built only by initialMediaPlayer and
   * released when message 255 arrives.
   */
  MediaPlayer player = null;
  /**
   * Both timeouts are milliseconds as passed to HttpURLConnection, so 30 * 1000 is 30 seconds.
   */
  private int connectionTimeout = 30 * 1000;
  private int readTimeout = 30 * 1000;
  private boolean isFinished = false;
  private boolean isShow = false;
  /**
   * Raised by cancel or by the dialog, and checked before the worker starts and after each chunk
   * is read.
   */
  private boolean isCancelled = false;

  /**
   * Written by the worker thread and read by the Handler when message 255 arrives.
   */
  public boolean downloadResult = false;

  private AlertDialog dialog = null;
  private Context currentContext = null;
  private Thread mThread = null;
  private int total = 0;
  private String fileSavePath = "";
  private int count = 0;
  private int percent = 0;

  public Download() {
  }

  public Download(String address) {
    this();
    this.address = address;
  }


  public Download(String address, Context context) {
    this(address);
    currentContext = context;
  }

  /**
   * Giving a media id builds the player at once, because the chained constructor has already set
   * the context.
   */
  public Download(String address, Context context, int mediaId) {
    this(address, context);
    this.mediaId = mediaId;
    initialMediaPlayer();
  }
  
  public Download(String address,Context context,int connectionTimeout,int readTimeout){
    this(address,context);
    this.connectionTimeout=connectionTimeout;
    this.readTimeout=readTimeout;
  }
  
  public Download(String address,Context context,int mediaId, int connectionTimeout,int readTimeout){
    this(address,context,mediaId);
    this.connectionTimeout=connectionTimeout;
    this.readTimeout=readTimeout;
  }

  
  public void setListener(DownloadListener listener) {
    mListener = listener;
  }

  public void setAddress(String address) {
    this.address = address;
  }

  public String getAddress() {
    return address;
  }

  public void setConnectionTimeout(int connectionTimeout) {
    this.connectionTimeout = connectionTimeout;
  }

  public int getConnectionTimeout() {
    return connectionTimeout;
  }

  public void setReadTimeout(int readTimeout) {
    this.readTimeout = readTimeout;
  }

  public int getReadTimeout() {
    return readTimeout;
  }
  
  public void setContext(Context context){
    currentContext = context;
    initialMediaPlayer();
  }
  
  /**
   * The player is rebuilt here and in setContext, so setting the context and the id in either
   * order ends with a player once both are valid.
   */
  public void setMediaId(int res){
    mediaId=res;
    initialMediaPlayer();
  }
  
  public int getMediaId(){
    return mediaId;
  }
  
  public Context getContext(){
    return currentContext;
  }
  
  public void setIsShow(boolean isShow){
    this.isShow=isShow;
  }
  public boolean getIsShow(){
    return isShow;
  }

  public boolean getIsFinished() {
    return isFinished;
  }

  public interface DownloadListener {
    public void onResult(boolean isSuccess, String path);

    public void onProgress(int percent);
  }

  /**
   * Runs on the caller's thread before any file work; the counters are reset so that a repeated
   * download starts from zero.
   */
  private void onPreDownload() {
    if (isShow) {
      initialDialog();
    }
    if (null != player) {
      player.start();
    }
    percent = 0;
    count = 0;
  }

  /**
   * A dialog is built only when the context is an Activity; otherwise dialog stays null, and
   * message 254 then leaves the progress bar alone.
   */
  private void initialDialog() {
    if (currentContext == null) {
      dialog = null;
    } else if (currentContext instanceof Activity) {
      LayoutInflater factory = LayoutInflater.from(currentContext);
      final View textEntryView = factory.inflate(R.layout.dialog_progress, new LinearLayout(currentContext),
          false);
      progressBar = (ProgressBar) textEntryView
          .findViewById(R.id.dialog_progressbar_progress);
      AlertDialog.Builder builder = new AlertDialog.Builder(currentContext);
      builder.setView(textEntryView);
      dialog = builder.create();
      progressBar.setProgress(0);
      dialog.setCancelable(true);
      // The negative button and cancelling the dialog both only raise the flag; the copy loop
      // notices it after its next read and stops writing.
      DialogInterface.OnClickListener cancelClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialogInterface, int i) {
          isCancelled = true;
        }
      };
      dialog.setMessage(currentContext.getString(R.string.download_dialog_message));
      dialog.setTitle(currentContext.getString(R.string.download_dialog_title));
      dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
          currentContext.getString(R.string.download_dialog_cancel_button), cancelClickListener);
      dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

        public void onCancel(DialogInterface dialogInterface) {
          isCancelled = true;
        }

      });
      dialog.show();
    } else {
      dialog = null;
    }

  }

  public void download(String path, String name) {
    onPreDownload();
    // A cancellation before the work starts still posts 255, so the listener hears of it.
    if (isCancelled) {
      downloadResult = false;
      mHandler.sendEmptyMessage(255);
      return;
    }
    File d = new File(SDCARDPATH + path);
    if (!d.exists()) {
      // Creates every missing parent directory of the target as well.
      d.mkdirs();
    }
    File f = new File(d, name);
    // Stored before the thread starts so that message 255 can report it; the handler clears it
    // there if the download failed.
    fileSavePath = f.getAbsolutePath();
    doInBackground(f);
  }

  private void doInBackground(final File f) {
    isFinished = false;
    // The worker checks the cancel flag again, since the dialog may have been cancelled between
    // download and the thread's start.
    mThread = new Thread() {
      @Override
      public void run() {
        if (isCancelled) {
          downloadResult = false;
          mHandler.sendEmptyMessage(255);
          return;
        }
        downloadFile(f);
        mHandler.sendEmptyMessage(255);
      }
    };
    mThread.start();
  }

  /**
   * Each setup failure only sets downloadResult to false and returns; the worker thread then posts
   * 255 in either case.
   */
  private void downloadFile(File file) {
    boolean executeResult = false;

    int i = 0;
    InputStream is = null;
    OutputStream out = null;
    URL url = null;
    HttpURLConnection connection = null;

    try {
      url = new URL(address);
    } catch (MalformedURLException e) {
      e.printStackTrace();
      System.out.print("url error");
      downloadResult = false;
      return;
    } catch (Exception e) {
      e.printStackTrace();
      downloadResult = false;
      return;
    }

    try {
      connection = (HttpURLConnection) url.openConnection();
    } catch (IOException e) {
      e.printStackTrace();
      System.out.print("open connection i/o error");
      downloadResult = false;
      return;
    } catch (Exception e) {
      e.printStackTrace();
      downloadResult = false;
      return;
    }

    connection.setConnectTimeout(connectionTimeout);
    connection.setReadTimeout(readTimeout);
    connection.setUseCaches(false);
    // Length taken from the response header; it is the denominator for percent.
    total = connection.getContentLength();

    try {
      is = connection.getInputStream();
      out = new FileOutputStream(file);

      byte[] buff = new byte[1024];
      int length = 0;
      while ((length = is.read(buff)) != -1) {
        if (isCancelled) {
          executeResult = false;
          break;
        }
        out.write(buff, 0, length);
        count += length;
        // For example, 512 of 2048 bytes gives (512 / 2048) * 100 = 25.
        i = (int) (((float) count / total) * 100);
        // A progress message goes out only when the value rose by more than 2 points since the
        // last message, e.g. 25 after 22.
        if (i - percent > 2) {
          percent = i;
          mHandler.sendEmptyMessage(254);
        }
        // Set only after a chunk has been written, so an empty body leaves the result false.
        executeResult = true;
      }
      out.flush();
      count = 0;
      // Reached after a normal end or after a cancel break, so 100 is posted in both cases while
      // downloadResult keeps the loop's value.
      percent = 100;
      mHandler.sendEmptyMessage(254);
    } catch (IOException e) {
      executeResult = false;
      e.printStackTrace();
      System.out.print("read result data error");
    } catch (Exception e) {
      executeResult = false;
      e.printStackTrace();
    }

    downloadResult = executeResult;

    try {
      if (out != null) {
        out.close();
      }
      if (is != null) {
        is.close();
      }
      if (connection != null) {
        connection.disconnect();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  /**
   * Releases any previous player before replacing it, and does nothing until both a non-zero
   * resource id and a context are set.
   */
  private void initialMediaPlayer() {
    if (mediaId != 0 && currentContext != null) {
      if (player != null) {
        player.release();
      }
      player = MediaPlayer.create(currentContext, mediaId);
      player.setLooping(true);
    }
  }
  
  public void cancel() {
    isCancelled = true;
  }
}
