package cynenor.com.cynenor.bean;

/**
 * The reply to a sent message or an uploaded file. Gson fills the fields by their JSON names.
 */
public class RespondSendInfo {
    private int err;
    private String msg;
    private long timeStamp;
    private String localID;
    private String serverID;

    public int getErr() {
        return err;
    }

    public String getMsg() {
        return msg;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public String getLocalID() {
        return localID;
    }

    public String getServerID() {
        return serverID;
    }
}
