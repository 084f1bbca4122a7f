/*
 * Stand-in for the native library "jras"/"jras64" on Linux: only the natives of
 * com.renterex.fileutils.LinuxFileNatives (directory listing into NativeUnixFile, links, file
 * metadata, statfs), over the C library. JRas's own natives are Windows-only and are not called
 * here.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <string.h>
#include <errno.h>
#include <dirent.h>
#include <fcntl.h>
#include <fnmatch.h>
#include <unistd.h>
#include <sys/stat.h>
#include <sys/statvfs.h>

/* the metadata of a file: mode (2 bytes), uid and gid (4 bytes each), big-endian */
#define METADATA_LENGTH 10

static jfieldID fFilename, fDirectory, fFilesize, fFileattrib, fLink;

static void throwIO(JNIEnv *env, const char *cls, const char *name)
{
	char msg[4096];
	snprintf(msg, sizeof msg, "%s: %s", name, strerror(errno));
	(*env)->ThrowNew(env, (*env)->FindClass(env, cls), msg);
}

JNIEXPORT void JNICALL Java_com_renterex_fileutils_LinuxFileNatives_init(JNIEnv *env, jclass cls)
{
	jclass nuf = (*env)->FindClass(env, "com/renterex/fileutils/NativeUnixFile");
	fFilename = (*env)->GetFieldID(env, nuf, "filename", "Ljava/lang/String;");
	fDirectory = (*env)->GetFieldID(env, nuf, "directory", "Z");
	fFilesize = (*env)->GetFieldID(env, nuf, "filesize", "J");
	fFileattrib = (*env)->GetFieldID(env, nuf, "fileattrib", "J");
	fLink = (*env)->GetFieldID(env, nuf, "link", "Z");
}

JNIEXPORT jboolean JNICALL Java_com_renterex_fileutils_LinuxFileNatives_nativeisLink(JNIEnv *env, jclass cls, jstring fullname)
{
	struct stat st;
	const char *name = (*env)->GetStringUTFChars(env, fullname, NULL);
	jboolean result = name != NULL && lstat(name, &st) == 0 && S_ISLNK(st.st_mode);
	if (name != NULL)
		(*env)->ReleaseStringUTFChars(env, fullname, name);
	return result;
}

/* reads on to the next entry that matches the filter and fills nuf with it; 0 at the end, with
   errno set when reading failed. The first read of a listing also gives "." and "..", as
   LinuxDirIterator expects. */
static int findFile(JNIEnv *env, DIR *dir, jobject nuf, jstring jfilter, int first)
{
	struct dirent *e;
	struct stat st, target;
	jstring name;
	int err;
	const char *filter = (*env)->GetStringUTFChars(env, jfilter, NULL);
	if (filter == NULL)
		return 0;
	do {
		errno = 0;
		e = readdir(dir);
	} while (e != NULL && ((!first && (!strcmp(e->d_name, ".") || !strcmp(e->d_name, "..")))
			|| fnmatch(filter, e->d_name, 0) != 0));
	err = errno;
	(*env)->ReleaseStringUTFChars(env, jfilter, filter);
	errno = err;
	if (e == NULL)
		return 0;
	if (fstatat(dirfd(dir), e->d_name, &st, AT_SYMLINK_NOFOLLOW) != 0)
		memset(&st, 0, sizeof st);
	(*env)->SetBooleanField(env, nuf, fLink, S_ISLNK(st.st_mode));
	/* a link is described by what it points to, or by itself when that is gone */
	if (S_ISLNK(st.st_mode) && fstatat(dirfd(dir), e->d_name, &target, 0) == 0)
		st = target;
	name = (*env)->NewStringUTF(env, e->d_name);
	if (name == NULL)
		return 0;
	(*env)->SetObjectField(env, nuf, fFilename, name);
	(*env)->SetBooleanField(env, nuf, fDirectory, S_ISDIR(st.st_mode));
	(*env)->SetLongField(env, nuf, fFilesize, st.st_size);
	(*env)->SetLongField(env, nuf, fFileattrib, st.st_mode);
	return 1;
}

JNIEXPORT jlong JNICALL Java_com_renterex_fileutils_LinuxFileNatives_nativeFindFirstFile(JNIEnv *env, jclass cls, jstring jdir, jobject nuf, jstring filter)
{
	DIR *dir;
	const char *name = (*env)->GetStringUTFChars(env, jdir, NULL);
	if (name == NULL)
		return 0;
	dir = opendir(name);
	if (dir == NULL)
		throwIO(env, "java/io/FileNotFoundException", name);
	else if (!findFile(env, dir, nuf, filter, 1)) {
		if (!(*env)->ExceptionCheck(env)) {
			errno = errno ? errno : ENOENT;
			throwIO(env, "java/io/FileNotFoundException", name);
		}
		closedir(dir);
		dir = NULL;
	}
	(*env)->ReleaseStringUTFChars(env, jdir, name);
	return (jlong) (intptr_t) dir;
}

/* nuf filled with the next entry, or null at the end of the listing */
JNIEXPORT jobject JNICALL Java_com_renterex_fileutils_LinuxFileNatives_nativeFindNextFile(JNIEnv *env, jclass cls, jlong handle, jstring dir, jobject nuf, jstring filter)
{
	if (findFile(env, (DIR *) (intptr_t) handle, nuf, filter, 0))
		return nuf;
	if (errno != 0 && !(*env)->ExceptionCheck(env))
		throwIO(env, "java/io/IOException", "readdir");
	return NULL;
}

JNIEXPORT void JNICALL Java_com_renterex_fileutils_LinuxFileNatives_nativeFindClose(JNIEnv *env, jclass cls, jlong handle)
{
	closedir((DIR *) (intptr_t) handle);
}

/* writes the file's metadata into data from its start and returns its length; the third argument
   is the room in data, as the caller (MacBackupInputStream) passes it */
JNIEXPORT jint JNICALL Java_com_renterex_fileutils_LinuxFileNatives_readMetadata(JNIEnv *env, jclass cls, jstring jname, jbyteArray data, jint room)
{
	struct stat st;
	jbyte b[METADATA_LENGTH];
	int i;
	const char *name = (*env)->GetStringUTFChars(env, jname, NULL);
	if (name == NULL)
		return 0;
	if (stat(name, &st) != 0)
		throwIO(env, "java/io/IOException", name);
	else if (room < METADATA_LENGTH) {
		errno = ENOBUFS;
		throwIO(env, "java/io/IOException", name);
	} else {
		b[0] = (st.st_mode & 07777) >> 8;
		b[1] = st.st_mode & 0xff;
		for (i = 0; i < 4; i++) {
			b[2 + i] = st.st_uid >> (24 - 8 * i);
			b[6 + i] = st.st_gid >> (24 - 8 * i);
		}
		(*env)->SetByteArrayRegion(env, data, 0, METADATA_LENGTH, b);
	}
	(*env)->ReleaseStringUTFChars(env, jname, name);
	return METADATA_LENGTH;
}

/* gives the file the owner and mode that readMetadata read */
JNIEXPORT void JNICALL Java_com_renterex_fileutils_LinuxFileNatives_writeMetadata(JNIEnv *env, jclass cls, jstring jname, jbyteArray data, jint start, jint length)
{
	unsigned char b[METADATA_LENGTH];
	uid_t uid = 0;
	gid_t gid = 0;
	int i, failed;
	const char *name;
	if (length != METADATA_LENGTH) {
		(*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), "unknown metadata");
		return;
	}
	(*env)->GetByteArrayRegion(env, data, start, METADATA_LENGTH, (jbyte *) b);
	name = (*env)->GetStringUTFChars(env, jname, NULL);
	if ((*env)->ExceptionCheck(env) || name == NULL)
		return;
	for (i = 0; i < 4; i++) {
		uid = uid << 8 | b[2 + i];
		gid = gid << 8 | b[6 + i];
	}
	failed = chown(name, uid, gid) != 0;
	failed |= chmod(name, b[0] << 8 | b[1]) != 0;
	if (failed)
		throwIO(env, "java/io/IOException", name);
	(*env)->ReleaseStringUTFChars(env, jname, name);
}

/* the figures of the file system that holds dirName */
JNIEXPORT jobject JNICALL Java_com_renterex_fileutils_LinuxFileNatives_statfs(JNIEnv *env, jclass cls, jstring jname)
{
	struct statvfs s;
	jobject result = NULL;
	jclass sfs;
	const char *name = (*env)->GetStringUTFChars(env, jname, NULL);
	if (name == NULL)
		return NULL;
	if (statvfs(name, &s) != 0)
		throwIO(env, "java/io/IOException", name);
	else {
		sfs = (*env)->FindClass(env, "com/renterex/fileutils/StatFsStruct");
		result = (*env)->NewObject(env, sfs, (*env)->GetMethodID(env, sfs, "<init>", "(JJJJJJJJJ)V"),
				(jlong) s.f_bsize, (jlong) s.f_frsize, (jlong) s.f_blocks, (jlong) s.f_bfree, (jlong) s.f_bavail,
				(jlong) s.f_files, (jlong) s.f_ffree, (jlong) s.f_favail, (jlong) s.f_namemax);
	}
	(*env)->ReleaseStringUTFChars(env, jname, name);
	return result;
}
