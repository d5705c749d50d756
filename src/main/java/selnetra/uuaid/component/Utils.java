/*
 * Static helpers with no shared state: a one-button alert, little-endian byte/char array
 * conversion, unpacking a zip asset into a folder, and an email pattern check.
 */
package selnetra.uuaid.component;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.ReadOnlyBufferException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Utils {

	public static void showAlert(Context context, String title, String message, String positiveText) {
		AlertDialog.Builder _builder = new AlertDialog.Builder(context);
		_builder.setTitle(title).setMessage(message).setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).show();
	}
	
	/**
	 * Returns null for a null or empty array; otherwise each byte pair becomes one char, low byte
	 * first, and the length rounds up, so 5 bytes give 3 chars of which only 2 are filled and the
	 * last stays 0.
	 */
	public static char[] byteArray2CharArray(byte[] src) {
		char[] _result = null;
		if (src != null && src.length > 0) {
			int _length = 0;
			ByteBuffer _byteBuffer = ByteBuffer.wrap(src);
			// Set before asCharBuffer because the char view takes the order the buffer has when
			// the view is created.
			_byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
			_byteBuffer.position(0);
			if (src.length % 2 == 0) {
				_length = src.length / 2;
			} else {
				_length = (src.length / 2) + 1;
			}
			_result = new char[_length];
			CharBuffer _tmp = CharBuffer.wrap(_result);
			_tmp.position(0);
			try {
				_byteBuffer.asCharBuffer().read(_tmp);
			} catch (IllegalArgumentException | IOException | ReadOnlyBufferException e) {
			}
		}
		
		return _result;
	}
	
	/**
	 * Puts len/2 chars little-endian into a new array of len bytes, so len 6 takes 3 chars and an
	 * odd len leaves the last byte 0; src must hold at least len/2 chars or put throws.
	 */
	public static byte[] charArray2ByteArray(char[] src, int len) {
		byte[] _result = null;
		if (src != null && src.length > 0 && len > 0) {
			_result = new byte[len];
			ByteBuffer _byteBuffer = ByteBuffer.wrap(_result);
			_byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
			_byteBuffer.position(0);
			CharBuffer _charBuffer = _byteBuffer.asCharBuffer();
			_charBuffer.put(src, 0, _result.length / 2);
			_charBuffer.position(0);
		}
		
		return _result;
	}
	
	/**
	 * Each file entry goes to targetPath plus its entry name, and folder entries become folders;
	 * any IOException returns false and leaves entries already written in place.
	 */
	public static boolean unZipAsset2sd(Context context, String zipFileName, String targetPath) {
		boolean _result = true;
		
		ZipInputStream _in = null;
		try {
			InputStream _is = context.getAssets().open(zipFileName);
			_in = new ZipInputStream(_is);
			ZipEntry _entry = null;
			while ((_entry = _in.getNextEntry()) != null) {
				if (_entry.isDirectory() == true) {
					File _zipFolder = new File(targetPath + File.separator + _entry.getName());
					if (!_zipFolder.exists()) {
						_zipFolder.mkdirs();
					}
					continue;
				}
				FileOutputStream _fout = new FileOutputStream(targetPath + File.separator + _entry.getName());
				try {
					byte[] _buffer = new byte[16384];
					for(int c = _in.read(_buffer, 0, _buffer.length); c != -1 ; c=_in.read(_buffer, 0, _buffer.length)) {
						_fout.write(_buffer, 0, c);
					}
					
					_in.closeEntry();
				} finally {
					_fout.close();
				}

			}
		} catch (IOException e) {
			_result = false;
		} finally {
			if (_in != null) {
				try {
					_in.close();
				} catch (IOException e) {
				}
			}
		}
		
		return _result;
	}

    public static boolean emailFormat(String email) { 
	    boolean _result = true; 
	    String regExp = "^(([a-z0-9A-Z]+[-|\\.])+[a-z0-9A-Z]+|[a-z0-9A-Z]{2,})@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$"; 
	    Pattern _pattern = Pattern.compile(regExp); 
	    Matcher _mat = _pattern.matcher(email); 
	    if(!_mat.find()){ 
		    _result = false; 
	    } 
	    return _result; 
    }
}
