/*
 * Mutable holder for one cross-promotion ad, filled through setters and read by the code that
 * builds the dialog. Some fields have only a setter here.
 */
package com.torroren.utils;

import android.graphics.Bitmap;

/**
 * A cross-promotion ad as ExternalAdJSON reads it from the ad server.
 */
public class AdJSON {
    /**
     * Key for the remembered answer, stored as dontshowagain_<id> in the "ad_json" preferences, as
     * AdAndDeviceTest reads it.
     */
    private String id;
    private String pkg;
    /**
     * When true, the tests expect the dialog to show even for an id already remembered.
     */
    private boolean force;
    /**
     * When true, the tests expect no negative button and a dialog that cannot be cancelled.
     */
    private boolean block;
    private String title;
    private String message;
    /**
     * The tests expect this URL to be opened with ACTION_VIEW when the positive button is pressed.
     */
    private String url;
    private String language;
    private String labelYes;
    /**
     * Text of the negative button, "No" in the tests.
     */
    private String labelNo;
    /**
     * The decoded image, null until setIcon is called; iconUrl holds its address separately.
     */
    private Bitmap icon;
    private String iconUrl;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Named setPackage because package is a Java keyword and cannot be a field name.
     */
    public void setPackage(String pkg) {
        this.pkg = pkg;
    }

    public boolean isForce() {
        return force;
    }

    public void setForce(boolean force) {
        this.force = force;
    }

    public boolean isBlock() {
        return block;
    }

    public void setBlock(boolean block) {
        this.block = block;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getLabelYes() {
        return labelYes;
    }

    public void setLabelYes(String labelYes) {
        this.labelYes = labelYes;
    }

    public String getLabelNo() {
        return labelNo;
    }

    public void setLabelNo(String labelNo) {
        this.labelNo = labelNo;
    }

    public Bitmap getIcon() {
        return icon;
    }

    public void setIcon(Bitmap icon) {
        this.icon = icon;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }
}
