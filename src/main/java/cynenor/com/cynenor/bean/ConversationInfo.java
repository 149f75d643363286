/*
 * Plain holder with no logic: each getter returns its field and each setter stores its argument
 * unchecked, so the strings may be null and chatTime and showNews default to 0 and false.
 */
package cynenor.com.cynenor.bean;

/**
 * One row of the conversation list: the peer, the latest message and whether it is unread.
 */
public class ConversationInfo {
    private String name;
    private String dn;
    private String mobile;
    /**
     * A numeric timestamp, unlike the string time of CallLogEntity; its unit is whatever the code
     * that fills it uses.
     */
    private long chatTime;
    private String lastestNew;
    private boolean showNews;
    private String msgType;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDn() {
        return dn;
    }

    public void setDn(String dn) {
        this.dn = dn;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public long getChatTime() {
        return chatTime;
    }

    public void setChatTime(long chatTime) {
        this.chatTime = chatTime;
    }

    public String getLastestNew() {
        return lastestNew;
    }

    public void setLastestNew(String lastestNew) {
        this.lastestNew = lastestNew;
    }

    /**
     * Named with a get prefix rather than is, so code looking for isShowNews will not find it.
     */
    public boolean getShowNews() {
        return showNews;
    }

    public void setShowNews(boolean showNews) {
        this.showNews = showNews;
    }

    public String getMsgType() {
        return msgType;
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }
}
