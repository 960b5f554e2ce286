/*
 * Stand-in for the tun device, which this machine lacks. install() makes FirewallService open this
 * packet channel instead of VpnService.Builder.establish(): a run or test writes raw IP packets in
 * with write() and reads the service's replies with read(); one read or write is one packet, as on
 * a tun. The service's own code does all the work. OwnerShadow stands in for the platform's
 * connection-owner lookup (ConnectivityManager.getConnectionOwnerUid): it names appUid as the app
 * behind every packet (-1 = unknown).
 */
package com.velnovio.browser.stubs;

import android.net.ConnectivityManager;

import com.velnovio.browser.FirewallService;

import java.io.Closeable;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;

public final class FakeTun implements Closeable {
    private static final byte[] EOF = new byte[0];
    /** The uid OwnerShadow reports as the owner of every connection. */
    public static volatile int appUid = -1;

    private final BlockingQueue<byte[]> toService = new LinkedBlockingQueue<>();
    private final BlockingQueue<byte[]> fromService = new LinkedBlockingQueue<>();

    private final InputStream in = new InputStream() {
        @Override public int read() {
            throw new UnsupportedOperationException("packets are read whole");
        }

        @Override public int read(byte[] b, int off, int len) throws InterruptedIOException {
            try {
                byte[] p = toService.take();
                if (p == EOF) {
                    toService.add(EOF);
                    return -1;
                }
                System.arraycopy(p, 0, b, off, p.length);
                return p.length;
            } catch (InterruptedException e) {
                throw new InterruptedIOException();
            }
        }
    };

    private final OutputStream out = new OutputStream() {
        @Override public void write(int b) {
            throw new UnsupportedOperationException("packets are written whole");
        }

        @Override public void write(byte[] b, int off, int len) {
            fromService.add(Arrays.copyOfRange(b, off, off + len));
        }
    };

    /** Start entry: the firewall's next start opens this channel. */
    public static FakeTun install() {
        FakeTun t = new FakeTun();
        FirewallService.tunOpener = b -> {
            t.toService.remove(EOF); // opened again after a stop: a fresh tunnel
            return new FirewallService.Tun(t, t.in, t.out);
        };
        return t;
    }

    /** One packet from an app to the firewall. */
    public void write(byte[] packet) {
        toService.add(packet);
    }

    /** The next packet the firewall sent towards the apps, or null after timeoutMs. */
    public byte[] read(long timeoutMs) throws InterruptedException {
        return fromService.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }

    @Override public void close() {
        toService.add(EOF);
    }

    /** The connection-owner lookup: every connection belongs to appUid. */
    @Implements(ConnectivityManager.class)
    public static class OwnerShadow extends ShadowConnectivityManager {
        @Implementation
        protected int getConnectionOwnerUid(int protocol, InetSocketAddress local, InetSocketAddress remote) {
            return appUid;
        }
    }
}
