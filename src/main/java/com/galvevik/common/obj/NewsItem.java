/*
 * Item made of id, title, date and thumbnail strings. All four are fixed by the constructor except
 * the thumbnail, which setThumb can replace later. The date is kept as the given text and is never
 * parsed.
 */
package com.galvevik.common.obj;

public class NewsItem {

    private String mId;
    private String mTitle;
    private String mDate;
    private String mThumb;

    public NewsItem(String id, String title, String date, String thumb) {
        this.mId = id;
        this.mTitle = title;
        this.mDate = date;
        this.mThumb = thumb;
    }

    public String getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDate() {
        return mDate;
    }

    public String getThumb() {
        return mThumb;
    }

    public void setThumb(String thumb) {
        this.mThumb = thumb;
    }

}
