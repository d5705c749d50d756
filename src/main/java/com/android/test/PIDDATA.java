/*
 * Holds one parameter reading: a display ID, raw bytes and values.
 */
package com.android.test;

public class PIDDATA{ //显示ID,数据和值
	public	char[] DisplayID = new char[2];
	public	byte[] dat = new byte[3];
	public byte intOrFloat;
	public float[] data = new float[2];
}
