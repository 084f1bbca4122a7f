/*
 * Stand-in for the native library "db"/"db64" (the SQLite JNI of com.jalvelio.sqlite.Database and
 * DatabaseIterator): the natives those classes declare, handed on to the system's SQLite 3.
 * Rows go to Java as String[] (SQL NULL as null); errors raise com.jalvelio.sqlite.SQLiteException
 * with SQLite's message.
 */
#include <jni.h>
#include <stdint.h>
#include <sqlite3.h>

static jclass stringClass;
static jclass exceptionClass;
static jmethodID rowCallback;

#define DB(p) ((sqlite3 *) (intptr_t) (p))
#define STMT(p) ((sqlite3_stmt *) (intptr_t) (p))

static void throwError(JNIEnv *env, sqlite3 *db)
{
	(*env)->ThrowNew(env, exceptionClass, sqlite3_errmsg(db));
}

/* the current row of a statement as String[] */
static jobjectArray makeRow(JNIEnv *env, sqlite3_stmt *stmt)
{
	int i, n = sqlite3_column_count(stmt);
	jobjectArray row = (*env)->NewObjectArray(env, n, stringClass, NULL);
	for (i = 0; row != NULL && i < n; i++) {
		const jchar *text = sqlite3_column_text16(stmt, i);
		if (text != NULL) {
			jstring s = (*env)->NewString(env, text, sqlite3_column_bytes16(stmt, i) / 2);
			if (s == NULL)
				return NULL;
			(*env)->SetObjectArrayElement(env, row, i, s);
			(*env)->DeleteLocalRef(env, s);
		}
	}
	return row;
}

/* compiles the first statement of sql (UTF-16, bytes long); *tail gets the rest */
static sqlite3_stmt *compile(JNIEnv *env, sqlite3 *db, const void *sql, int bytes, const void **tail)
{
	sqlite3_stmt *stmt = NULL;
	if (sqlite3_prepare16_v2(db, sql, bytes, &stmt, tail) != SQLITE_OK)
		throwError(env, db);
	return stmt;
}

/* sum() as in SQLite 2, which the SQL of the Java side is written for: a real, 0.0 over no rows
   (SQLite 3's gives NULL there) */
static void sumStep(sqlite3_context *ctx, int argc, sqlite3_value **argv)
{
	double *sum = sqlite3_aggregate_context(ctx, sizeof(double));
	if (sum != NULL)
		*sum += sqlite3_value_double(argv[0]);
}

static void sumFinal(sqlite3_context *ctx)
{
	double *sum = sqlite3_aggregate_context(ctx, 0);
	sqlite3_result_double(ctx, sum != NULL ? *sum : 0.0);
}

JNIEXPORT void JNICALL Java_com_jalvelio_sqlite_Database_init(JNIEnv *env, jclass cls)
{
	stringClass = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "java/lang/String"));
	exceptionClass = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "com/jalvelio/sqlite/SQLiteException"));
	rowCallback = (*env)->GetMethodID(env, cls, "rowCallback", "([Ljava/lang/String;)I");
}

JNIEXPORT jstring JNICALL Java_com_jalvelio_sqlite_Database_native_1get_1version(JNIEnv *env, jclass cls)
{
	return (*env)->NewStringUTF(env, sqlite3_libversion());
}

JNIEXPORT void JNICALL Java_com_jalvelio_sqlite_Database_native_1set_1temp_1dir(JNIEnv *env, jclass cls, jstring dir)
{
	const char *s = (*env)->GetStringUTFChars(env, dir, NULL);
	if (s == NULL)
		return;
	sqlite3_free(sqlite3_temp_directory);
	sqlite3_temp_directory = sqlite3_mprintf("%s", s);
	(*env)->ReleaseStringUTFChars(env, dir, s);
}

/* mode is not used, as in SQLite 2's sqlite_open */
JNIEXPORT jlong JNICALL Java_com_jalvelio_sqlite_Database_native_1open(JNIEnv *env, jobject obj, jstring filename, jint mode)
{
	sqlite3 *db = NULL;
	const char *name = (*env)->GetStringUTFChars(env, filename, NULL);
	if (name == NULL)
		return 0;
	if (sqlite3_open(name, &db) != SQLITE_OK
			|| sqlite3_create_function(db, "sum", 1, SQLITE_UTF8, NULL, NULL, sumStep, sumFinal) != SQLITE_OK) {
		throwError(env, db);
		sqlite3_close(db);
		db = NULL;
	}
	(*env)->ReleaseStringUTFChars(env, filename, name);
	return (jlong) (intptr_t) db;
}

/* statements still open are finalized later by their iterators; SQLite closes after them */
JNIEXPORT void JNICALL Java_com_jalvelio_sqlite_Database_native_1close(JNIEnv *env, jclass cls, jlong db)
{
	sqlite3_close_v2(DB(db));
}

JNIEXPORT jint JNICALL Java_com_jalvelio_sqlite_Database_native_1last_1rowid(JNIEnv *env, jclass cls, jlong db)
{
	return (jint) sqlite3_last_insert_rowid(DB(db));
}

/* runs every statement of sql, handing each result row to Database.rowCallback; a non-zero
   return of the callback stops the run */
JNIEXPORT void JNICALL Java_com_jalvelio_sqlite_Database_native_1exec(JNIEnv *env, jobject obj, jlong db, jstring sql)
{
	const jchar *chars = (*env)->GetStringChars(env, sql, NULL);
	const char *end, *next;
	const void *tail;
	int rc = SQLITE_DONE, stop = 0;
	if (chars == NULL)
		return;
	next = (const char *) chars;
	end = next + 2 * (*env)->GetStringLength(env, sql);
	while (next < end && !stop) {
		sqlite3_stmt *stmt = compile(env, DB(db), next, (int) (end - next), &tail);
		if ((*env)->ExceptionCheck(env))
			break;
		next = tail;
		if (stmt == NULL)
			continue; /* only white space or a comment */
		while (!stop && (rc = sqlite3_step(stmt)) == SQLITE_ROW) {
			jobjectArray row = makeRow(env, stmt);
			if (row == NULL)
				break;
			stop = (*env)->CallIntMethod(env, obj, rowCallback, row) != 0 || (*env)->ExceptionCheck(env);
			(*env)->DeleteLocalRef(env, row);
		}
		if (rc != SQLITE_ROW && rc != SQLITE_DONE)
			throwError(env, DB(db));
		sqlite3_finalize(stmt);
		if ((*env)->ExceptionCheck(env))
			break;
	}
	(*env)->ReleaseStringChars(env, sql, chars);
}

JNIEXPORT jlong JNICALL Java_com_jalvelio_sqlite_Database_native_1compile(JNIEnv *env, jclass cls, jlong db, jstring sql)
{
	const void *tail;
	sqlite3_stmt *stmt;
	const jchar *chars = (*env)->GetStringChars(env, sql, NULL);
	if (chars == NULL)
		return 0;
	stmt = compile(env, DB(db), chars, 2 * (*env)->GetStringLength(env, sql), &tail);
	(*env)->ReleaseStringChars(env, sql, chars);
	return (jlong) (intptr_t) stmt;
}

/* the next row, or null when there is none */
JNIEXPORT jobjectArray JNICALL Java_com_jalvelio_sqlite_Database_native_1step(JNIEnv *env, jclass cls, jlong vm)
{
	int rc;
	if (vm == 0)
		return NULL;
	rc = sqlite3_step(STMT(vm));
	if (rc == SQLITE_ROW)
		return makeRow(env, STMT(vm));
	if (rc != SQLITE_DONE)
		throwError(env, sqlite3_db_handle(STMT(vm)));
	return NULL;
}

/* a failed step has already raised its error */
JNIEXPORT void JNICALL Java_com_jalvelio_sqlite_Database_native_1finalize(JNIEnv *env, jclass cls, jlong vm)
{
	sqlite3_finalize(STMT(vm));
}
