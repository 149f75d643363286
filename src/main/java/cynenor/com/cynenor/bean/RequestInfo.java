/*
 * Only pad has a setter; every other field can be set only by gson when the reply is parsed. A key
 * missing from the JSON leaves its default: null for the strings, 0 for error and contactorder,
 * false for avpf, forceupgrade and pad.
 */
package cynenor.com.cynenor.bean;

/**
 * The login and QR-scan reply of the service. Gson fills the fields by their JSON names.
 */
public class RequestInfo {
    /**
     * A missing error key reads the same as an explicit 0, so callers cannot tell the two apart.
     */
    private int error;
    private String slic;
    private String lic;
    private String ca;
    private String maxlogitem;
    private String audiocodec;
    private String videocodec;
    private boolean avpf;
    private String resolution;
    private String defaultcall;
    private String acc;
    /**
     * The port, like maxlogitem, arrives as a string and must be parsed before use as a number; a
     * non-numeric value fails only at that parse.
     */
    private String serverip;
    private String serverport;
    private String encrypt;
    private String dest;
    private String sessionkey;
    /**
     * forceupgrade, downloadlink and ver come in the same reply; nothing here checks that a link
     * is present when forceupgrade is true.
     */
    private boolean forceupgrade;
    private String downloadlink;
    private String ver;
    private int contactorder;
    private String companyname;
    private String info;
    private boolean pad;
    private String uploadkey;

    public int getError() {
        return error;
    }

    public String getSlic() {
        return slic;
    }

    public String getLic() {
        return lic;
    }

    public String getCa() {
        return ca;
    }

    public String getMaxlogitem() {
        return maxlogitem;
    }

    public String getAudiocodec() {
        return audiocodec;
    }

    public String getVideocodec() {
        return videocodec;
    }

    public boolean getAvpf() {
        return avpf;
    }

    public String getResolution() {
        return resolution;
    }

    public String getDefaultcall() {
        return defaultcall;
    }

    public String getAcc() {
        return acc;
    }

    public String getServerip() {
        return serverip;
    }

    public String getServerport() {
        return serverport;
    }

    public String getEncrypt() {
        return encrypt;
    }

    public String getDest() {
        return dest;
    }

    public String getSessionkey() {
        return sessionkey;
    }

    public boolean getForceupgrade() {
        return forceupgrade;
    }

    public String getDownloadlink() {
        return downloadlink;
    }

    public String getVer() {
        return ver;
    }

    public int getContactorder() {
        return contactorder;
    }

    public String getCompanyname() {
        return companyname;
    }

    public String getInfo() {
        return info;
    }

    public boolean getPad() {
        return pad;
    }

    /**
     * Lets the app override the pad flag after parsing, the one field callers may change.
     */
    public void setPad(boolean pad) {
        this.pad = pad;
    }

    public String getUploadkey() {
        return uploadkey;
    }
}
