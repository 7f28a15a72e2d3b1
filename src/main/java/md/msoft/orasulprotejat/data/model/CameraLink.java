/*
 * Serializable value object for one camera stream: an id, an RTSP link and two flags. The id's
 * setter is named setId, not setCameraId.
 */
package md.msoft.orasulprotejat.data.model;

import java.io.Serializable;

public class CameraLink implements Serializable {

    private String CameraId;
    private String RtspLink;
    /**
     * These are boxed Booleans that stay null until set, so unboxing them without a check throws
     * NullPointerException.
     */
    private Boolean Enabled;
    private Boolean IsHD;

    public String getRtspLink() {
        return RtspLink;
    }

    public void setId(String id) {
        CameraId = id;
    }

    public String getCameraId() {
        return CameraId;
    }

    public void setRtspLink(String rtspLink) {
        RtspLink = rtspLink;
    }

    public Boolean getEnabled() {
        return Enabled;
    }

    public void setEnabled(Boolean enabled) {
        Enabled = enabled;
    }

    public Boolean getIsHD() {
        return IsHD;
    }

    public void setIsHD(Boolean IsHD) {
        this.IsHD = IsHD;
    }
}
