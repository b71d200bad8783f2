/*
 * Stands in for the app's native library "mongoose" (the embedded web server that
 * service.WebServerManager drives through startMG/stopMG). A small HTTP/1.0 server on loopback:
 * it listens on every port of the comma-separated list that binds, serves the files of `path`
 * under the URL prefix `sessionId` (e.g. /NeonIron/index.html -> path/index.html), waits `rtt` ms
 * before each answer, and hands each report the shell sends (GET <sessionId>/report?<message>,
 * the message URL-encoded) to the static MongooseListener.event(String). One thread accepts, one
 * thread serves each connection; a request outside the session gets 404.
 */
#include <jni.h>
#include <arpa/inet.h>
#include <errno.h>
#include <fcntl.h>
#include <netinet/in.h>
#include <poll.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <unistd.h>

#define MAX_PORTS 16

static JavaVM *sVm;

struct server {
	int fds[MAX_PORTS], nfds, rtt;
	char root[1024], prefix[256];
	jclass listener;                 /* global ref to MongooseListener */
	volatile int stop, active;       /* active: connections being served */
	pthread_mutex_t lock;
	pthread_t thread;
};

struct conn {
	struct server *srv;
	int fd;
};

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	sVm = vm;
	return JNI_VERSION_1_6;
}

static void send_all(int fd, const char *p, size_t n)
{
	while (n > 0) {
		ssize_t w = send(fd, p, n, MSG_NOSIGNAL);
		if (w <= 0)
			return;
		p += w;
		n -= w;
	}
}

static void answer(int fd, const char *status, const char *type, long length)
{
	char head[512];
	int n = snprintf(head, sizeof head, "HTTP/1.0 %s\r\nContent-Type: %s\r\nContent-Length: %ld\r\n"
			"Cache-Control: no-store\r\nAccess-Control-Allow-Origin: *\r\nConnection: close\r\n\r\n",
			status, type, length);
	send_all(fd, head, n);
}

static const char *mime(const char *file)
{
	static const char *types[][2] = {{".html", "text/html"}, {".js", "application/javascript"},
		{".css", "text/css"}, {".png", "image/png"}, {".jpg", "image/jpeg"}, {".gif", "image/gif"},
		{".json", "application/json"}, {".txt", "text/plain"}};
	const char *dot = strrchr(file, '.');
	for (unsigned i = 0; dot && i < sizeof types / sizeof types[0]; i++)
		if (!strcmp(dot, types[i][0]))
			return types[i][1];
	return "application/octet-stream";
}

/* Calls MongooseListener.event(message) from this (native) thread. */
static void report(struct server *srv, const char *message)
{
	JNIEnv *env;
	if ((*sVm)->AttachCurrentThread(sVm, (void **)&env, NULL) != JNI_OK)
		return;
	jmethodID event = (*env)->GetStaticMethodID(env, srv->listener, "event", "(Ljava/lang/String;)V");
	jstring s = (*env)->NewStringUTF(env, message);
	if (event && s)
		(*env)->CallStaticVoidMethod(env, srv->listener, event, s);
	if ((*env)->ExceptionCheck(env))
		(*env)->ExceptionClear(env);
	(*sVm)->DetachCurrentThread(sVm);
}

static void serve_file(struct server *srv, int fd, char *path)
{
	char file[2048], *q = strchr(path, '?'), *o = path;
	if (q)
		*q = 0;
	for (char *i = path; *i; i++, o++) { /* %XX decoding */
		unsigned v;
		if (*i == '%' && sscanf(i + 1, "%2x", &v) == 1) {
			*o = (char)v;
			i += 2;
		} else {
			*o = *i;
		}
	}
	*o = 0;
	snprintf(file, sizeof file, "%s%s%s", srv->root, path, path[strlen(path) - 1] == '/' ? "index.html" : "");
	struct stat st;
	int in = strstr(path, "..") ? -1 : open(file, O_RDONLY);
	if (in < 0 || fstat(in, &st) || !S_ISREG(st.st_mode)) {
		answer(fd, "404 Not Found", "text/plain", 9);
		send_all(fd, "not found", 9);
	} else {
		char buf[16384];
		ssize_t n;
		answer(fd, "200 OK", mime(file), (long)st.st_size);
		while ((n = read(in, buf, sizeof buf)) > 0)
			send_all(fd, buf, n);
	}
	if (in >= 0)
		close(in);
}

static void *serve_conn(void *arg)
{
	struct conn *c = arg;
	struct server *srv = c->srv;
	char req[32768];
	size_t len = 0;
	struct timeval tv = {5, 0};
	setsockopt(c->fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
	while (len < sizeof req - 1) {
		ssize_t r = recv(c->fd, req + len, sizeof req - 1 - len, 0);
		if (r <= 0)
			break;
		len += r;
		req[len] = 0;
		if (strstr(req, "\r\n\r\n") || strstr(req, "\n\n"))
			break;
	}
	req[len] = 0;
	char method[8], path[sizeof req];
	size_t plen = strlen(srv->prefix);
	if (srv->rtt > 0)
		usleep(srv->rtt * 1000);
	if (sscanf(req, "%7s %32000s", method, path) != 2 || strcmp(method, "GET")
			|| strncmp(path, srv->prefix, plen) || path[plen] != '/') {
		answer(c->fd, "404 Not Found", "text/plain", 9);
		send_all(c->fd, "not found", 9);
	} else if (!strncmp(path + plen, "/report?", 8)) {
		report(srv, path + plen + 8);
		answer(c->fd, "200 OK", "text/plain", 2);
		send_all(c->fd, "ok", 2);
	} else {
		serve_file(srv, c->fd, path + plen);
	}
	shutdown(c->fd, SHUT_WR);
	close(c->fd);
	free(c);
	pthread_mutex_lock(&srv->lock);
	srv->active--;
	pthread_mutex_unlock(&srv->lock);
	return NULL;
}

static void *accept_loop(void *arg)
{
	struct server *srv = arg;
	struct pollfd p[MAX_PORTS];
	for (int i = 0; i < srv->nfds; i++) {
		p[i].fd = srv->fds[i];
		p[i].events = POLLIN;
	}
	while (!srv->stop) {
		if (poll(p, srv->nfds, 100) <= 0)
			continue;
		for (int i = 0; i < srv->nfds; i++) {
			int fd = (p[i].revents & POLLIN) ? accept(p[i].fd, NULL, NULL) : -1;
			if (fd < 0)
				continue;
			struct conn *c = malloc(sizeof *c);
			pthread_t t;
			c->srv = srv;
			c->fd = fd;
			pthread_mutex_lock(&srv->lock);
			srv->active++;
			pthread_mutex_unlock(&srv->lock);
			if (pthread_create(&t, NULL, serve_conn, c) == 0) {
				pthread_detach(t);
			} else {
				close(fd);
				free(c);
				pthread_mutex_lock(&srv->lock);
				srv->active--;
				pthread_mutex_unlock(&srv->lock);
			}
		}
	}
	return NULL;
}

JNIEXPORT jlong JNICALL Java_com_sysalix_vellamo_service_WebServerManager_startMG(JNIEnv *env, jobject self,
		jstring jpath, jstring jrtt, jstring jports, jstring jsession)
{
	struct server *srv = calloc(1, sizeof *srv);
	const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
	const char *rtt = (*env)->GetStringUTFChars(env, jrtt, NULL);
	const char *ports = (*env)->GetStringUTFChars(env, jports, NULL);
	const char *session = (*env)->GetStringUTFChars(env, jsession, NULL);
	snprintf(srv->root, sizeof srv->root, "%s", path);
	snprintf(srv->prefix, sizeof srv->prefix, "%s", session);
	srv->rtt = atoi(rtt);
	for (const char *p = ports; *p && srv->nfds < MAX_PORTS; p = strchr(p, ',') ? strchr(p, ',') + 1 : "") {
		struct sockaddr_in a = {0};
		int one = 1, fd = socket(AF_INET, SOCK_STREAM, 0);
		a.sin_family = AF_INET;
		a.sin_port = htons(atoi(p));
		a.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
		setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one);
		if (fd >= 0 && bind(fd, (struct sockaddr *)&a, sizeof a) == 0 && listen(fd, 64) == 0)
			srv->fds[srv->nfds++] = fd;
		else if (fd >= 0)
			close(fd);
	}
	(*env)->ReleaseStringUTFChars(env, jpath, path);
	(*env)->ReleaseStringUTFChars(env, jrtt, rtt);
	(*env)->ReleaseStringUTFChars(env, jports, ports);
	(*env)->ReleaseStringUTFChars(env, jsession, session);
	/* the server threads' class loader is the system one: take the class here, in the app's */
	jclass cls = (*env)->FindClass(env, "com/sysalix/vellamo/service/MongooseListener");
	if (srv->nfds == 0 || cls == NULL) {
		if ((*env)->ExceptionCheck(env))
			(*env)->ExceptionClear(env);
		for (int i = 0; i < srv->nfds; i++)
			close(srv->fds[i]);
		free(srv);
		return 0;
	}
	srv->listener = (*env)->NewGlobalRef(env, cls);
	pthread_mutex_init(&srv->lock, NULL);
	pthread_create(&srv->thread, NULL, accept_loop, srv);
	return (jlong)(intptr_t)srv;
}

JNIEXPORT void JNICALL Java_com_sysalix_vellamo_service_WebServerManager_stopMG(JNIEnv *env, jobject self, jlong ctx)
{
	struct server *srv = (struct server *)(intptr_t)ctx;
	if (srv == NULL)
		return;
	srv->stop = 1;
	pthread_join(srv->thread, NULL);
	for (int i = 0; i < srv->nfds; i++)
		close(srv->fds[i]);
	/* connections still being served may call back into Java: let them finish first */
	for (int i = 0; i < 500 && srv->active > 0; i++)
		usleep(10000);
	(*env)->DeleteGlobalRef(env, srv->listener);
	free(srv);
}
