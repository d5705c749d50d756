/*
 * Stand-in for the native library obdii-port (class com.android.test.obdii), which is not
 * available here. It implements only the methods the app calls, worked out from their callers:
 * packing requests, unpacking replies and decoding the adapter's answers.
 *
 * Packet: 0x24 0x24, total length (2 bytes, low byte first), device id (20 bytes), command code
 * (2 bytes, high byte first), data, check (2 bytes: the sum of bytes 2 to the end of the data,
 * low byte first), 0x0D 0x0A. Without data a packet is 30 bytes.
 */
#include <jni.h>
#include <string.h>

#define HEAD_LEN 26
#define BARE_LEN 30
#define DEV_ID_LEN 20

/* DataPack(data, dataLength, commandCode, devId, out) */
JNIEXPORT void JNICALL Java_com_android_test_obdii_DataPack(JNIEnv *env, jobject self, jbyteArray data,
		jint dataLength, jint command, jbyteArray devId, jbyteArray out)
{
	jsize outLen = (*env)->GetArrayLength(env, out);
	jint total = BARE_LEN + dataLength;
	if (dataLength < 0 || total > outLen)
		return;
	jbyte *p = (*env)->GetByteArrayElements(env, out, NULL);
	p[0] = p[1] = 0x24;
	p[2] = (jbyte)(total & 0xFF);
	p[3] = (jbyte)((total >> 8) & 0xFF);
	memset(p + 4, 0, DEV_ID_LEN);
	if (devId != NULL) {
		jsize n = (*env)->GetArrayLength(env, devId);
		(*env)->GetByteArrayRegion(env, devId, 0, n < DEV_ID_LEN ? n : DEV_ID_LEN, p + 4);
	}
	p[24] = (jbyte)((command >> 8) & 0xFF);
	p[25] = (jbyte)(command & 0xFF);
	if (dataLength > 0)
		(*env)->GetByteArrayRegion(env, data, 0, dataLength, p + HEAD_LEN);
	unsigned int sum = 0;
	for (jint i = 2; i < HEAD_LEN + dataLength; i++)
		sum += (unsigned char)p[i];
	p[HEAD_LEN + dataLength] = (jbyte)(sum & 0xFF);
	p[HEAD_LEN + dataLength + 1] = (jbyte)((sum >> 8) & 0xFF);
	p[total - 2] = 0x0D;
	p[total - 1] = 0x0A;
	(*env)->ReleaseByteArrayElements(env, out, p, 0);
}

/* RecdateParse(frame, obdii): frame holds the packet two bytes to a char, low byte first. */
JNIEXPORT jbyte JNICALL Java_com_android_test_obdii_RecdateParse(JNIEnv *env, jobject self, jcharArray frame, jobject obdii)
{
	if (frame == NULL || obdii == NULL)
		return 0;
	jsize chars = (*env)->GetArrayLength(env, frame);
	jchar *f = (*env)->GetCharArrayElements(env, frame, NULL);
	jsize bytes = chars * 2;
	unsigned char b[2 * 1024];
	if (bytes > (jsize)sizeof(b))
		bytes = sizeof(b);
	for (jsize i = 0; i < bytes / 2; i++) {
		b[2 * i] = f[i] & 0xFF;
		b[2 * i + 1] = (f[i] >> 8) & 0xFF;
	}
	(*env)->ReleaseCharArrayElements(env, frame, f, JNI_ABORT);
	if (bytes < HEAD_LEN || b[0] != 0x24 || b[1] != 0x24)
		return 0;

	jint len = b[2] | (b[3] << 8);
	jint datLen = len - BARE_LEN;
	jclass cls = (*env)->GetObjectClass(env, obdii);
	(*env)->SetIntField(env, obdii, (*env)->GetFieldID(env, cls, "cmd", "I"), (b[24] << 8) | b[25]);
	(*env)->SetIntField(env, obdii, (*env)->GetFieldID(env, cls, "Len", "I"), len);
	(*env)->SetIntField(env, obdii, (*env)->GetFieldID(env, cls, "DatLen", "I"), datLen);
	jbyteArray dev = (jbyteArray)(*env)->GetObjectField(env, obdii, (*env)->GetFieldID(env, cls, "DevID", "[B"));
	(*env)->SetByteArrayRegion(env, dev, 0, DEV_ID_LEN, (jbyte *)(b + 4));
	jbyteArray dat = (jbyteArray)(*env)->GetObjectField(env, obdii, (*env)->GetFieldID(env, cls, "dat", "[B"));
	jsize room = (*env)->GetArrayLength(env, dat);
	jint n = datLen;
	if (n > bytes - HEAD_LEN)
		n = bytes - HEAD_LEN;
	if (n > room)
		n = room;
	if (n > 0)
		(*env)->SetByteArrayRegion(env, dat, 0, n, (jbyte *)(b + HEAD_LEN));
	return 1;
}

static jbyte first(JNIEnv *env, jbyteArray dat)
{
	jbyte v = 0;
	if (dat != NULL && (*env)->GetArrayLength(env, dat) > 0)
		(*env)->GetByteArrayRegion(env, dat, 0, 1, &v);
	return v;
}

/* The adapter answers 0x01 for OK. */
JNIEXPORT jboolean JNICALL Java_com_android_test_obdii_OBDCheckSocket(JNIEnv *env, jobject self, jbyteArray dat)
{
	return first(env, dat) == 0x01;
}

JNIEXPORT jboolean JNICALL Java_com_android_test_obdii_OBDSelectVehicleSystemType(JNIEnv *env, jobject self, jbyteArray dat)
{
	return first(env, dat) == 0x01;
}

/* The protocol the car answered on, 1 to 6, or 0 for none. */
JNIEXPORT jbyte JNICALL Java_com_android_test_obdii_OBDEnterVehicleSystem(JNIEnv *env, jobject self, jbyteArray dat)
{
	jbyte p = first(env, dat);
	return (p >= 1 && p <= 6) ? p : 0;
}

/* dat: the number of 4-byte support bitmaps, then the bitmaps (PIDs 01-20, 21-40, ...).
 * out: the count of supported PIDs, then the PIDs. */
JNIEXPORT void JNICALL Java_com_android_test_obdii_OBDReadSupportedDataFlowPID(JNIEnv *env, jobject self, jbyteArray dat, jbyteArray out)
{
	jsize datLen = (*env)->GetArrayLength(env, dat);
	jsize outLen = (*env)->GetArrayLength(env, out);
	jbyte *d = (*env)->GetByteArrayElements(env, dat, NULL);
	jbyte *o = (*env)->GetByteArrayElements(env, out, NULL);
	int maps = (unsigned char)d[0], count = 0;
	for (int m = 0; m < maps && 1 + 4 * m + 3 < datLen; m++)
		for (int bit = 0; bit < 32; bit++)
			if (((unsigned char)d[1 + 4 * m + bit / 8] >> (7 - bit % 8)) & 1) {
				if (count + 1 >= outLen || count == 255)
					break;
				o[1 + count++] = (jbyte)(m * 0x20 + bit + 1);
			}
	o[0] = (jbyte)count;
	(*env)->ReleaseByteArrayElements(env, dat, d, JNI_ABORT);
	(*env)->ReleaseByteArrayElements(env, out, o, 0);
}

/* dat: the number of codes, then two bytes a code in the standard form (letter in the top two
 * bits). out: three bytes a code, the letter's index (P, C, B, U) and the two code bytes. */
static void readDtc(JNIEnv *env, jbyteArray dat, jbyteArray out)
{
	jsize datLen = (*env)->GetArrayLength(env, dat);
	jsize outLen = (*env)->GetArrayLength(env, out);
	jbyte *d = (*env)->GetByteArrayElements(env, dat, NULL);
	jbyte *o = (*env)->GetByteArrayElements(env, out, NULL);
	int count = (unsigned char)d[0];
	for (int i = 0; i < count && 2 + 2 * i < datLen && 3 * i + 2 < outLen; i++) {
		unsigned char a = d[1 + 2 * i], b = d[2 + 2 * i];
		o[3 * i] = (jbyte)(a >> 6);
		o[3 * i + 1] = (jbyte)(a & 0x3F);
		o[3 * i + 2] = (jbyte)b;
	}
	(*env)->ReleaseByteArrayElements(env, dat, d, JNI_ABORT);
	(*env)->ReleaseByteArrayElements(env, out, o, 0);
}

JNIEXPORT void JNICALL Java_com_android_test_obdii_OBDReadHistoryDTC(JNIEnv *env, jobject self, jbyteArray dat, jbyteArray out)
{
	readDtc(env, dat, out);
}

JNIEXPORT void JNICALL Java_com_android_test_obdii_OBDCReadCurrentDTC(JNIEnv *env, jobject self, jbyteArray dat, jbyteArray out)
{
	readDtc(env, dat, out);
}

/* Litres of petrol an hour from the air mass flow in g/s: stoichiometric 14.7 g of air a gram
 * of fuel, 740 g a litre. */
static float litresPerHour(float airGramsPerSecond)
{
	return airGramsPerSecond * 3600.0f / 14.7f / 740.0f;
}

static void readBytes(JNIEnv *env, jbyteArray dat, unsigned char *b)
{
	jsize n = (*env)->GetArrayLength(env, dat);
	memset(b, 0, 8);
	(*env)->GetByteArrayRegion(env, dat, 0, n < 8 ? n : 8, (jbyte *)b);
}

/* bytes 2-3: MAF, (A * 256 + B) / 100 g/s. */
JNIEXPORT jfloat JNICALL Java_com_android_test_obdii_GetLPHvaluPID10(JNIEnv *env, jobject self, jbyteArray dat, jfloat capacity, jfloat interval)
{
	unsigned char b[8];
	readBytes(env, dat, b);
	return litresPerHour((b[2] * 256 + b[3]) / 100.0f);
}

/* Speed density: byte 1 coolant (A - 40 C), bytes 4-5 RPM (low byte, high byte; / 4), byte 6
 * intake air (A - 40 C), byte 7 manifold pressure (kPa), capacity in litres. A four-stroke
 * engine fills its capacity every two turns at 85 % volumetric efficiency; a cold engine
 * (coolant under 70 C) runs 1 % richer a degree. */
JNIEXPORT jfloat JNICALL Java_com_android_test_obdii_GetLPHvaluPID0b(JNIEnv *env, jobject self, jbyteArray dat, jfloat capacity, jfloat interval)
{
	unsigned char b[8];
	readBytes(env, dat, b);
	float coolant = b[1] - 40.0f;
	float rpm = (b[5] * 256 + b[4]) / 4.0f;
	float intakeKelvin = b[6] - 40.0f + 273.15f;
	float map = b[7];
	float air = rpm / 120.0f * capacity * 0.85f * map * 28.97f / (8.314f * intakeKelvin);
	float lph = litresPerHour(air);
	if (coolant < 70.0f)
		lph *= 1.0f + (70.0f - coolant) * 0.01f;
	return lph;
}

JNIEXPORT jstring JNICALL Java_com_android_test_obdii_Open(JNIEnv *env, jobject self)
{
	return (*env)->NewStringUTF(env, "obdii-port stand-in open");
}

JNIEXPORT jstring JNICALL Java_com_android_test_obdii_Close(JNIEnv *env, jobject self)
{
	return (*env)->NewStringUTF(env, "obdii-port stand-in closed");
}
