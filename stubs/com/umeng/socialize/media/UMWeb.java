// Stand-in for the Umeng share SDK (share service not available here): a web page to share.
package com.umeng.socialize.media;

/**
 * Keeps the title and description, which is what the share log shows.
 */
public class UMWeb {
    private String title;
    private String description;

    public UMWeb(String url) {
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setThumb(UMImage thumb) {
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
