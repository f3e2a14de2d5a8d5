/*
 * Stand-in for the P2P vendor's native tunnel library (libPalalsV2P2PTunnel_1.0.0), which can't
 * be had: the JNI methods that com.fenbevel.p2p.P2PTunnelAgent declares. Connect maps the local
 * port PortMap[0] to the device; in the stand-in the device's address is the InitString
 * ("host:port"), as the sign-in stand-in hands it out. Every TCP connection accepted on the local
 * port is piped to the device. One tunnel at a time.
 */
#include <jni.h>

#include <arpa/inet.h>
#include <errno.h>
#include <netinet/in.h>
#include <poll.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int listen_fd = -1;
static int local_port;
static struct sockaddr_in device;
static char did[128];
/* 0 while connecting, 1 once the device answered, -1 if it did not */
static volatile int state;
static time_t connected_at;

struct pipe_pair {
	int a;
	int b;
};

static void *pipe_both(void *arg) {
	struct pipe_pair *p = arg;
	struct pollfd fds[2] = {{p->a, POLLIN, 0}, {p->b, POLLIN, 0}};
	char buf[16384];
	for (;;) {
		if (poll(fds, 2, -1) < 0) {
			if (errno == EINTR) continue;
			break;
		}
		int i, done = 0;
		for (i = 0; i < 2 && !done; i++) {
			if (fds[i].revents & (POLLIN | POLLHUP | POLLERR)) {
				ssize_t n = read(fds[i].fd, buf, sizeof buf);
				if (n <= 0) {
					done = 1;
					break;
				}
				ssize_t off = 0;
				while (off < n) {
					ssize_t w = write(fds[1 - i].fd, buf + off, n - off);
					if (w <= 0) {
						done = 1;
						break;
					}
					off += w;
				}
			}
		}
		if (done) break;
	}
	close(p->a);
	close(p->b);
	free(p);
	return NULL;
}

static int connect_device(void) {
	int fd = socket(AF_INET, SOCK_STREAM, 0);
	if (fd < 0) return -1;
	if (connect(fd, (struct sockaddr *) &device, sizeof device) < 0) {
		close(fd);
		return -1;
	}
	return fd;
}

static void *accept_loop(void *arg) {
	int fd = (int) (long) arg;
	/* the tunnel is up once the device answers */
	int probe = connect_device();
	if (probe < 0) {
		state = -1;
		return NULL;
	}
	close(probe);
	connected_at = time(NULL);
	state = 1;
	for (;;) {
		int client = accept(fd, NULL, NULL);
		if (client < 0) {
			if (errno == EINTR) continue;
			break;
		}
		int remote = connect_device();
		if (remote < 0) {
			close(client);
			continue;
		}
		struct pipe_pair *p = malloc(sizeof *p);
		p->a = client;
		p->b = remote;
		pthread_t t;
		pthread_create(&t, NULL, pipe_both, p);
		pthread_detach(t);
	}
	return NULL;
}

static void close_tunnel(void) {
	if (listen_fd >= 0) {
		shutdown(listen_fd, SHUT_RDWR);
		close(listen_fd);
		listen_fd = -1;
	}
	state = 0;
}

JNIEXPORT jint JNICALL Java_com_fenbevel_p2p_P2PTunnelAgent_P2PTunnelAgent_1Version(JNIEnv *env, jobject self,
		jobject version) {
	return 0x01000000;
}

JNIEXPORT jint JNICALL Java_com_fenbevel_p2p_P2PTunnelAgent_P2PTunnelAgent_1Connect(JNIEnv *env, jobject self,
		jstring jdid, jstring jinit, jstring jpassword, jint portMapNum, jintArray portMap) {
	if (jdid == NULL || jinit == NULL || portMapNum < 1 || portMap == NULL) return -1;
	const char *init = (*env)->GetStringUTFChars(env, jinit, NULL);
	char host[64];
	int port = 0;
	int ok = sscanf(init, "%63[^:]:%d", host, &port) == 2;
	(*env)->ReleaseStringUTFChars(env, jinit, init);
	if (!ok) return -2;

	jint ports[2];
	(*env)->GetIntArrayRegion(env, portMap, 0, 1, ports);

	pthread_mutex_lock(&lock);
	close_tunnel();
	memset(&device, 0, sizeof device);
	device.sin_family = AF_INET;
	device.sin_port = htons(port);
	if (inet_pton(AF_INET, host, &device.sin_addr) != 1) {
		pthread_mutex_unlock(&lock);
		return -2;
	}
	const char *d = (*env)->GetStringUTFChars(env, jdid, NULL);
	snprintf(did, sizeof did, "%s", d);
	(*env)->ReleaseStringUTFChars(env, jdid, d);

	int fd = socket(AF_INET, SOCK_STREAM, 0);
	int one = 1;
	setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one);
	struct sockaddr_in local;
	memset(&local, 0, sizeof local);
	local.sin_family = AF_INET;
	local.sin_port = htons(ports[0]);
	local.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
	if (bind(fd, (struct sockaddr *) &local, sizeof local) < 0 || listen(fd, 16) < 0) {
		close(fd);
		pthread_mutex_unlock(&lock);
		return -3;
	}
	listen_fd = fd;
	local_port = ports[0];
	state = 0;
	pthread_t t;
	pthread_create(&t, NULL, accept_loop, (void *) (long) fd);
	pthread_detach(t);
	pthread_mutex_unlock(&lock);
	return 1;
}

JNIEXPORT jint JNICALL Java_com_fenbevel_p2p_P2PTunnelAgent_P2PTunnelAgent_1Disconnect(JNIEnv *env, jobject self,
		jstring jdid) {
	pthread_mutex_lock(&lock);
	close_tunnel();
	pthread_mutex_unlock(&lock);
	return 1;
}

static void set_integer(JNIEnv *env, jobject boxed, jint value) {
	if (boxed == NULL) return;
	jclass c = (*env)->GetObjectClass(env, boxed);
	(*env)->SetIntField(env, boxed, (*env)->GetFieldID(env, c, "value", "I"), value);
}

JNIEXPORT jint JNICALL Java_com_fenbevel_p2p_P2PTunnelAgent_P2PTunnelAgent_1State(JNIEnv *env, jobject self,
		jstring jdid, jobject connectState) {
	if (listen_fd < 0 && state == 0) return -1;
	set_integer(env, connectState, state);
	return 1;
}

JNIEXPORT jint JNICALL Java_com_fenbevel_p2p_P2PTunnelAgent_P2PTunnelAgent_1Check_1Buffer(JNIEnv *env, jobject self,
		jstring jdid, jobject writeSize, jobject readSize) {
	set_integer(env, writeSize, 0);
	set_integer(env, readSize, 0);
	return listen_fd < 0 ? -1 : 1;
}

static void set_int(JNIEnv *env, jobject o, const char *name, jint value) {
	jclass c = (*env)->GetObjectClass(env, o);
	(*env)->SetIntField(env, o, (*env)->GetFieldID(env, c, name, "I"), value);
}

static void set_string(JNIEnv *env, jobject o, const char *name, const char *value) {
	jclass c = (*env)->GetObjectClass(env, o);
	(*env)->SetObjectField(env, o, (*env)->GetFieldID(env, c, name, "Ljava/lang/String;"),
			(*env)->NewStringUTF(env, value));
}

JNIEXPORT jint JNICALL Java_com_fenbevel_p2p_P2PTunnelAgent_P2PTunnelAgent_1Check(JNIEnv *env, jobject self,
		jstring jdid, jobject info) {
	if (info == NULL || state != 1) return -1;
	char ip[INET_ADDRSTRLEN];
	inet_ntop(AF_INET, &device.sin_addr, ip, sizeof ip);
	set_int(env, info, "skt", listen_fd);
	set_string(env, info, "remoteIP", ip);
	set_int(env, info, "remotePort", ntohs(device.sin_port));
	set_string(env, info, "myLocalIP", "127.0.0.1");
	set_int(env, info, "myLocalPort", local_port);
	set_string(env, info, "myWanIP", "127.0.0.1");
	set_int(env, info, "myWanPort", local_port);
	set_int(env, info, "connectTime", (jint) (time(NULL) - connected_at));
	set_string(env, info, "did", did);
	set_int(env, info, "corD", 0);
	set_int(env, info, "mode", 0);
	return 1;
}

JNIEXPORT jint JNICALL Java_com_fenbevel_p2p_P2PTunnelAgent_P2PTunnelAgent_1NetworkDetect(JNIEnv *env,
		jobject self, jstring jinit, jobject info, jint udpPort) {
	if (jinit == NULL || info == NULL) return -1;
	const char *init = (*env)->GetStringUTFChars(env, jinit, NULL);
	char host[64];
	int port = 0;
	int resolved = sscanf(init, "%63[^:]:%d", host, &port) == 2;
	(*env)->ReleaseStringUTFChars(env, jinit, init);
	struct in_addr addr;
	resolved = resolved && inet_pton(AF_INET, host, &addr) == 1;
	set_int(env, info, "flagInternet", 1);
	set_int(env, info, "flagHostResolved", resolved);
	set_int(env, info, "flagServerHello", resolved && state == 1);
	set_int(env, info, "natType", 0);
	set_string(env, info, "myLanIP", "127.0.0.1");
	set_string(env, info, "myWanIP", "127.0.0.1");
	return resolved ? 1 : -1;
}
