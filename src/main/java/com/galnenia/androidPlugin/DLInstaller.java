/*
 * Downloads a file named by an Intent URL and hands it to the system package installer.
 * startActivity opens this Activity in a separate task with the URL under DOWNLOAD_URL, and
 * onCreate starts the Downloader AsyncTask. The task shows a horizontal progress dialog, POSTs to
 * the URL with optional form fields from a "POST" bundle extra, and streams the body into
 * update.dat in app-private storage. The static downloader and dialog fields are shared between
 * the Activity and the task. On success wakeupInstaller launches the install view and ends the
 * process; on failure a toast is shown and the Activity finishes.
 */
package com.galnenia.androidPlugin;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;

public class DLInstaller extends Activity {
	/**
	 * Assigned in onCreate before execute, so when onPreExecute triggers createDialog the dialog
	 * gets recorded.
	 */
	static Downloader downloader;
	/**
	 * Null until createDialog runs with downloader set; every use below checks for null first.
	 */
	private static ProgressDialog dialog;

	/**
	 * 別起動時にURLを渡したい場合はこちらを使う
	 * 
	 * @param currentActivity
	 * @param url
	 */
	static void startActivity(Activity currentActivity, String url) {
        // Any failure to start the Activity is caught and dropped, so the caller gets no signal.
        try {
            Intent intentDL = new Intent(currentActivity, DLInstaller.class);
            // Together these flags always open the downloader as its own new task beside the
            // caller's.
            intentDL.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intentDL.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            intentDL.putExtra("DOWNLOAD_URL", url);
            currentActivity.startActivity(intentDL);
        }
        catch(Throwable t) {
            
        }
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		/*
		 * Intentの生成
		 * startActivity呼び出し時のパラメータ（他activityから値を渡された場合）の取得準備
		 */
		Intent intentDL = this.getIntent();

		/*
		 * Intentの取得
		 * DOWNLOAD_URL
		 */
		String downloadURL = intentDL.getStringExtra("DOWNLOAD_URL");

		// With no URL there is nothing to download, so the Activity closes at once and no task is
		// created.
		if (downloadURL == null) {
			this.finish();
			return;
		}

		// The whole Intent is passed so the task can read the optional POST bundle.
		downloader = new Downloader(this, intentDL);
		downloader.execute(downloadURL);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		return createDialog(id);
	}

	/**
	 * ダイアログの生成
	 * 
	 * @param dialogID
	 * @return ダイアログ
	 */
	private Dialog createDialog(int dialogID) {
		// Max starts at 1 and is replaced by the response Content-Length in doInBackground once
		// headers arrive.
		ProgressDialog createDialog = new ProgressDialog(this);
		createDialog.setMessage("Download...");
		createDialog.setIndeterminate(false);
		createDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// The user cannot dismiss the dialog while the download runs.
		createDialog.setCancelable(false);
		createDialog.setMax(1);
		if (downloader != null) {
			dialog = createDialog;
		}

		return createDialog;
	}

	public void wakeupInstaller(File file) {
		Intent install = new Intent();
		String fPath = null;

		// A null file leaves fPath null, so no install Intent is sent but the process still exits.
		if (file != null) {
			fPath = file.getPath();
		}

		if (fPath != null) {
			install.setAction(Intent.ACTION_VIEW);
			// This MIME type routes the file to the system package installer.
			install.setDataAndType(Uri.fromFile(new File(fPath)),
					"application/vnd.android.package-archive");
			install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			install.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			startActivity(install);

		}

		// Ends the whole process right after the launch, on success and on a null file alike.
		System.exit(0);
	}

	/**
	 * Downloadを実行するAsyncTask
	 * 
	 * <p>
	 * execute():ダウンロード開始時に実行
	 * </p>
	 * 
	 * <p>
	 * publishProgress():ダウンロード途中で定期的に実行
	 * </p>
	 * 
	 */
	private class Downloader extends AsyncTask<String, Integer, File> {
		private DLInstaller target;
		private Intent intent;

		public Downloader(DLInstaller target, Intent intent) {
			this.target = target;
			this.intent = intent;
		}

		// ダウンロード開始
		@Override
		protected void onPreExecute() {
			// showDialog reaches onCreateDialog on first use; createDialog ignores the id.
			target.showDialog(1);
		}

		// ダウンロード進捗を表示
		@Override
		protected void onProgressUpdate(Integer... size) {
			if (dialog != null) {
				// Adds each chunk to the running total, e.g. three 10240-byte reads against a max
				// of 30720 fill the bar.
				dialog.setProgress(dialog.getProgress() + size[0]);
			}
		}

		@Override
		protected void onPostExecute(File result) {
			// English by default; switched only when the default locale equals Locale.JAPAN
			// exactly (ja_JP).
			String errorText = "Failed to download";

			if (result == null) {
				if (Locale.JAPAN.equals(Locale.getDefault())) {
					errorText = "ダウンロードに失敗しました";
				}

				Toast toast = Toast.makeText(DLInstaller.this, errorText,
						Toast.LENGTH_LONG);
				toast.show();
				// RESULT_CANCELED tells a caller that started this for a result that the download
				// failed.
				DLInstaller.this.setResult(RESULT_CANCELED);
				DLInstaller.this.finish();
			} else {
				if (dialog != null) {
					dialog.dismiss();
				}
				target.wakeupInstaller(result);
			}
		}

		@Override
		protected File doInBackground(String... params) {

			InputStream iStream = null;
			OutputStream oStream = null;
			HttpClient httpClient = null;
			File file = null;
			// Only the first execute argument is used.
			String url = params[0];
			String apkName = "update.dat";

			try {
				URI uri = new URI(url);

				httpClient = new DefaultHttpClient();
				// The request is always a POST, even when no form fields are attached.
				HttpPost httpPost = new HttpPost(uri);

				Bundle bundle = intent.getBundleExtra("POST");
				if (bundle != null) {
					List<NameValuePair> params4Send = new ArrayList<NameValuePair>();
					Set<String> keys = bundle.keySet();
					for (String key : keys) {
						// Values are read with getString, so a non-string bundle value becomes a
						// null parameter value.
						params4Send.add(new BasicNameValuePair(key, bundle
								.getString(key)));
					}
					UrlEncodedFormEntity encodedFormEntity = new UrlEncodedFormEntity(
							params4Send, "utf-8");
					httpPost.setEntity(encodedFormEntity);
				}

				// Sets a 15-second connect timeout; the read timeout stays at the client default.
				httpClient.getParams().setParameter(
						CoreConnectionPNames.CONNECTION_TIMEOUT, 15 * 1000);

				HttpResponse response;
				response = httpClient.execute(httpPost);
				int responseCode = response.getStatusLine().getStatusCode();

				if (dialog != null) {
					// Runs before the status check, so the bar's max is also set from error
					// responses.
					dialog.setMax((int) response.getEntity().getContentLength());
				}

				// Any status other than 200 skips writing and falls through to return the
				// still-null file.
				if (HttpStatus.SC_OK == responseCode) {
					String dirPath = getFilesDir().getPath() + "/";
					File dir = new File(dirPath);
					// mkdir does nothing when the directory already exists.
					dir.mkdir();

					file = new File(dirPath + apkName);
					iStream = response.getEntity().getContent();
					iStream = new BufferedInputStream(iStream, 1024 * 10);
					// Append is false, so each download overwrites the previous update.dat.
					oStream = new BufferedOutputStream(new FileOutputStream(
							file, false), 1024 * 10);
					byte[] buf = new byte[1024 * 10];
					int buflen = 0;
					while (true) {
						buflen = iStream.read(buf);
						if (-1 == buflen) {
							break;
						}
						oStream.write(buf, 0, buflen);
						// Publishes this chunk's byte count; onProgressUpdate adds it to the bar.
						publishProgress(buflen);
					}
					oStream.flush();
					oStream.close();
					// Nulling the streams after closing keeps the finally block from closing them
					// again.
					oStream = null;
					iStream.close();
					iStream = null;
					// 他のアプリからは書き換えられない場所に置き、インストーラーには読ませる
					file.setReadable(true, false);
					return file;
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any exception yields null, which onPostExecute turns into the failure toast.
				file = null;
			} finally {
				try {
					if (oStream != null) {
						oStream.close();
					}
					if (iStream != null) {
						iStream.close();
					}
				} catch (IOException e) {
				}
				if (httpClient != null) {
					// Releases the client's connections on every path, success or failure.
					httpClient.getConnectionManager().shutdown();
				}
			}

			return file;
		}
	}
}
