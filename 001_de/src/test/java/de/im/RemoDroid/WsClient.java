/*
 * Connects to the WebSocket on port 45678 at the given address with the remodroid-protocol
 * subprotocol, and queues every received frame for tests to read in arrival order: text arrives as
 * a String and binary as a byte array. The library's callback thread fills the queue and the test
 * thread drains it with next or nextOfType.
 */
package de.im.RemoDroid;

import de.im.RemoDroid.server.network.websocket.models.DefaultMessage;
import de.im.RemoDroid.server.utils.Utils;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ServerHandshake;
import org.java_websocket.protocols.Protocol;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A WebSocket client doing what the web viewer does: it collects the text and binary messages.
 */
public class WsClient extends WebSocketClient {
    /**
     * Written by the socket thread and read by the test thread. It is unbounded, so the callbacks
     * never wait.
     */
    private final BlockingQueue<Object> received = new LinkedBlockingQueue<>();

    public WsClient(String ip) throws Exception {
        super(new URI("ws://" + ip + ":45678"),
                new Draft_6455(Collections.emptyList(), Collections.singletonList(new Protocol("remodroid-protocol"))));
        // Waits up to five seconds for the handshake and turns a failed connect into a test
        // failure.
        if (!connectBlocking(5, TimeUnit.SECONDS)) {
            throw new AssertionError("no WebSocket connection");
        }
    }

    /**
     * The next message: a String, or the bytes of a binary one.
     */
    public Object next() throws InterruptedException {
        Object message = received.poll(10, TimeUnit.SECONDS);
        if (message == null) {
            throw new AssertionError("no message in time");
        }
        return message;
    }

    /**
     * The next text message whose type is the given one, skipping others.
     */
    public String nextOfType(int type) throws InterruptedException {
        // Binary frames and text of other types are thrown away, so later calls cannot see them.
        // The loop ends only on a match or on the timeout error from next.
        while (true) {
            Object message = next();
            if (message instanceof String && Utils.fromJson((String) message, DefaultMessage.class).type == type) {
                return (String) message;
            }
        }
    }

    @Override
    public void onOpen(ServerHandshake handshake) {
    }

    @Override
    public void onMessage(String message) {
        received.add(message);
    }

    @Override
    public void onMessage(ByteBuffer bytes) {
        // Copies the bytes from position to limit into a plain array, which becomes the queued
        // item.
        byte[] data = new byte[bytes.remaining()];
        bytes.get(data);
        received.add(data);
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
    }

    @Override
    public void onError(Exception ex) {
    }
}
