/*
 * Serializable holder for one archive request: ids, a numeric status, several text fields and a
 * download link. Each field sits behind a getter and setter with no validation, and all dates and
 * times are kept as unparsed strings.
 */
package md.msoft.orasulprotejat.data.model;

import java.io.Serializable;

public class RequestVideoArchive implements Serializable {


    private String ClientId;
    private String RequestId;
    /**
     * Status is a boxed Integer that stays null until set, so unboxing getStatus into an int
     * without a null check throws NullPointerException.
     */
    private Integer Status;
    private String TimeRequest;
    private String WhatHappen;
    private String WichCamera;
    private String DateCreated;
    private String DownloadUrl;
    /**
     * Lets code create an empty instance and fill it through setters. Java serialization does not
     * need this constructor, since it calls Object's no-argument constructor.
     */
    public RequestVideoArchive() {
    }

    public String getClientId() {
        return ClientId;
    }

    public void setClientId(String clientId) {
        ClientId = clientId;
    }

    public String getRequestId() {
        return RequestId;
    }

    public void setRequestId(String requestId) {
        RequestId = requestId;
    }

    public Integer getStatus() {
        return Status;
    }

    public void setStatus(Integer status) {
        Status = status;
    }

    public String getDateCreated() {
        return DateCreated;
    }

    public void setDateCreated(String dateCreated) {
        DateCreated = dateCreated;
    }

    public String getTimeRequest() {
        return TimeRequest;
    }

    public void setTimeRequest(String timeRequest) {
        TimeRequest = timeRequest;
    }

    public String getWhatHappen() {
        return WhatHappen;
    }

    public void setWhatHappen(String whatHappen) {
        WhatHappen = whatHappen;
    }

    public String getWichCamera() {
        return WichCamera;
    }

    public void setWichCamera(String wichCamera) {
        WichCamera = wichCamera;
    }

    public String getDownloadUrl() {
        return DownloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        DownloadUrl = downloadUrl;
    }
}
