/*
 * Plain data holder with a getter and a setter per field and no checks, so any field may be null
 * until set; times and durations are kept as text rather than numbers.
 */
package cynenor.com.cynenor.bean;

import us.talnevel.sdk.Common;

/**
 * One entry of the app's call history file, written and read with gson.
 */
public class CallLogEntity {
    /**
     * Direction and status use the SDK's Common enums, so gson writes and reads them by constant
     * name.
     */
    private Common.CallDirection callDirection;
    private Common.CallLogStatus callLogStatus;
    private String from;
    private String to;
    /**
     * Stored as strings, so sorting by time or summing durations needs parsing first.
     */
    private String time;
    private String duration;

    public Common.CallDirection getCallDirection() {
        return callDirection;
    }

    public void setCallDirection(Common.CallDirection callDirection) {
        this.callDirection = callDirection;
    }

    public Common.CallLogStatus getCallLogStatus() {
        return callLogStatus;
    }

    public void setCallLogStatus(Common.CallLogStatus callLogStatus) {
        this.callLogStatus = callLogStatus;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }
}
