package com.google.firebase.messaging;

import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import x4.i_2;

/**
 * Stand-in for the push SDK's messaging entry point, under its shrunk names: n() = instance,
 * H(topic) = subscribe, K(topic) = unsubscribe, q() = token. No push server is reached: the
 * topics are kept on the device and the token is made here, once per process.
 */
public class FirebaseMessaging {
    private static FirebaseMessaging instance;
    private final Set<String> topics = Collections.synchronizedSet(new HashSet<String>());
    private String token;

    public static synchronized FirebaseMessaging n() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    public void H(String topic) {
        topics.add(topic);
    }

    public void K(String topic) {
        topics.remove(topic);
    }

    /** Topics this device is subscribed to. */
    public Set<String> getTopics() {
        return topics;
    }

    public synchronized i_2<String> q() {
        if (token == null) {
            byte[] bytes = new byte[24];
            new SecureRandom().nextBytes(bytes);
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) sb.append(String.format("%02x", b));
            token = sb.toString();
        }
        return new i_2<>(token, null);
    }
}
