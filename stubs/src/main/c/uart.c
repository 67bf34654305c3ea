/*
 * Stand-in for the line status register of a real UART (LD_PRELOAD library, built into stubs/target/libuart.so).
 * A pty answers TIOCSERGETLSR with an error; the serial library then stops reporting incoming data once
 * GalriRex asks for OUTPUT_BUFFER_EMPTY events. Here that request answers "transmitter empty", as a UART would.
 */
#define _GNU_SOURCE
#include <dlfcn.h>
#include <stdarg.h>
#include <sys/ioctl.h>

int ioctl(int fd, unsigned long request, ...)
{
    static int (*real_ioctl)(int, unsigned long, ...);
    va_list ap;
    va_start(ap, request);
    void *arg = va_arg(ap, void *);
    va_end(ap);
    if (!real_ioctl) real_ioctl = (int (*)(int, unsigned long, ...)) dlsym(RTLD_NEXT, "ioctl");
    int result = real_ioctl(fd, request, arg);
    if (result < 0 && request == TIOCSERGETLSR) {
        *(unsigned int *) arg = TIOCSER_TEMT;
        return 0;
    }
    return result;
}
