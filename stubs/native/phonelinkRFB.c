/*
 * Stand-in for the native library phonelinkRFB, the product's screen-capture and head-unit
 * protocol engine, which no registry serves. It captures no screen and makes no licence; it cuts
 * the head unit's bytes into packets, keeps what they carry and queues the phone's answers, so
 * that ServerManager's own code runs.
 *
 * Packet layout (the stand-in's own), both ways:
 *   0xFD | code (1 byte) | payload length (2 bytes, big-endian) | payload | 0xFE
 * Head unit -> phone: code is one of ServerManager's RECEIVE_RET_* values. The payload of
 *   RECEIVE_RET_DATA_TO_PHONE is raw bytes; any other payload is text fields, lines of
 *   "N=value" separated by '\n', where N is one of ServerManager's F_GET_STR_* indices.
 * Phone -> head unit: code is one of the PHONE_* values below; the payload is text but for
 *   PHONE_DATA (raw bytes) and PHONE_FRAME (a blank frame of FRAME_SIZE zero bytes).
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define PACK_HEAD 0xFD
#define PACK_END 0xFE

#define RECEIVE_RET_DEFAULT 0
#define RECEIVE_RET_SEND_DATA 1
#define RECEIVE_RET_VERIFY_INFO 2
#define RECEIVE_RET_SCREEN_START 5
#define RECEIVE_RET_SCREEN_STOP 6
#define RECEIVE_RET_DATA_TO_PHONE 12
#define RECEIVE_RET_EXTERNAL_FUN1 13
#define RECEIVE_RET_MAX 16

#define F_GET_STR_COUNT 15
#define F_GET_STR_START_PACKAGE 13

#define RET_FLAG_JNI1_DISP_INFO 1

#define PHONE_INFO 0x81
#define PHONE_DISPLAY_INFO 0x82
#define PHONE_TIME 0x83
#define PHONE_AUTH_RESULT 0x84
#define PHONE_SERVER_RESULT 0x85
#define PHONE_CONTROL_SHOW 0x86
#define PHONE_CONTROL_KEY 0x87
#define PHONE_SCREEN_ON_OFF 0x88
#define PHONE_DATA 0x89
#define PHONE_ROTATION 0x8A
#define PHONE_FRAME 0x8B

#define FRAME_SIZE 32
#define QUEUE_SIZE 64

enum { SW_CORE_NUM, SW_SDK_NUM, SW_DISPLAY_METHOD, SW_ROTATION, SW_SCREEN_ON, SW_NEED_WAIT,
	SW_AGENT_AUTO_OUT, SW_USE_GRAPHIC, SW_USE_SURFACE_GRAPHIC, SW_UPDATE_OFFSET, SW_ANDROID_BOX,
	SW_MONKEY_TOUCH, SW_USE_USB_DRIVER, SW_WAIT_ACCESSORY_OUT, SW_NOT_CHECK_TOUCH_DIRECT,
	SW_SEND_SYS_KEY, SW_FLINGER_HWIN_SIZE, SW_WAIT_TWO_SIGHUP, SW_NOT_USE_MONKEY,
	SW_GET_ALL_PIXELS, SW_DISPLAY_INVERT, SW_FLINGER_FLASH, SW_ACCESSORY_OUT, SW_ACC_OFF,
	SW_COUNT };

typedef struct {
	unsigned char *data;
	int len;
} buf_t;

typedef struct {
	int code;
	buf_t payload;
} packet_t;

typedef struct {
	packet_t items[QUEUE_SIZE];
	int first, count;
} queue_t;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int switches[SW_COUNT];
static buf_t received;        /* bytes given to ReceiveData not yet cut into packets */
static queue_t unpack_queue;  /* head unit packets for UnpackData */
static queue_t info_queue;    /* phone info packets for GetInfoData */
static buf_t send_queue;      /* packets for GetSendInfo, back to back */
static char *fields[F_GET_STR_COUNT];
static buf_t vehicle_data;
static int startup_other_app;
static int verify_info_received;
static int display_info_pending;
static int screen_started;
static int frame_captured;    /* a frame waits in the FIFO */
static int frame_extracted;   /* a frame waits to be taken by GetScreen */

static void buf_append(buf_t *b, const void *data, int len)
{
	b->data = realloc(b->data, b->len + len + 1);
	memcpy(b->data + b->len, data, len);
	b->len += len;
}

static void buf_clear(buf_t *b)
{
	free(b->data);
	b->data = NULL;
	b->len = 0;
}

static void queue_clear(queue_t *q)
{
	while (q->count > 0) {
		buf_clear(&q->items[q->first].payload);
		q->first = (q->first + 1) % QUEUE_SIZE;
		q->count--;
	}
}

/* Drops the oldest packet when the queue is full. */
static void queue_push(queue_t *q, int code, const void *data, int len)
{
	if (q->count == QUEUE_SIZE) {
		buf_clear(&q->items[q->first].payload);
		q->first = (q->first + 1) % QUEUE_SIZE;
		q->count--;
	}
	packet_t *p = &q->items[(q->first + q->count) % QUEUE_SIZE];
	p->code = code;
	p->payload.data = NULL;
	p->payload.len = 0;
	buf_append(&p->payload, data, len);
	q->count++;
}

static packet_t queue_pop(queue_t *q)
{
	packet_t p = q->items[q->first];
	q->first = (q->first + 1) % QUEUE_SIZE;
	q->count--;
	return p;
}

static void frame_packet(buf_t *out, int code, const void *data, int len)
{
	unsigned char head[4] = { PACK_HEAD, (unsigned char)code, (unsigned char)(len >> 8), (unsigned char)len };
	unsigned char end = PACK_END;
	buf_append(out, head, 4);
	buf_append(out, data, len);
	buf_append(out, &end, 1);
}

static void queue_send(int code, const void *data, int len)
{
	frame_packet(&send_queue, code, data, len);
}

static void queue_send_text(int code, const char *text)
{
	queue_send(code, text, strlen(text));
}

static void queue_phone_info(int code)
{
	char text[128];
	if (code == PHONE_INFO)
		snprintf(text, sizeof text, "sdk=%d,cores=%d", switches[SW_SDK_NUM], switches[SW_CORE_NUM]);
	else
		snprintf(text, sizeof text, "display=%d,rotation=%d", switches[SW_DISPLAY_METHOD], switches[SW_ROTATION]);
	queue_push(&info_queue, code, text, strlen(text));
}

static void clear_session(void)
{
	int i;
	buf_clear(&received);
	queue_clear(&unpack_queue);
	queue_clear(&info_queue);
	for (i = 0; i < F_GET_STR_COUNT; i++) {
		free(fields[i]);
		fields[i] = NULL;
	}
	buf_clear(&vehicle_data);
	startup_other_app = 0;
	verify_info_received = 0;
	display_info_pending = 0;
	screen_started = 0;
	frame_captured = 0;
	frame_extracted = 0;
}

/* Reads "N=value" lines into fields; returns 1 when the start package field was among them. */
static int read_fields(const unsigned char *data, int len)
{
	int found_package = 0;
	int start = 0, i;
	for (i = 0; i <= len; i++) {
		if (i < len && data[i] != '\n')
			continue;
		int n = 0, j = start;
		while (j < i && data[j] >= '0' && data[j] <= '9')
			n = n * 10 + (data[j++] - '0');
		if (j > start && j < i && data[j] == '=' && n < F_GET_STR_COUNT) {
			free(fields[n]);
			fields[n] = malloc(i - j);
			memcpy(fields[n], data + j + 1, i - j - 1);
			fields[n][i - j - 1] = 0;
			if (n == F_GET_STR_START_PACKAGE && i - j > 1)
				found_package = 1;
		}
		start = i + 1;
	}
	return found_package;
}

/* Cuts whole packets off the received bytes; bytes that start no valid packet are skipped. */
static void cut_packets(void)
{
	int pos = 0;
	while (received.len - pos >= 5) {
		if (received.data[pos] != PACK_HEAD) {
			pos++;
			continue;
		}
		int len = (received.data[pos + 2] << 8) | received.data[pos + 3];
		if (received.len - pos < len + 5)
			break;
		if (received.data[pos + 4 + len] != PACK_END) {
			pos++;
			continue;
		}
		queue_push(&unpack_queue, received.data[pos + 1], received.data + pos + 4, len);
		pos += len + 5;
	}
	memmove(received.data, received.data + pos, received.len - pos);
	received.len -= pos;
}

static jbyteArray to_bytes(JNIEnv *env, const unsigned char *data, int len)
{
	jbyteArray array = (*env)->NewByteArray(env, len);
	if (len > 0)
		(*env)->SetByteArrayRegion(env, array, 0, len, (const jbyte *)data);
	return array;
}

#define JNI(type, name) JNIEXPORT type JNICALL Java_com_velsanex_phonelinkserver_ServerManager_##name
#define SWITCH(name, index) \
	JNI(void, name)(JNIEnv *env, jobject self, jint value) \
	{ \
		pthread_mutex_lock(&lock); \
		switches[index] = value; \
		pthread_mutex_unlock(&lock); \
	}

SWITCH(SetCoreNum, SW_CORE_NUM)
SWITCH(SetSdkNum, SW_SDK_NUM)
SWITCH(SetDisplayMethod, SW_DISPLAY_METHOD)
SWITCH(SetNeedWaitFlag, SW_NEED_WAIT)
SWITCH(SetAgentAutoOut, SW_AGENT_AUTO_OUT)
SWITCH(SetUseGraphic, SW_USE_GRAPHIC)
SWITCH(SetUseSurfaceGraphic, SW_USE_SURFACE_GRAPHIC)
SWITCH(SetUpdateOffset, SW_UPDATE_OFFSET)
SWITCH(SetAndroidBox, SW_ANDROID_BOX)
SWITCH(SetMonkeyTouch, SW_MONKEY_TOUCH)
SWITCH(SetUseUsbDriver, SW_USE_USB_DRIVER)
SWITCH(SetAgentWaitAccessoryOut, SW_WAIT_ACCESSORY_OUT)
SWITCH(SetNotCheckTouchDirect, SW_NOT_CHECK_TOUCH_DIRECT)
SWITCH(SetSendSysKey, SW_SEND_SYS_KEY)
SWITCH(SetFlingerHwinSize, SW_FLINGER_HWIN_SIZE)
SWITCH(SetWaitTwoSighup, SW_WAIT_TWO_SIGHUP)
SWITCH(SetNotUseMonkey, SW_NOT_USE_MONKEY)
SWITCH(SetGetAllPixels, SW_GET_ALL_PIXELS)
SWITCH(SetDisplayInvert, SW_DISPLAY_INVERT)
SWITCH(SetFlingerFlash, SW_FLINGER_FLASH)
SWITCH(MsgAccessoryOut, SW_ACCESSORY_OUT)
SWITCH(MsgAccOff, SW_ACC_OFF)

JNI(jint, InitRFB)(JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&lock);
	clear_session();
	buf_clear(&send_queue);
	memset(switches, 0, sizeof switches);
	pthread_mutex_unlock(&lock);
	return 0;
}

JNI(void, UninitRFB)(JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&lock);
	clear_session();
	buf_clear(&send_queue);
	pthread_mutex_unlock(&lock);
}

JNI(jint, USBComeInit)(JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&lock);
	clear_session();
	display_info_pending = 1;
	pthread_mutex_unlock(&lock);
	return 0;
}

JNI(jint, USBRemoveUninit)(JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&lock);
	clear_session();
	buf_clear(&send_queue);
	pthread_mutex_unlock(&lock);
	return 0;
}

JNI(jint, ReceiveData)(JNIEnv *env, jobject self, jbyteArray buf, jint length)
{
	jbyte *data = (*env)->GetByteArrayElements(env, buf, NULL);
	pthread_mutex_lock(&lock);
	buf_append(&received, data, length);
	cut_packets();
	pthread_mutex_unlock(&lock);
	(*env)->ReleaseByteArrayElements(env, buf, data, JNI_ABORT);
	return length;
}

JNI(jint, IsUnpackDataEmpty)(JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&lock);
	int empty = unpack_queue.count == 0;
	pthread_mutex_unlock(&lock);
	return empty;
}

JNI(jint, UnpackData)(JNIEnv *env, jobject self)
{
	int code = RECEIVE_RET_DEFAULT;
	pthread_mutex_lock(&lock);
	if (unpack_queue.count > 0) {
		packet_t p = queue_pop(&unpack_queue);
		code = p.code;
		if (code == RECEIVE_RET_DATA_TO_PHONE) {
			buf_clear(&vehicle_data);
			buf_append(&vehicle_data, p.payload.data, p.payload.len);
		} else {
			int has_package = read_fields(p.payload.data, p.payload.len);
			if (code == RECEIVE_RET_EXTERNAL_FUN1)
				startup_other_app = has_package;
		}
		if (code == RECEIVE_RET_SEND_DATA || code == RECEIVE_RET_VERIFY_INFO)
			queue_phone_info(PHONE_INFO);
		if (code == RECEIVE_RET_VERIFY_INFO)
			verify_info_received = 1;
		if (code == RECEIVE_RET_SCREEN_START)
			screen_started = 1;
		if (code == RECEIVE_RET_SCREEN_STOP)
			screen_started = 0;
		if (code < RECEIVE_RET_DEFAULT || code > RECEIVE_RET_MAX)
			code = RECEIVE_RET_DEFAULT;
		buf_clear(&p.payload);
	}
	pthread_mutex_unlock(&lock);
	return code;
}

JNI(jstring, GetStringData)(JNIEnv *env, jobject self, jint type)
{
	pthread_mutex_lock(&lock);
	jstring value = (*env)->NewStringUTF(env,
			type >= 0 && type < F_GET_STR_COUNT && fields[type] ? fields[type] : "NULL");
	pthread_mutex_unlock(&lock);
	return value;
}

JNI(jint, VerifyInfoState)(JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&lock);
	int state = verify_info_received ? 0 : 1;
	pthread_mutex_unlock(&lock);
	return state;
}

JNI(jint, IsStartupOtherApp)(JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&lock);
	int value = startup_other_app;
	pthread_mutex_unlock(&lock);
	return value;
}

JNI(jbyteArray, GetDataFromVehicle)(JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&lock);
	jbyteArray data = to_bytes(env, vehicle_data.data, vehicle_data.len);
	pthread_mutex_unlock(&lock);
	return data;
}

JNI(jint, GetInfoProcess)(JNIEnv *env, jobject self)
{
	int flags = 0;
	pthread_mutex_lock(&lock);
	if (display_info_pending) {
		display_info_pending = 0;
		queue_phone_info(PHONE_DISPLAY_INFO);
		flags = RET_FLAG_JNI1_DISP_INFO;
	}
	pthread_mutex_unlock(&lock);
	return flags;
}

JNI(jint, IsInfoDataEmpty)(JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&lock);
	int empty = info_queue.count == 0;
	pthread_mutex_unlock(&lock);
	return empty;
}

JNI(jbyteArray, GetInfoData)(JNIEnv *env, jobject self)
{
	buf_t out = { NULL, 0 };
	pthread_mutex_lock(&lock);
	if (info_queue.count > 0) {
		packet_t p = queue_pop(&info_queue);
		frame_packet(&out, p.code, p.payload.data, p.payload.len);
		buf_clear(&p.payload);
	}
	pthread_mutex_unlock(&lock);
	jbyteArray data = to_bytes(env, out.data, out.len);
	buf_clear(&out);
	return data;
}

JNI(jbyteArray, GetSendInfo)(JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&lock);
	jbyteArray data = to_bytes(env, send_queue.data, send_queue.len);
	buf_clear(&send_queue);
	pthread_mutex_unlock(&lock);
	return data;
}

JNI(jint, ServerTime)(JNIEnv *env, jobject self, jint year, jint month, jint day, jint hour, jint minute, jint second)
{
	char text[32];
	snprintf(text, sizeof text, "%04d-%02d-%02d %02d:%02d:%02d", year, month, day, hour, minute, second);
	pthread_mutex_lock(&lock);
	queue_send_text(PHONE_TIME, text);
	pthread_mutex_unlock(&lock);
	return 0;
}

JNI(jint, SetAuthResult)(JNIEnv *env, jobject self, jint result, jstring license_serial)
{
	char text[128];
	const char *serial = license_serial ? (*env)->GetStringUTFChars(env, license_serial, NULL) : NULL;
	snprintf(text, sizeof text, "%d,%s", result, serial ? serial : "null");
	if (serial)
		(*env)->ReleaseStringUTFChars(env, license_serial, serial);
	pthread_mutex_lock(&lock);
	queue_send_text(PHONE_AUTH_RESULT, text);
	pthread_mutex_unlock(&lock);
	return 0;
}

/* Queues a packet carrying the number; a switch index other than SW_COUNT keeps it too. */
static void queue_send_number(int code, int value, int switch_index)
{
	char text[16];
	snprintf(text, sizeof text, "%d", value);
	pthread_mutex_lock(&lock);
	if (switch_index != SW_COUNT)
		switches[switch_index] = value;
	queue_send_text(code, text);
	pthread_mutex_unlock(&lock);
}

JNI(jint, ServerResult)(JNIEnv *env, jobject self, jint result)
{
	queue_send_number(PHONE_SERVER_RESULT, result, SW_COUNT);
	return 0;
}

JNI(void, SendControlShow)(JNIEnv *env, jobject self, jint value)
{
	queue_send_number(PHONE_CONTROL_SHOW, value, SW_COUNT);
}

JNI(void, SetControlKey)(JNIEnv *env, jobject self, jint keyid)
{
	queue_send_number(PHONE_CONTROL_KEY, keyid, SW_COUNT);
}

JNI(void, SetScreenOffOn)(JNIEnv *env, jobject self, jint on_flag)
{
	queue_send_number(PHONE_SCREEN_ON_OFF, on_flag, SW_SCREEN_ON);
}

JNI(void, SetRotation)(JNIEnv *env, jobject self, jint rotation)
{
	queue_send_number(PHONE_ROTATION, rotation, SW_ROTATION);
}

JNI(jint, SendDataToVehicle)(JNIEnv *env, jobject self, jbyteArray data, jint length)
{
	jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
	pthread_mutex_lock(&lock);
	queue_send(PHONE_DATA, bytes, length);
	pthread_mutex_unlock(&lock);
	(*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
	return length;
}

/* Captures a blank frame into the FIFO while the head unit has the stream started. */
JNI(jint, CheckScreenBuf)(JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&lock);
	if (screen_started)
		frame_captured = 1;
	pthread_mutex_unlock(&lock);
	return 0;
}

JNI(jint, ExtractScreenFIFO)(JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&lock);
	int extracted = frame_captured;
	if (frame_captured) {
		frame_captured = 0;
		frame_extracted = 1;
	}
	pthread_mutex_unlock(&lock);
	return extracted;
}

JNI(jint, IsScreenDataEmpty)(JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&lock);
	int empty = !frame_extracted;
	pthread_mutex_unlock(&lock);
	return empty;
}

JNI(jbyteArray, GetScreen)(JNIEnv *env, jobject self)
{
	static const unsigned char blank[FRAME_SIZE];
	buf_t out = { NULL, 0 };
	pthread_mutex_lock(&lock);
	if (frame_extracted) {
		frame_extracted = 0;
		frame_packet(&out, PHONE_FRAME, blank, FRAME_SIZE);
	}
	pthread_mutex_unlock(&lock);
	jbyteArray data = to_bytes(env, out.data, out.len);
	buf_clear(&out);
	return data;
}

JNI(jint, DataSendFinish)(JNIEnv *env, jobject self)
{
	return 0;
}

JNI(jint, IsReadyDataEmpty)(JNIEnv *env, jobject self)
{
	return 1;
}

JNI(jint, CheckInfoProcess)(JNIEnv *env, jobject self)
{
	return 0;
}

JNI(jint, IsNewCPok)(JNIEnv *env, jobject self)
{
	return 0;
}

JNI(jint, SetPhoneInfo)(JNIEnv *env, jobject self, jint type, jstring info)
{
	return 0;
}

/* Licence checks: the stand-in makes no licence and accepts none. */
JNI(jstring, CreateLicenseSerial)(JNIEnv *env, jobject self, jstring uid)
{
	return NULL;
}

JNI(jint, CheckStringLicense)(JNIEnv *env, jobject self, jstring code)
{
	return 0;
}

JNI(jint, ServerLicense)(JNIEnv *env, jobject self, jstring uid, jstring upass, jstring new_pass)
{
	return 0;
}
