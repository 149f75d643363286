package cynenor.com.cynenor.bean;

import java.io.Serializable;

/**
 * A business saved from a QR login: its name, link and the user's note on it.
 */
public class BusinessInfo implements Serializable {
    private String businessName;
    private String link;
    private String content;

    public String getBusinessName() {
        return businessName;
    }

    public void setBusinessName(String businessName) {
        this.businessName = businessName;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
