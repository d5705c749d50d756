/*
 * Turns raw response bytes into display values: parsePID switches on a pid byte and returns a
 * one-element array holding an Integer, Float or String, parseCommand does the same for one
 * command code, and parseFreeze pairs a label row fetched from an XmlParser with parsePID's value
 * as text. Most parsePID cases read one or two bytes, treating two as a big-endian unsigned 16-bit
 * value, and several pick a different scale when language equals "zh". Each case stores a zero or
 * placeholder first and wraps the real decode in a try, so a short array or a null language leaves
 * that placeholder as the answer. All methods are static and share no state.
 */
package selnetra.uuaid.component;

import selnetra.uuaid.Constant;
import selnetra.uuaid.xml.XmlParser;

/**
 * 监測數據
 * 
 * 
 */
public class ParseData {
	/**
	 * Returns null for a null array, for 0x1c, 0x1e and 0x40, and for any pid without a case such
	 * as 0x20 or 0x41; the element type depends on the pid, so callers test it with instanceof as
	 * parseFreeze does.
	 */
	public static Object[] parsePID(byte pid, byte[] temp_data, String language) {
		Object[] result = null;
		if (null == temp_data || temp_data.length < 0) {
			return result;
		}
		switch (pid) {
		case 0x01:
			int value;
			try {
				// A byte of 0x85 (133) is at least 0x80, so 0x80 is subtracted and the count is 5;
				// a byte of 0x05 also gives 5.
				result = new Integer[] { new Integer(0) };
				// the high bit is a flag, the low seven bits are the count
				if ((temp_data[0] & 0xFF) < 0x80)
					value = (temp_data[0] & 0xFF);
				else
					value = (temp_data[0] & 0xFF) - 0x80;
				result = new Integer[] { new Integer(value) };
			} catch (Exception e) {
			}
			break;
		case 0x02:
			try {
				result = new String[] { "*****" };
				String dtc_value = "";
				// The top two bits of the first byte pick the letter P, C, B or U and are removed
				// before formatting: bytes 0x41 0x23 fall in 0x40 to 0x7F, so the result is "C"
				// followed by 01 and 23, giving "C0123".
				if ((temp_data[0] & 0xFF) < 0x40) {
					dtc_value = "P"	+ String.format("%02x%02x", temp_data[0],
							temp_data[1]);
				} else if ((temp_data[0] & 0xFF) < 0x80) {
					dtc_value = "C"
							+ String.format("%02x%02x",
									(temp_data[0] & 0xFF) - 0x40,
									temp_data[1]);
				} else if ((temp_data[0] & 0xFF) < 0xC0) {
					dtc_value = "B"
							+ String.format("%02x%02x",
									(temp_data[0] & 0xFF) - 0x80,
									temp_data[1]);
				} else {
					dtc_value = "U"
							+ String.format("%02x%02x",
									(temp_data[0] & 0xFF) - 0xC0,
									temp_data[1]);
				}
				result = new String[] { dtc_value };
			} catch (Exception e) {
			}
			break;
		case 0x03:
			try {
				result = new Integer[] { new Integer(0) };
				// Yields 0 whatever the bytes are.
				result = new Integer[] { 0 };
			} catch (Exception e) {
			}
			break;
		case 0x04:
			try {
				result = new Float[] { new Float(0) };
				// Scales one byte to 0..100, so 128 gives 12800/255, about 50.2.
				result = new Float[] { (float) (temp_data[0] & 0xFF) * 100
						/ 255 };
			} catch (Exception e) {
			}
			break;
		case 0x05:
			try {
				result = new Integer[] { new Integer(0) };
				// A null language makes compareTo throw, so the placeholder zero is kept. The
				// other branch uses integer division: raw 100 gives 45900 / 255 = 180, then 140.
				result = new Integer[] { "zh".compareTo(language) == 0? (temp_data[0] & 0xFF) - 40: (temp_data[0] & 0xFF) * 459 / 255 - 40 };
			} catch (Exception e) {
			}
			break;
		case 0x06:
			try {
				result = new Float[] { new Float(0) };
				// Maps byte 0 to -100 and 255 to 99.2; 128 gives about -0.01.
				result = new Float[] { (float) (temp_data[0] & 0xFF) * 199.2f / 255 - 100 };
			} catch (Exception e) {
			}
			break;
		case 0x07:
			try {
				result = new Float[] { new Float(0) };
				// Same formula as case 0x06; cases 0x06 to 0x09 and 0x2d differ only by pid.
				result = new Float[] { (float) (temp_data[0] & 0xFF) * 199.2f / 255 - 100 };
			} catch (Exception e) {
			}
			break;
		case 0x08:
			try {
				result = new Float[] { new Float(0) };
				result = new Float[] { (float) (temp_data[0] & 0xFF) * 199.2f / 255 - 100 };
			} catch (Exception e) {
			}
			break;
		case 0x09:
			try {
				result = new Float[] { new Float(0) };
				result = new Float[] { (float) (temp_data[0] & 0xFF) * 199.2f / 255 - 100 };
			} catch (Exception e) {
			}
			break;
		case 0x0a:
			try {
				result = new Float[] { new Float(0) };
				// With language "zh" the byte is tripled, otherwise scaled by 111/255, so 255
				// gives 765 or 111.
				result = new Float[] { "zh".compareTo(language) == 0? (float) (temp_data[0] & 0xFF) * 3: (float) (temp_data[0] & 0xFF) * 111f / 255 };
			} catch (Exception e) {
			}
			break;
		case 0x0b:
			try {
				result = new Float[] { new Float(0) };
				result = new Float[] { "zh".compareTo(language) == 0? (float) (temp_data[0] & 0xFF): (float) (temp_data[0] & 0xFF) * 75.3f / 255 };
			} catch (Exception e) {
			}
			break;
		case 0x0c:
			try {
				result = new Integer[] { new Integer(0) };
				// Big-endian 16-bit value times 16384/65535 in int arithmetic, which fits because
				// 65535*16384 stays below Integer.MAX_VALUE; bytes 0x1A 0xF8 (6904) give 1726
				// after truncation.
				result = new Integer[] { ((temp_data[0] & 0xFF) * 256 + (temp_data[1] & 0xFF)) * 16384 / 65535 };
			} catch (Exception e) {
			}
			break;
		case 0x0d:
			try {
				result = new Float[] { new Float(0) };
				result = new Float[] { "zh".compareTo(language) == 0? (float) (temp_data[0] & 0xFF): (float) (temp_data[0] & 0xFF) * 158 / 255 };
			} catch (Exception e) {
			}
			break;
		case 0x0e:
			try {
				result = new Integer[] { new Integer(0) };
				// Integer division happens before the offset, giving -64 for byte 0 and 63 for
				// byte 255.
				result = new Integer[] { ((temp_data[0] & 0xFF) * 127) / 255 - 64 };
			} catch (Exception e) {
			}
			break;
		case 0x0f:
			try {
				result = new Float[] { new Float(0) };
				// Both branches compute in int before wrapping in Float, so the value is always
				// whole; the offsets match case 0x05.
				result = new Float[] { new Float("zh".compareTo(language) == 0? (temp_data[0] & 0xFF) - 40: (temp_data[0] & 0xFF) * 459 / 255 - 40) };
			} catch (Exception e) {
			}
			break;
		case 0x10:
			try {
				result = new Float[] { new Float(0) };
				// The "zh" branch is double arithmetic at 0.01 per count narrowed by the
				// Float(double) constructor, so bytes 0x01 0xF4 (500) give 5.0 there.
				result = new Float[] { new Float("zh".compareTo(language) == 0? ((temp_data[0] & 0xFF) * 256 + (temp_data[1] & 0xFF)) * 0.01 : (float) ((temp_data[0] & 0xFF) * 256 + (temp_data[1] & 0xFF)) * 86.688f / 65535) };
			} catch (Exception e) {
			}
			break;
		case 0x11:
			try {
				result = new Float[] { new Float(0) };
				result = new Float[] { (float) (temp_data[0] & 0xFF) * 100 / 255 };
			} catch (Exception e) {
			}
			break;
		case 0x12:
			try {
				result = new String[] { "--- undefine" };
				String air = "--- undefine";
				// Bits are tested from the lowest up and the first set one wins, so 0x06 gives
				// "DNS"; a byte with none of the low three bits set keeps "--- undefine".
				if ((temp_data[0] & 0x1) == 0x1) {
					air = "UPS";
				} else if ((temp_data[0] & 0x2) == 0x2) {
					air = "DNS";
				} else if ((temp_data[0] & 0x4) == 0x4) {
					air = "OFF";
				}
				result = new String[] { air };
			} catch (Exception e) {
			}
			break;
		case 0x13:
			try {
				result = new String[] { "--------------" };
				String o2 = "";
				// Only zero or a single set bit matches a case; any other byte, such as 0x03,
				// falls to default and yields an empty string rather than the dashes placeholder.
				switch (temp_data[0] & 0xFF) {
				case 0x00:
					o2 = "B1S----B2S----";
					break;
				case 0x01:
					o2 = "B1S1---B2S----";
					break;
				case 0x02:
					o2 = "B1S-2--B2S----";
					break;
				case 0x04:
					o2 = "B1S--3-B2S----";
					break;
				case 0x08:
					o2 = "B1S---4B2S----";
					break;

				case 0x10:
					o2 = "B1S----B2S1---";
					break;
				case 0x20:
					o2 = "B1S----B2S-2--";
					break;
				case 0x40:
					o2 = "B1S----B2S--3-";
					break;
				case 0x80:
					o2 = "B1S----B2S---4";
					break;
				default:
					o2 = "";
				}
				result = new String[] { o2 };
			} catch (Exception e) {
			}
			break;
		case 0x14:
			try {
				result = new Float[] { new Float(0) };
				// Scales one byte to 0..1.275, so 255 gives 1.275 and 100 gives 0.5.
				result = new Float[] { (temp_data[0] & 0xFF) * 1.275f / 255 };
			} catch (Exception e) {
			}
			break;
		case 0x15:
		case 0x16:
		case 0x17:
		case 0x18:
		case 0x19:
		case 0x1a:
		case 0x1b:
			try {
				result = new Float[] { new Float(0) };
				result = new Float[] { (temp_data[0] & 0xFF) * 1.275f / 255 };
			} catch (Exception e) {
			}
			break;
		case 0x1c:
			// not parsed
			break;
		case 0x1d:
			try {
				result = new String[] { "--------------" };
				String o2sensor = "";
				// Same table as case 0x13 but with no default, so an unmatched byte leaves the
				// initial empty string.
				switch (temp_data[0] & 0xFF) {
				case 0x00:
					o2sensor = "B1S----B2S----";
					break;
				case 0x01:
					o2sensor = "B1S1---B2S----";
					break;
				case 0x02:
					o2sensor = "B1S-2--B2S----";
					break;
				case 0x04:
					o2sensor = "B1S--3-B2S----";
					break;
				case 0x08:
					o2sensor = "B1S---4B2S----";
					break;

				case 0x10:
					o2sensor = "B1S----B2S1---";
					break;
				case 0x20:
					o2sensor = "B1S----B2S-2--";
					break;
				case 0x40:
					o2sensor = "B1S----B2S--3-";
					break;
				case 0x80:
					o2sensor = "B1S----B2S---4";
					break;

				}
				result = new String[] { o2sensor };
			} catch (Exception e) {
			}
			break;
		case 0x1e:
			// not parsed
			break;
		case 0x1f:
			try {
				result = new Integer[] { new Integer(0) };
				// Plain big-endian 16-bit count: bytes 0x01 0x2C give 300.
				result = new Integer[] { (temp_data[0] & 0xFF) * 256
						+ (temp_data[1] & 0xFF) };
			} catch (Exception e) {
			}
			break;
		case 0x21:
			try {
				result = new Integer[] { new Integer(0) };
				result = new Integer[] { (temp_data[0] & 0xFF) * 256
						+ (temp_data[1] & 0xFF) };
			} catch (Exception e) {
			}
			break;
		case 0x22:
			try {
				result = new Float[] { new Float(0) };
				result = new Float[] { "zh".compareTo(language) == 0? ((temp_data[0] & 0xFF) * 256 + (temp_data[1] & 0xFF)) * 5177.265f / 65535: ((temp_data[0] & 0xFF) * 256 + (temp_data[1] & 0xFF)) * 750.9f / 65535};
			} catch (Exception e) {
			}
			break;
		case 0x23:
			try {
				result = new Float[] { new Float(0) };
				result = new Float[] { "zh".compareTo(language) == 0? (((float) (temp_data[0] & 0xFF) * 256 + (temp_data[1] & 0xFF)) * 10) : (((float) (temp_data[0] & 0xFF) * 256 + (temp_data[1] & 0xFF)) * 95050.4f / 65535) };
			} catch (Exception e) {
			}
			break;
		case 0x24:
		case 0x25:
		case 0x26:
		case 0x27:
		case 0x28:
		case 0x29:
		case 0x2a:
		case 0x2b:
			try {
				result = new Float[] { new Float(0) };
				result = new Float[] { (((temp_data[0] & 0xFF) * 256 + (temp_data[1] & 0xFF)) * 95050.4f / 65535) };
			} catch (Exception e) {
			}
			break;
		case 0x2c:
			try {
				result = new Float[] { new Float(0) };
				result = new Float[] { (float) (temp_data[0] & 0xFF) * 100 / 255 };
			} catch (Exception e) {
			}
			break;
		case 0x2d:
			try {
				result = new Float[] { new Float(0) };
				result = new Float[] { (float) (temp_data[0] & 0xFF) * 199.2f / 255 - 100 };
			} catch (Exception e) {
			}
			break;
		case 0x2e:
		case 0x2f:
			try {
				result = new Float[] { new Float(0) };
				result = new Float[] { (float) (temp_data[0] & 0xFF) * 100 / 255 };
			} catch (Exception e) {
			}
			break;
		case 0x30:
			try {
				result = new Integer[] { new Integer(0) };
				result = new Integer[] { (temp_data[0] & 0xFF) };
			} catch (Exception e) {
			}
			break;
		case 0x31:
			try {
				result = new Integer[] { new Integer(0) };
				// The non-"zh" branch multiplies by a long constant because 65535*40721 exceeds
				// Integer.MAX_VALUE; the quotient is cast back to int, so a raw 65535 gives 40721.
				result = new Integer[] { "zh".compareTo(language) == 0? ((temp_data[0] & 0xFF) * 256 + (temp_data[1] & 0xFF)): (int) (((temp_data[0] & 0xFF) * 256 + (temp_data[1] & 0xFF)) * 40721L / 65535) };
			} catch (Exception e) {
			}
			break;
		case 0x32:
			try {
				result = new Float[] { new Float(0) };
				float temp_b;
				// The first byte's sign splits the range: 0x00 to 0x7F give a positive scaled
				// value, while a negative byte has 128 removed from its high part and the full
				// span subtracted, so in the "zh" branch bytes 0x80 0x00 give -8192 and 0x7F 0xFF
				// give 8191.75.
				if ("zh".compareTo(language) == 0) {
					if (temp_data[0] >= 0 && temp_data[0] <= 0x7F) {
						temp_b = (temp_data[0] * 256 + (temp_data[1] & 0xFF)) * 8191.75f / 32767;
					} else {
						temp_b = (((temp_data[0] & 0xFF) - 128) * 256 + (temp_data[1] & 0xFF)) * 8191.75f/ 32767 - 8192;
					}
				} else {
					if (temp_data[0] >= 0 && temp_data[0] <= 0x7F) {
						temp_b = ((temp_data[0] & 0xFF) * 256 + (temp_data[1] & 0xFF)) * 32.883800f / 32767;
					} else {
						temp_b = (((temp_data[0] & 0xFF) - 128) * 256 + (temp_data[1] & 0xFF)) * 32.883800f / 32767 - 32.887800f;
					}
				}
				result = new Float[] { temp_b };
			} catch (Exception e) {
			}
			break;
		case 0x33:
			try {
				result = new Float[] { new Float(0) };
				result = new Float[] { "zh".compareTo(language) == 0? (float) (temp_data[0] & 0xFF): (float) (temp_data[0] & 0xFF) * 75.3f / 255 };
			} catch (Exception e) {
			}
			break;
		case 0x34:
		case 0x35:
		case 0x36:
		case 0x37:
		case 0x38:
		case 0x39:
		case 0x3a:
		case 0x3b:
			try {
				result = new Float[] { new Float(0) };
				// Scales the 16-bit value to 0..1.999, so 0x80 0x00 (32768) gives about 0.9995.
				result = new Float[] { ((temp_data[0] & 0xFF) * 256 + (temp_data[1] & 0xFF)) * 1.999f / 65535 };
			} catch (Exception e) {
			}
			break;
		case 0x3c:
		case 0x3d:
		case 0x3e:
		case 0x3f:
			try {
				result = new Float[] { new Float(0) };
				// The "zh" branch reads a tenth per count minus 40, so 0x01 0x90 (400) gives 0.0;
				// the other branch spans -40 to 11756.3.
				result = new Float[] { "zh".compareTo(language) == 0? ((temp_data[0] & 0xFF) * 256 + (temp_data[1] & 0xFF)) * 0.1f - 40: ((temp_data[0] & 0xFF) * 256 + (temp_data[1] & 0xFF)) * 11796.3f / 65535 - 40 };
			} catch (Exception e) {
			}
			break;
		case 0x40:
			// not parsed
			break;
		case 0x42:
			try {
				result = new Float[] { new Float(0) };
				// One thousandth per count: 0x30 0x39 (12345) gives about 12.345.
				result = new Float[] { ((temp_data[0] & 0xFF) * 256 + (temp_data[1] & 0xFF)) * 0.001f };
			} catch (Exception e) {
			}
			break;
		case 0x43:
			try {
				result = new Float[] { new Float(0) };
				result = new Float[] { ((temp_data[0] & 0xFF) * 256 + (temp_data[1] & 0xFF)) * 29126.7f / 65535 };
			} catch (Exception e) {
			}
			break;
		case 0x44:
			try {
				result = new Float[] { new Float(0) };
				result = new Float[] { ((temp_data[0] & 0xFF) * 256 + (temp_data[1] & 0xFF)) * 1.999f / 65535 };
			} catch (Exception e) {
			}
			break;
		case 0x45:
			try {
				result = new Float[] { new Float(0) };
				result = new Float[] { (float) (temp_data[0] & 0xFF) * 100 / 255 };
			} catch (Exception e) {
			}
			break;
		case 0x46:
			try {
				result = new Integer[] { new Integer(0) };
				result = new Integer[] { "zh".compareTo(language) == 0? (temp_data[0] & 0xFF) - 40: (temp_data[0] & 0xFF) * 459 / 255 - 40 };
			} catch (Exception e) {
			}
			break;
		case 0x47:
		case 0x48:
		case 0x49:
		case 0x4a:
		case 0x4b:
		case 0x4c:
			try {
				result = new Float[] { new Float(0) };
				result = new Float[] { (float) (temp_data[0] & 0xFF) * 100 / 255 };
			} catch (Exception e) {
			}
			break;
		case 0x4d:
		case 0x4e:
			try {
				result = new String[] { "0 h: 0 m" };
				// The 16-bit count is split into whole hours and remaining minutes: 0x00 0x7D
				// (125) gives "2 h: 5 m".
				String temp = String.format("%d h: %d m", ((temp_data[0] & 0xFF) * 256 + (temp_data[1] & 0xFF)) / 60, ((temp_data[0] & 0xFF) * 256 + (temp_data[1] & 0xFF)) % 60);
				result = new String[] { temp };
			} catch (Exception e) {
			}
		// Cases 0x4d and 0x4e fall through into default, which only breaks.
		default:
			break;
		}
		return result;
	}

	/**
	 * Returns an empty array for null data, for data shorter than
	 * Constant.LENGTH_OBDCOMMAND_WITHOUT_DATA, and for any command other than 0x2501, which reads
	 * byte 26 as tenths, so 123 there gives 12.3.
	 */
	public static Object[] parseCommand(int command, byte temp_data[]) {
		Object[] result = new Object[] {};
		if (null == temp_data || temp_data.length < Constant.LENGTH_OBDCOMMAND_WITHOUT_DATA) {
			return result;
		}
		switch (command) {
		case 0x2501:
			result = new Float[] { (float) (temp_data[26] & 0xFF) * 0.1f };
			break;
		default:
			break;
		}

		return result;
	}

	public static String[][] parseFreeze(XmlParser parser, String xmlfile,
			byte pid, byte[] temp_data, String language) {
		// Row 0 is replaced by the parser's array; only result[1][0] is filled and result[1][1]
		// stays null.
		String[][] result = new String[2][2];
		// The lookup key is "PID_21" plus the pid as two lowercase hex digits, so pid 0x0c asks
		// for "PID_210c".
		result[0] = parser.getFreezeItemString(xmlfile, "PID_21" + String.format("%02x", pid));
		Object[] data_list = parsePID(pid, temp_data, language);
		// Integer and Float values go through String.valueOf and Strings are used as they are; a
		// null from parsePID, as for a pid without a case, gives "Null".
		if (null != data_list && data_list.length > 0) {
			if (data_list[0] instanceof Integer) {
				result[1][0] = String.valueOf(data_list[0]);
			} else if (data_list[0] instanceof Float) {
				result[1][0] = String.valueOf(data_list[0]);
			} else if (data_list[0] instanceof String) {
				result[1][0] = (String) data_list[0];
			}
		} else {
			result[1][0] = "Null";
		}
		return result;
	}
}
