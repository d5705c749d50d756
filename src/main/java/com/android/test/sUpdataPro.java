/*
 * Groups a command, a 20-byte device ID, two lengths and a 560-byte data buffer.
 */
package com.android.test;

class sUpdataPro
{
	char cmd;
	byte[] DevID = new byte[20];
	char Len;
	char DatLen;
	byte[] dat = new byte[560];
}
