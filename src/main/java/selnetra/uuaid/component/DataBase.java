/*
 * Gives read-only access to a bundled fault-code SQLite database in the app's databases directory.
 * When the file is missing or cannot be opened, InitDataTask copies the raw resource there in the
 * background and opens it when done. m_DB stays null until then, and getFaultContent does nothing
 * in the meantime. getFaultContent looks up a fault by its display code and fills in its subsystem
 * code and level.
 */
package selnetra.uuaid.component;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;

import selnetra.uuaid.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class DataBase {
	private static final boolean Debug = false;
	private static final String Tag = "DataBase";
	private String m_DBPath;
	private SQLiteDatabase m_DB;

	/**
	 * m_DBPath is the app data directory plus "databases", and the file inside it is obdconfig.db.
	 */
	public DataBase(Context context) {
		m_DBPath = new StringBuilder().append(
				context.getApplicationInfo().dataDir).append(File.separator)
				.append("databases").toString();
		File _db = new File(new StringBuilder().append(m_DBPath)
				.append(File.separator).append("obdconfig.db").toString());
		if (_db.exists()) {
			try {
				m_DB = SQLiteDatabase.openDatabase(new StringBuilder().append(
						m_DBPath).append(File.separator).append("obdconfig.db").toString(), null,
						SQLiteDatabase.OPEN_READONLY);
			} catch (SQLiteException e) {
				// a broken copy is copied again
				new InitDataTask().execute(context);
			}
		} else {
			InitDataTask _task = new InitDataTask();
			_task.execute(context);
		}
	}

	public void close() {
		if (m_DB != null)
			m_DB.close();
	}

	public void getFaultContent(FaultDetector.FaultContent content) {
		if (m_DB != null) {
			Cursor _cursor = m_DB.query("TMalfunctionInfo", new String[] {
					"code", "displayCode", "type", "level" },
					"displayCode = ?", new String[] { content.DisplayCode },
					null, null, "code asc");
			// When several rows share one display code, the one with the lowest code wins, since
			// rows are sorted ascending. When no row matches, content is left unchanged.
			if (_cursor.moveToFirst()) {
				int _nameIndex = _cursor.getColumnIndex("type");
				content.SubSystemCode = _cursor.getInt(_nameIndex);
				_nameIndex = _cursor.getColumnIndex("level");
				content.Level = _cursor.getInt(_nameIndex);
			}
			_cursor.close();
		}
	}

	/**
	 * doInBackground copies the file off the main thread. onPostExecute then opens it on the main
	 * thread.
	 */
	private class InitDataTask extends AsyncTask<Context, Void, Void> {
		@Override
		protected Void doInBackground(Context... args) {
			Context _context = args[0];
			BufferedInputStream _inputStream = null;
			BufferedOutputStream _outputStream = null;

			try {
				_inputStream = new BufferedInputStream(_context.getResources()
						.openRawResource(R.raw.obdconfig));
				
				File _dir = new File(m_DBPath);
				if(!_dir.exists()){
					// Only the databases directory itself is made, because its parent is the app
					// data directory.
					_dir.mkdir();
				}
				
				File _file = new File(new StringBuilder().append(m_DBPath)
						.append(File.separator).append("obdconfig.db")
						.toString());
				if (!_file.exists()) {
					_file.createNewFile();
				}
				// FileOutputStream truncates an existing file, so the copy replaces a broken file
				// instead of appending to it.
				_outputStream = new BufferedOutputStream(new FileOutputStream(
						_file));
				int _len;
				byte[] _buffer = new byte[512 * 1024]; // 0.5M
				// The copy runs in 512 KB chunks and stops when read returns -1 at the end of the
				// resource.
				while ((_len = _inputStream.read(_buffer)) > 0) {
					_outputStream.write(_buffer, 0, _len);
					_outputStream.flush();
				}
			} catch (IOException e) {
				// a part copy would pass for the database at the next start
				new File(m_DBPath + File.separator + "obdconfig.db").delete();
			} finally {
				if (_inputStream != null) {
					try {
						_inputStream.close();
					} catch (IOException e) {
					}
				}
				if (_outputStream != null) {
					try {
						_outputStream.close();
					} catch (IOException e) {
					}
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// If the copy failed, the file was deleted, so openDatabase throws and m_DB stays
			// null. Lookups then return without changing anything.
			if (m_DB == null) {
				try {
					m_DB = SQLiteDatabase.openDatabase(new StringBuilder()
							.append(m_DBPath).append(File.separator).append("obdconfig.db").toString(), null,
							SQLiteDatabase.OPEN_READONLY);
				} catch (SQLiteException e) {
				}
			}
		}
	}
}
