/*
 * Two constructors: the empty one, which gson uses before filling the reply fields, and a
 * nine-argument one for local rows that leaves senderMobile, peerDn and showTime at their
 * defaults. senderMobile and peerDn have getters only, so once built they change only through
 * reflection such as gson's.
 */
package cynenor.com.cynenor.bean;

/**
 * One IM message: gson fills senderMobile, peerDn, sendTime, type and body from the getmessage reply;
 * the other fields are the local columns of the message tables.
 */
public class MessageInfo {
    private String senderMobile;
    private String peerDn;
    private long sendTime;
    private String type;
    private String body;
    /**
     * localID sits beside serverID so a row sent here can be matched with the localID and serverID
     * that the send reply, RespondSendInfo, carries back.
     */
    private String localID;
    private String remoteDn;
    /**
     * Flags and states held as ints; their meanings are set by the code that fills them.
     */
    private int sendByMe;
    private int news;
    private int sendStatus;
    private int showTime;
    private String serverID;

    public MessageInfo() {
    }

    /**
     * The argument order differs from the field order, and neighbouring arguments share a type, so
     * swapping two Strings or two ints compiles without error.
     */
    public MessageInfo(String body, long sendTime, int sendByMe, String remoteDn, String type,
                       int news, int sendStatus, String localID, String serverID) {
        this.body = body;
        this.sendTime = sendTime;
        this.sendByMe = sendByMe;
        this.remoteDn = remoteDn;
        this.type = type;
        this.news = news;
        this.sendStatus = sendStatus;
        this.localID = localID;
        this.serverID = serverID;
    }

    public String getSenderMobile() {
        return senderMobile;
    }

    public String getPeerDn() {
        return peerDn;
    }

    public long getSendTime() {
        return sendTime;
    }

    public void setSendTime(long sendTime) {
        this.sendTime = sendTime;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getLocalID() {
        return localID;
    }

    public void setLocalID(String localID) {
        this.localID = localID;
    }

    public String getRemoteDn() {
        return remoteDn;
    }

    public void setRemoteDn(String remoteDn) {
        this.remoteDn = remoteDn;
    }

    public int getSendByMe() {
        return sendByMe;
    }

    public void setSendByMe(int sendByMe) {
        this.sendByMe = sendByMe;
    }

    public int getNews() {
        return news;
    }

    public void setNews(int news) {
        this.news = news;
    }

    public int getSendStatus() {
        return sendStatus;
    }

    public void setSendStatus(int sendStatus) {
        this.sendStatus = sendStatus;
    }

    public int getShowTime() {
        return showTime;
    }

    public void setShowTime(int showTime) {
        this.showTime = showTime;
    }

    public String getServerID() {
        return serverID;
    }

    public void setServerID(String serverID) {
        this.serverID = serverID;
    }
}
