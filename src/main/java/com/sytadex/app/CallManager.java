/*
 * Holds the single active call's identity, parties and lifecycle state in a lazily created
 * singleton, so the push service and other code read and change one shared record. setIncoming
 * records a ringing incoming call, and startOutgoing records an initiated outgoing one. setState
 * then moves the lifecycle along, and end() clears every field while leaving the state at ENDED.
 * isActive and toJson read this shared state under the instance lock.
 */
package com.sytadex.app;

import androidx.annotation.NonNull;

import org.json.JSONObject;

/** Single source of truth for the active call. */
public final class CallManager {

    /**
     * IDLE is only the starting value, because end() moves to ENDED rather than back to IDLE; both
     * mean "no call" here and in the push handler's busy check.
     */
    public enum State { IDLE, INITIATED, RINGING, IN_PROGRESS, ENDED }

    private static CallManager instance;

    /**
     * The method is synchronized on the class, so two threads calling get() at once cannot each
     * build an instance.
     */
    public static synchronized CallManager get() {
        if (instance == null) instance = new CallManager();
        return instance;
    }

    private String callUuid;
    private long callId;
    private String callType;
    private String callerName;
    private String callerNumber;
    private String direction;
    private State state = State.IDLE;

    private CallManager() {}

    public synchronized void startOutgoing(@NonNull String uuid, long id, @NonNull String type,
                                           @NonNull String number) {
        this.callUuid = uuid;
        this.callId = id;
        this.callType = type;
        this.callerNumber = number;
        this.callerName = null;
        this.direction = "outgoing";
        this.state = State.INITIATED;
    }

    /**
     * callId is left untouched, so it holds 0 on a fresh instance or after end().
     */
    public synchronized void setIncoming(@NonNull String uuid, String type,
                                         String name, String number) {
        this.callUuid = uuid;
        this.callType = type;
        this.callerName = name;
        this.callerNumber = number;
        this.direction = "incoming";
        this.state = State.RINGING;
    }

    /**
     * There are no transition checks, so any state may follow any other.
     */
    public synchronized void setState(@NonNull State s) { this.state = s; }

    public synchronized void end() {
        this.state = State.ENDED;
        this.callUuid = null;
        this.callId = 0;
        this.callType = null;
        this.callerName = null;
        this.callerNumber = null;
        this.direction = null;
    }

    /**
     * isActive needs both a live state and a UUID, so calling setState(RINGING) without first
     * calling setIncoming or startOutgoing still reports inactive.
     */
    public synchronized boolean isActive() {
        return state != State.IDLE && state != State.ENDED && callUuid != null;
    }

    @NonNull
    public synchronized JSONObject toJson() {
        JSONObject o = new JSONObject();
        try {
            o.put("uuid", callUuid == null ? JSONObject.NULL : callUuid);
            o.put("id", callId);
            o.put("type", callType == null ? JSONObject.NULL : callType);
            o.put("name", callerName == null ? JSONObject.NULL : callerName);
            o.put("number", callerNumber == null ? JSONObject.NULL : callerNumber);
            o.put("direction", direction == null ? JSONObject.NULL : direction);
            o.put("state", state.name().toLowerCase());
        } catch (Exception ignored) {}
        return o;
    }

    // ── getters ───────────────────────────────────────────
    public String getCallUuid()   { return callUuid; }
    public long   getCallId()     { return callId; }
    public String getCallType()   { return callType; }
    public String getCallerName() { return callerName; }
    public String getCallerNumber(){ return callerNumber; }
    public String getDirection()  { return direction; }
    public State  getState()      { return state; }
}
