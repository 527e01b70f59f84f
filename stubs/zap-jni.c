/*
 * Stand-in for the native engine zap-jni, the maker's library, which can't be had. It implements only the
 * natives that MobileZapPlugin's code calls (zapd, zap, cancelZAP, register) and hands the measuring on to
 * iperf3's library (Debian's libiperf-dev): zapd() is an iperf3 server, zap() runs one-second iperf3 client
 * runs in a row and writes one record per second. Built by the Maven build with gcc into target/native.
 */
#include <jni.h>
#include <stdint.h>
#include <iperf_api.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <signal.h>
#include <sys/prctl.h>
#include <sys/wait.h>
#include <unistd.h>

static jobject plugin;           /* the registered plug-in, which receives the live readings */
static volatile int cancelled;   /* set by cancelZAP(); a running zap() stops after its current second */

/*
 * The daemon: an iperf3 server on every IPv4 address of this machine, serving one test after another. It runs
 * in a child process, since libiperf keeps its timers in globals that a server and a client in one process
 * would share; the child ends with this thread, and zapd() returns when it ends (it cannot listen).
 */
JNIEXPORT void JNICALL Java_cordova_plugin_zap_MobileZapPlugin_zapd(JNIEnv *env, jclass cls)
{
    pid_t child = fork();
    if (child == 0) {
        struct iperf_test *test = iperf_new_test();
        signal(SIGTERM, SIG_DFL);
        signal(SIGPIPE, SIG_IGN);
        prctl(PR_SET_PDEATHSIG, SIGTERM);
        if (test == NULL)
            _exit(1);
        iperf_defaults(test);
        iperf_set_test_role(test, 's');
        iperf_set_test_bind_address(test, "0.0.0.0");
        iperf_set_test_logfile(test, "/dev/null");
        /* iperf_run_server gives -2 or less when it cannot listen, -1 when one test failed */
        while (iperf_run_server(test) >= -1)
            iperf_reset_test(test);
        _exit(1);
    }
    if (child > 0)
        waitpid(child, NULL, 0);
}

JNIEXPORT void JNICALL Java_cordova_plugin_zap_MobileZapPlugin_cancelZAP(JNIEnv *env, jclass cls)
{
    cancelled = 1;
}

JNIEXPORT void JNICALL Java_cordova_plugin_zap_MobileZapPlugin_register(JNIEnv *env, jobject self)
{
    if (plugin != NULL)
        (*env)->DeleteGlobalRef(env, plugin);
    plugin = (*env)->NewGlobalRef(env, self);
}

/* The number after "key" inside the JSON object that starts at "object", or 0 when that object lacks it. */
static double json_number(const char *json, const char *object, const char *key)
{
    const char *start = strstr(json, object);
    const char *end = start ? strchr(start, '}') : NULL;
    const char *found = start ? strstr(start, key) : NULL;
    if (found == NULL || found > end)
        return 0;
    return strtod(strchr(found, ':') + 1, NULL);
}

/*
 * One second of traffic from the daemon at sender to this side at receiver. Returns 0, or -1 with iperf's
 * error text in error.
 */
static int measure_second(const char *receiver, const char *sender, int reverse, int tcp,
                          double *mbps, double *lost, char *error, size_t error_size)
{
    struct iperf_test *test = iperf_new_test();
    const char *json, *failure;
    int rc;
    if (test == NULL)
        return -1;
    iperf_defaults(test);
    iperf_set_test_role(test, 'c');
    iperf_set_test_server_hostname(test, sender);
    iperf_set_test_bind_address(test, receiver);
    iperf_set_test_duration(test, 1);
    iperf_set_test_reverse(test, !reverse);  /* the daemon sends unless -R is given */
    if (!tcp) {
        set_protocol(test, Pudp);
        iperf_set_test_blksize(test, 0);        /* chosen from the path's MSS, as iperf3 -u does */
        iperf_set_test_rate(test, 1024 * 1024); /* iperf3's default UDP rate, 1 Mbit/s */
    }
    iperf_set_test_json_output(test, 1);
    iperf_set_test_logfile(test, "/dev/null");
    rc = iperf_run_client(test);
    json = iperf_get_test_json_output_string(test);
    /* with JSON output, iperf puts a failure into the report's "error" */
    failure = json ? strstr(json, "\"error\":") : NULL;
    if (rc < 0 || json == NULL || failure != NULL) {
        if (failure != NULL)
            sscanf(strchr(failure, ':') + 1, " \"%255[^\"]", error);
        else
            snprintf(error, error_size, "%s", iperf_strerror(i_errno));
        rc = -1;
    } else {
        *mbps = json_number(json, "\"sum_received\"", "\"bits_per_second\"") / 1e6;
        *lost = tcp ? 0 : json_number(json, "\"sum_received\"", "\"lost_percent\"");
    }
    iperf_free_test(test);
    return rc;
}

static int by_value(const void *a, const void *b)
{
    double x = *(const double *) a, y = *(const double *) b;
    return (x > y) - (x < y);
}

/* The 90th percentile (nearest rank) of the first n values. */
static double percentile90(const double *values, int n)
{
    double *sorted = malloc(n * sizeof(double));
    double p;
    memcpy(sorted, values, n * sizeof(double));
    qsort(sorted, n, sizeof(double), by_value);
    p = sorted[(int) ceil(0.9 * n) - 1];
    free(sorted);
    return p;
}

static void write_file(const char *path, const char *text)
{
    FILE *f = fopen(path, "w");
    if (f != NULL) {
        fputs(text, f);
        fclose(f);
    }
}

/*
 * Arguments as ZapTest passes them: "-d<receiver ip>", "-s<sender ip>", "-X<seconds>", the readings file,
 * "-R" or "" (reverse), "-t" or "" (TCP or UDP), the errors file, "-D<output path>, 0,0".
 */
JNIEXPORT jint JNICALL Java_cordova_plugin_zap_MobileZapPlugin_zap(JNIEnv *env, jclass cls,
        jstring jreceiver, jstring jsender, jstring jseconds, jstring jreadings, jstring jreverse,
        jstring jprotocol, jstring jerrors, jstring joutput)
{
    const char *receiver = (*env)->GetStringUTFChars(env, jreceiver, NULL);
    const char *sender = (*env)->GetStringUTFChars(env, jsender, NULL);
    const char *seconds_arg = (*env)->GetStringUTFChars(env, jseconds, NULL);
    const char *readings = (*env)->GetStringUTFChars(env, jreadings, NULL);
    const char *reverse = (*env)->GetStringUTFChars(env, jreverse, NULL);
    const char *protocol = (*env)->GetStringUTFChars(env, jprotocol, NULL);
    const char *errors = (*env)->GetStringUTFChars(env, jerrors, NULL);
    const char *output_arg = (*env)->GetStringUTFChars(env, joutput, NULL);
    int seconds = atoi(seconds_arg + 2), tcp = strcmp(protocol, "-t") == 0, i, rc;
    char *output = strndup(output_arg + 2, strcspn(output_arg + 2, ","));
    double *values = malloc((seconds > 0 ? seconds : 1) * sizeof(double));
    char error[256] = "";
    FILE *out;
    jmethodID onReceive = plugin == NULL ? NULL : (*env)->GetMethodID(env,
            (*env)->GetObjectClass(env, plugin), "onReceiveThroughput", "(D)V");

    cancelled = 0;
    write_file(readings, "");
    write_file(errors, "");
    out = fopen(output, "w");

    for (i = 0; i < seconds && !cancelled; i++) {
        double mbps = 0, lost = 0;
        FILE *f;
        int tries = 0;
        /* the daemon may still be closing the previous second's test: try again for up to a second */
        while ((rc = measure_second(receiver + 2, sender + 2, strcmp(reverse, "-R") == 0, tcp, &mbps, &lost,
                                    error, sizeof(error))) < 0 && ++tries < 20)
            usleep(50000);
        if (rc < 0)
            break;
        error[0] = '\0';
        values[i] = mbps;
        f = fopen(readings, "a");
        if (f != NULL) {
            fprintf(f, "%.2f$%.2f$%.2f#", mbps, lost, percentile90(values, i + 1));
            fclose(f);
        }
        if (out != NULL) {
            fprintf(out, "%d %.2f Mbit/s %.2f%% lost\n", i + 1, mbps, lost);
            fflush(out);
        }
        if (onReceive != NULL) {
            (*env)->CallVoidMethod(env, plugin, onReceive, mbps);
            if ((*env)->ExceptionCheck(env)) {
                snprintf(error, sizeof(error), "onReceiveThroughput threw an exception");
                break;
            }
        }
    }
    if (error[0] == '\0' && i < seconds)
        snprintf(error, sizeof(error), "test cancelled after %d of %d seconds", i, seconds);
    rc = error[0] != '\0';
    if (rc)
        write_file(errors, error);

    if (out != NULL)
        fclose(out);
    free(values);
    free(output);
    (*env)->ReleaseStringUTFChars(env, jreceiver, receiver);
    (*env)->ReleaseStringUTFChars(env, jsender, sender);
    (*env)->ReleaseStringUTFChars(env, jseconds, seconds_arg);
    (*env)->ReleaseStringUTFChars(env, jreadings, readings);
    (*env)->ReleaseStringUTFChars(env, jreverse, reverse);
    (*env)->ReleaseStringUTFChars(env, jprotocol, protocol);
    (*env)->ReleaseStringUTFChars(env, jerrors, errors);
    (*env)->ReleaseStringUTFChars(env, joutput, output_arg);
    return rc;
}
