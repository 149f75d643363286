package cynenor.com.cynenor.bean;

/**
 * A number lookup reply (dn, mobile), or a phone contact with its name and sort letter.
 */
public class CheckInfo {
    private String dn;
    private String mobile;
    private String name;
    private String sortLetters;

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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSortLetters() {
        return sortLetters;
    }

    public void setSortLetters(String sortLetters) {
        this.sortLetters = sortLetters;
    }
}
