/*
 * Turns a failed TCP connect into a one-line diagnostic. classify maps the exception to timeout,
 * rst or other. The four-argument connectFailureNote combines that category with the bypass path,
 * protect outcome, elapsed time and exception text. The three-argument form fixes the path to
 * "protect".
 */
package com.velnovio.browser;

import java.net.SocketTimeoutException;
import java.util.Locale;

/**
 * Pure TCP diagnostics helpers. {@link #classify} turns a connect failure into a
 * short category, and {@link #connectFailureNote} formats the diagnostics log line.
 */
public final class TcpDiag {

    private TcpDiag() {
    }

    /** connect failure -> "timeout" / "rst" / "other" (pure). */
    public static String classify(Exception e) {
        if (e == null) {
            return "other";
        }
        // The timeout type is checked before the message, so a timeout whose text mentions "reset"
        // still classifies as timeout. Otherwise a message such as "Connection reset by peer"
        // gives rst.
        if (e instanceof SocketTimeoutException) {
            return "timeout";
        }
        String msg = e.getMessage();
        if (msg != null && msg.toLowerCase(Locale.US).contains("reset")) {
            return "rst";
        }
        return "other";
    }

    /**
     * "tcp bypass=protect protect=ok connect=123ms result=timeout
     * (IOException: ...)" — pure.
     */
    public static String connectFailureNote(boolean protectOk, long connectMs, Exception e) {
        // For example, true, 123 and a SocketTimeoutException("connect timed out") give "tcp
        // bypass=protect protect=ok connect=123ms result=timeout (SocketTimeoutException: connect
        // timed out)".
        return connectFailureNote("protect", protectOk ? Boolean.TRUE : Boolean.FALSE, connectMs, e);
    }

    /**
     * Generalised tcp log line. {@code bypass} names the path tried;
     * {@code protect} is null where it does not apply.
     */
    public static String connectFailureNote(String bypass, Boolean protect,
            long connectMs, Exception e) {
        String detail = e == null
                ? "unknown"
                : e.getClass().getSimpleName() + ": " + safeMessage(e);
        // The null check comes first because unboxing a null Boolean would throw.
        String prot = protect == null ? "n/a" : (protect ? "ok" : "failed");
        return "tcp bypass=" + bypass + " protect=" + prot
                + " connect=" + connectMs + "ms result=" + classify(e)
                + " (" + detail + ")";
    }

    static String safeMessage(Exception e) {
        String msg = e == null ? null : e.getMessage();
        if (msg == null || msg.isEmpty()) {
            return "no message";
        }
        // Line breaks become spaces so the note stays on one log line.
        return msg.replace('\n', ' ').replace('\r', ' ');
    }
}
