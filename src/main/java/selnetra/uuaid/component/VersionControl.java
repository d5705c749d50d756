/*
 * Checks a server for a newer release and downloads it. versionCheck posts a form request and
 * returns the reply as JSON, currentIsLatest compares version strings, and downloadNewVersion
 * shows an UpgradingDialog while DownloadFilesTask saves the file under external storage.
 * onPostExecute then sends the caller's Handler a message with the caller's what code and the
 * saved path, or null. The dialog, abort flag and handler fields belong to the instance, so one
 * instance tracks one download at a time.
 */
package selnetra.uuaid.component;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import selnetra.uuaid.App;
import selnetra.uuaid.Constant;
import selnetra.uuaid.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class VersionControl {

	private static final String Tag = "version Controll";
	private static final boolean Debug = true;
	private static final String SOFT_NAME = "\"UUAID BT\"";
	private static final String CLASS = "RemoteInterface";
	private static final String FUNCTION = "getSoftUpgradeInfo";
	private App m_App;
	private UpgradingDialog m_UpgradingDialog = null;
	private String m_UpgradingString;
	/**
	 * Counts progress updates; its remainder by 3 picks the dot suffix from m_Progress.
	 */
	private int m_ProgressIndex;
	/**
	 * Set by the abort button on the main thread and read by the download loop on the background
	 * thread, hence volatile.
	 */
	private volatile boolean m_AbortDownload;
	private String[] m_Progress = new String[] {" .", " . .", " . . ."};
	private Handler m_Handle = null;
	private int m_What = -1;
	private String m_ApkFilePath = null;
	public VersionControl(App app) {
		m_App = app;
	}
	
	/**
	 * Returns null when no connection is available, on a status other than 200, or when sending,
	 * reading or JSON parsing fails. The form carries class, function and params fields, and a
	 * Chinese default locale uses another URL with shorter timeouts (10 s connect and 16 s read,
	 * against 20 s and 32 s).
	 */
	public JSONObject versionCheck() {
		if (m_App.connectionAvailable()) {
			JSONObject _result = null;

			Map<String, String> _params = new HashMap<String, String>();
			_params.put("class", VersionControl.CLASS);
			_params.put("function", VersionControl.FUNCTION);
			_params.put("params", VersionControl.SOFT_NAME);

			HttpParams _clientParams = new BasicHttpParams();
			HttpPost _httpPost;
			if (Locale.getDefault().getLanguage().compareTo("zh") == 0) {
				_httpPost = new HttpPost(Constant.Upgrade_URL_CN);
				HttpConnectionParams.setConnectionTimeout(_clientParams, 10000);
				HttpConnectionParams.setSoTimeout(_clientParams, 16000);
			} else {
				_httpPost = new HttpPost(Constant.Upgrade_URL_EN);
				HttpConnectionParams.setConnectionTimeout(_clientParams, 20000);
				HttpConnectionParams.setSoTimeout(_clientParams, 32000);
			}
			
			DefaultHttpClient _client = new DefaultHttpClient(_clientParams);

			ArrayList<BasicNameValuePair> _pairs = new ArrayList<BasicNameValuePair>();
			Set<String> _keys = _params.keySet();
			for (Iterator<String> i = _keys.iterator(); i.hasNext();) {
				String _key = i.next();
				_pairs.add(new BasicNameValuePair(_key, _params.get(_key)));
			}
			try {
				UrlEncodedFormEntity _entity = new UrlEncodedFormEntity(_pairs, "utf-8");
				_httpPost.setEntity(_entity);
				HttpResponse _response = _client.execute(_httpPost);
				if (_response.getStatusLine().getStatusCode() == 200) {
					String _str = EntityUtils.toString(_response.getEntity());
					if (Debug) {
						Log.e(VersionControl.Tag, _str);
					}
					_result = new JSONObject(_str);
				}
		
			} catch (IllegalStateException e) {
				if (Debug) e.printStackTrace();
			} catch (IOException e) {
				if (Debug) e.printStackTrace();
			} catch (JSONException e) {
				if (Debug) e.printStackTrace();
			} finally {
				// Runs on every path, so each call frees the client it built.
				_client.getConnectionManager().shutdown();
			}
		
			return _result;
		} else {
			return null;
		}
	}

	/**
	 * Returns true when newOne is null or empty, and false when only current is null or empty.
	 * Otherwise the parts split on dots are compared as strings until one differs, and that part
	 * decides as integers: for newOne V1.10 and current V1.9, part 1 differs and 10 > 9 gives
	 * false. A part that is not a number throws NumberFormatException.
	 */
	public static boolean currentIsLatest(String newOne, String current) {
		boolean resultFlag = true;
		if (newOne != null && newOne.length() > 0) {
			if (current != null && current.length() > 0) {
				// Drop the leading prefix character before comparing the numeric parts
				try {
					newOne = newOne.substring(1);
					current = current.substring(1);
				} catch (IndexOutOfBoundsException ex) {
					return resultFlag;
				}
				
				String[] _newOneSplit = newOne.split("\\.");
				String[] _currentSplit = current.split("\\.");
				int i = 0;
				while(i < _newOneSplit.length && i < _currentSplit.length ) {
					if (_newOneSplit[i].compareTo(_currentSplit[i]) == 0) {
						i++;
						continue;
					} else {
						break;
					}
				}
				
				if (i < _newOneSplit.length && i < _currentSplit.length) {
					if (Integer.parseInt(_newOneSplit[i]) <= Integer.parseInt(_currentSplit[i])) {
						resultFlag = true;
					} else {
						resultFlag = false;
					}
				} else {
					// All shared parts match here: a longer newOne counts as newer only if an
					// extra part is above zero, so V1.2.1 against V1.2 gives false and V1.2.0
					// gives true; a longer current gives true.
					if (_newOneSplit.length != _currentSplit.length) {
						if (_newOneSplit.length > _currentSplit.length) {
							while(i < _newOneSplit.length) {
								if (Integer.parseInt(_newOneSplit[i]) > 0) {
									return false;
								}
								i++;
							}
						}
					}
				}
			} else {
				resultFlag = false;
			}
		} 
	    return resultFlag;
	}

	public void downloadNewVersion(Context context, String url, String version, Handler handle, int what) {
		// The dialog is built once per instance and reused by later calls.
		if (m_UpgradingDialog == null) {
			m_UpgradingDialog = new UpgradingDialog(context);
			m_UpgradingDialog.setOnAbortClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					m_AbortDownload = true;
					m_UpgradingDialog.dismiss();
				}
			});
		}
		
		if (m_UpgradingDialog.isShowing()) {
			m_UpgradingDialog.dismiss();
		}
		m_UpgradingString = context.getString(R.string.upgrade_upgrading) + version;
		m_UpgradingDialog.setPrompt(m_UpgradingString);
		m_UpgradingDialog.show();
		
		try {
			URL _url = new URL(url);
			// Cleared before the task starts, so an abort tapped while it connects still counts.
			m_AbortDownload = false;
			new DownloadFilesTask().execute(_url);
			// onPostExecute runs on the main thread after this call returns, so when this is
			// called from the main thread these fields are set before it reads them.
			m_Handle = handle;
			m_What = what;
		} catch (MalformedURLException e) {
			// A bad URL is reported at once with a null obj; m_Handle and m_What keep their
			// earlier values.
			if (m_UpgradingDialog.isShowing()) {
				m_UpgradingDialog.dismiss();
			}
			
			Message _msg = handle.obtainMessage();
			_msg.what = what;
			_msg.obj = null;
			handle.sendMessage(_msg);
		}
	}

	private class DownloadFilesTask extends AsyncTask<URL, Integer, Boolean> {
		protected Boolean doInBackground(URL... urls) {
			if (urls.length < 0) return Boolean.FALSE;

			Boolean _result = Boolean.FALSE;
			
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				return Boolean.FALSE;
			}

			// Advances the dots once before connecting, which can take up to the connect timeout.
			publishProgress(1);
			
			FileOutputStream _fos = null;
			InputStream _is = null;
			File _saveFile = null;
			try {
				String _savePath = Environment.getExternalStorageDirectory()+Constant.Download_Path;
				HttpURLConnection _conn = (HttpURLConnection)urls[0].openConnection();
				if (Locale.getDefault().getLanguage().compareTo("zh") == 0) {
					_conn.setConnectTimeout(10000);
					_conn.setReadTimeout(16000);
				} else {
					_conn.setConnectTimeout(20000);
					_conn.setReadTimeout(32000);
				}
				_conn.connect();
				int _length = _conn.getContentLength();
				_is = _conn.getInputStream();
				
				File file = new File(_savePath);
				if (!file.exists()) {
					file.mkdir();
				}
				// The name is the last segment of the URL path, so .../files/app.apk saves as
				// app.apk; an empty path gives an empty name and a false result.
				String[] _tmp = urls[0].getFile().split("\\/");

				String _fileName = _tmp[_tmp.length - 1];
				if (_fileName == null || _fileName.length() <= 0) {
					return Boolean.FALSE;
				}
				_saveFile = new File(_savePath, _fileName);
				if (_saveFile.exists()) {
					_saveFile.delete();
				}
				_saveFile.createNewFile();

				_fos = new FileOutputStream(_saveFile);
				int _count = 0;
				int _numRead = 0;
				byte[] _buf = new byte[1024];
				
				m_ProgressIndex = 0;
				do{
					 _numRead = _is.read(_buf);
					 _count += _numRead;
					 // The percentage (40 after 512 of 1024 bytes) is ignored by onProgressUpdate,
					 // which only advances the dots; the end-of-stream read of -1 is added before
					 // the break.
					 publishProgress((int)(((float)_count / _length) * 80.0f));
					 if (_numRead <= 0){
						 break;
					 }
					 _fos.write(_buf, 0, _numRead);
				}while(!m_AbortDownload);
				// An abort returns false and keeps the partial file. m_ApkFilePath is set only
				// here, so it may still hold an earlier path, which onPostExecute sends only with
				// a true result.
				if (!m_AbortDownload) {
					_fos.flush();
					m_ApkFilePath = _saveFile.getAbsolutePath();
					_result = Boolean.TRUE;
				} else {
					return Boolean.FALSE;
				}
			} catch (IOException e){
				_result = Boolean.FALSE;
			} finally {
				if (_fos != null) {
					try {
						_fos.close();
					} catch (IOException e1) {
					}
				}
				
				if (_is != null) {
					try {
						_is.close();
					} catch (IOException e1) {
					}
				}
			}
			return _result;
		}

		protected void onProgressUpdate(Integer ... progress) {
			int _index = m_ProgressIndex % 3;
			m_UpgradingDialog.setPrompt(m_UpgradingString + m_Progress[_index]);
			m_ProgressIndex++;
		}
		
		protected void onPostExecute(Boolean result) {
			if (m_UpgradingDialog != null && m_UpgradingDialog.isShowing()) {
				m_UpgradingDialog.dismiss();
			}
			
			if (m_Handle != null) {
				Message _msg = m_Handle.obtainMessage();
				_msg.what = m_What;
				_msg.obj = null;
				if (result && m_ApkFilePath != null) {
					_msg.obj = m_ApkFilePath;
				}
				
				m_Handle.sendMessage(_msg);
			}
		}		
	}
}
