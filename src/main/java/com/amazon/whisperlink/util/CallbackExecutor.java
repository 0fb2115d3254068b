/*
 * Keeps a lock-guarded list of DeviceCallback registrations, and on executeCallbacks submits one
 * pool task per registered callback. Each task gets a transport for its callback from
 * TTransportManager and passes it through wrapTransport. It then builds a client with the given
 * factory and protocol, opens the transport, hands the client to the handler, and closes the
 * transport. Failures are logged and never thrown to the caller.
 */
package com.amazon.whisperlink.util;

import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.transport.TTransportManager;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.b.c.e;
import org.apache.b.m;
import org.apache.b.n;

@Deprecated
public class CallbackExecutor {
    private final ArrayList<DeviceCallback> callbacks;
    private final ThreadPoolExecutor executor;
    public static final int MIN_WORKING_THREADS = 1;
    public static final int MAX_WORKING_THREADS = 3;
    private static final String TAG = "CallbackExecutor";

    public CallbackExecutor() {
        this(MIN_WORKING_THREADS, MAX_WORKING_THREADS);
    }

    /**
     * The pool's core and maximum sizes both come from maxWorkingThreads.
     */
    public CallbackExecutor(int minWorkingThreads, int maxWorkingThreads) {
        this.callbacks = new ArrayList<DeviceCallback>();
        // Up to maxWorkingThreads (3 by default) run callbacks; further tasks wait in the queue, so
        // every callback runs. Threads exit after 60 idle seconds.
        final LinkedBlockingQueue<Runnable> executorQueue = new LinkedBlockingQueue<Runnable>();
        this.executor = new ThreadPoolExecutor(maxWorkingThreads, maxWorkingThreads, 60L, TimeUnit.SECONDS, executorQueue);
        this.executor.allowCoreThreadTimeOut(true);
    }

    public void addCallback(final DeviceCallback callback) {
        synchronized (this.callbacks) {
            this.callbacks.add(callback);
        }
    }

    /**
     * Removes the first registration equal to callback; a callback that is not registered is
     * ignored.
     */
    public void removeCallback(final DeviceCallback callback) {
        synchronized (this.callbacks) {
            this.callbacks.remove(callback);
        }
    }

    /**
     * Overridable hook applied to every transport before use; returning null makes the task log
     * and stop, as if no transport was found.
     */
    protected e wrapTransport(final e transport) {
        return transport;
    }

    /**
     * Holds the list lock only while submitting, then returns without waiting. Tasks run later on
     * pool threads, up to maxWorkingThreads at a time, so handler.executeConnection may be called
     * concurrently.
     */
    public void executeCallbacks(final CallbackExecutorHandler handler, final n<?> factory, final String protocol) {
        synchronized (this.callbacks) {
            for (final DeviceCallback callback : this.callbacks) {
                this.executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        e trans = null;
                        try {
                            final TTransportManager manager = TTransportManager.getTransportManager();
                            trans = CallbackExecutor.this.wrapTransport(manager.getTransport(callback, -1, protocol));
                            if (trans == null) {
                                Log.error(TAG, "DeviceCallback transport not found: " + WhisperLinkUtil.printDeviceCallback(callback));
                                return;
                            }
                            final m client = factory.getClient(WhisperLinkUtil.convertStringToProtocol(protocol, trans));
                            trans.open();
                            handler.executeConnection(client);
                        } catch (Exception e) {
                            Log.error(CallbackExecutor.TAG, "Fail to execute callback", e);
                        } finally {
                            // Closes whenever a transport was obtained, including when open() or
                            // the handler throws.
                            if (trans != null) {
                                trans.close();
                            }
                        }
                    }
                });
            }
        }
    }
}
