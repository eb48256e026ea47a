/*
 * Records how many milliseconds after start() each named phase was reached, and returns them as a
 * JSON object for the token submission. start() must run first, because mark subtracts startTime,
 * and startTime stays 0 until start() sets it.
 */
package com.welronia.yp.onelogin;

import android.os.SystemClock;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 一次 requestToken 各阶段距开始的毫秒数,随 token 一起提交。
 */
class OneLoginSession {
    /**
     * Insertion order is kept, so the JSON lists phases in the order they were first reached.
     * Marking a phase again replaces its time but keeps its first position.
     */
    private final Map<String, Long> phases = new LinkedHashMap<>();
    private long startTime;

    void start() {
        // elapsedRealtime does not change when the wall clock is adjusted, so the differences stay
        // consistent.
        startTime = SystemClock.elapsedRealtime();
    }

    void beginTokenRequest() {
        mark("beginTokenRequest");
    }

    void markTokenReady() {
        mark("tokenReady");
    }

    void beginAuth() {
        mark("beginAuth");
    }

    void markAuthResult() {
        mark("authResult");
    }

    void markSubmitted() {
        mark("submitted");
    }

    void finish() {
        OneLoginLogger.debug("requestToken session " + getExtension());
    }

    JSONObject getExtension() {
        return new JSONObject(phases);
    }

    private void mark(String phase) {
        phases.put(phase, SystemClock.elapsedRealtime() - startTime);
    }
}
