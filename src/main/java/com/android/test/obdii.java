/*
 * Declares the Java entry points of a JNI bridge, and all their work happens in the native
 * obdii-port library. Calls pass caller-owned byte or char buffers. They return nothing, a flag or
 * a status byte, except OBDReadCDS and OBDReadFRZData, which return PIDDATA arrays. RecdateParse
 * receives an obdii object, so native code can reach its fields.
 */
package com.android.test;

public class obdii
{
	/**
	 * Together with DevID, Len, DatLen and dat, these fields use the same names and buffer sizes
	 * as sUpdataPro, with Len and DatLen preset to 50 and 51.
	 */
	int cmd  = 's';
	public int Len = 50;
	int DatLen = 51;
	byte[] DevID = new byte[20];
	public byte[] dat = new byte[560];
	PIDDATA piddatas = new PIDDATA();

	// native OBD-II bridge
	static
	{
		// Runs once when the class is initialized. If the library cannot be loaded, an
		// UnsatisfiedLinkError is thrown and none of the native methods can be called.
		System.loadLibrary("obdii-port");
	}

	public native byte OBDActionTest(byte[] dat);

	public native void OBDCReadCurrentDTC(byte[] dat, byte[] dat1);

	public native void OBDO2CIDsupportedTIDS(byte[]dat, byte[] dat1);

	public native void OBDO2SupportedCID(byte[] dat, byte[] dat1);

	public native void OBDO2CIDsupportedTID(byte[] dat, byte[] dat1);
	
	public native void OBDReadHistoryDTC(byte[] dat, byte[] dat1);

	public native boolean OBDClearCode(byte[] dat);

	public native void OBDReadVehicleInfo(byte[] dat, byte[] dat1);

	public native void OBDReadiness(byte[] dat, byte[] dat1);

	public native byte OBDEnterVehicleSystem(byte[] dat);

	public native boolean OBDCheckSocket(byte[] dat);

	public native boolean OBDRequestDownloadDataLib(byte[] dat);

	public native boolean OBDDownloadDataLibResponse(byte[] dat);

	public native byte OBDExitVehicleSystem(byte[] dat);

	public native void OBDReadSupportedDataFlowPID(byte[] dat, byte[] dat1);

	public native boolean OBDFactoryTIDCIDData(byte[]dat, byte[] dat1);

	public native void OBDReadString(byte[] dat);

	public native PIDDATA[] OBDReadCDS(byte[] szBaudRate, byte Len);
	public native PIDDATA[] OBDReadFRZData(byte[] dat, byte LenCount);

	public native int OpenOBDDev();
	public native boolean CloseOBDDev(int num);
	public native boolean OBDSelectVehicleSystemType(byte[] dat);

	public native boolean OBDFactorydefinedTIDCIDNum(char[] dat, char[] dat1);

	public native void OBDFactoryDefinedTID(byte[] dat, byte[] dat1);

	public native byte RecdateParse(char[]Frame, obdii str);

	public native float GetLPHvaluPID0b(byte[] dat, float d1 ,float d2);
	public native float GetLPHvaluPID10(byte[] dat, float d1 ,float d2);//求油耗
	public native void DataPack(byte[]cmd,int srcPos,int length, byte[]pDev,byte[]pHex);

	public native String Open();
	public native String Close();
	public native char[] OBDRead(int n);
	public native byte[] OBDWrite(int n, byte[] str, int len);
};
