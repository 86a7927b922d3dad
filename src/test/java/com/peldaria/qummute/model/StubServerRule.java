package com.peldaria.qummute.model;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.rules.ExternalResource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stub.host.AndroidKeyStoreProvider;
import stub.server.StubServer;

/**
 * Starts the stub web API on a free port, points the app's server setting at it, installs the
 * keystore stand-in, and records the EventBus messages the models post.
 */
public class StubServerRule extends ExternalResource {
    private StubServer mServer;
    private final List<Object> mMessages = new ArrayList<>();

    @Override
    protected void before() throws Throwable {
        AndroidKeyStoreProvider.install();
        mServer = StubServer.start(0);
        System.setProperty("qummute.server", mServer.getBaseUrl());
        EventBus.getDefault().register(this);
    }

    @Override
    protected void after() {
        EventBus.getDefault().unregister(this);
        System.clearProperty("qummute.server");
        mServer.stop();
    }

    public StubServer server() {
        return mServer;
    }

    @Subscribe
    public void onMessage(Object message) {
        synchronized (mMessages) {
            mMessages.add(message);
        }
    }

    /**
     * Runs the main looper until a message of one of the types is posted, and returns it; the
     * messages before it are dropped.
     */
    public Object await(Class<?>... types) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            synchronized (mMessages) {
                while (!mMessages.isEmpty()) {
                    Object message = mMessages.remove(0);
                    for (Class<?> type : types)
                        if (type.isInstance(message))
                            return message;
                }
            }
            Thread.sleep(10);
        }
        fail("No message of the awaited types arrived");
        return null;
    }
}
