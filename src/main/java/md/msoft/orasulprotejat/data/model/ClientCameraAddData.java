/*
 * Serializable per-camera extras tied to CameraId: a name, favorite and car flags, a snapshot URL,
 * and free-place and car counts. Both Integer getters turn null into a default, so callers always
 * get a number.
 */
package md.msoft.orasulprotejat.data.model;

import java.io.Serializable;

/**
 * some additional information about camera (comparing with ClientCamera).
 */
public class ClientCameraAddData implements Serializable {

    private String CameraId;
    private String CamName;
    private Boolean IsFavorite;
    private Boolean IsCar;
    private String UrlSnapshort = null;
    /**
     * -1 is the no-value result here. The field starts at -1, and getFreePlaces also returns -1
     * when the field is null, so 0 still means zero places.
     */
    private Integer FreePlaces = -1;
    /**
     * CarCount starts null, but getCarCount reads null as 0, so a missing count and a count of
     * zero look the same to callers.
     */
    private Integer CarCount;

    public String getUrlSnapshort() {
        return UrlSnapshort;
    }

    public void setUrlSnapshort(String UrlSnapshort) {
        this.UrlSnapshort = UrlSnapshort;
    }

    public Integer getFreePlaces() {
        if (FreePlaces == null) {

            return -1;
        } else {
            return FreePlaces;
        }
    }

    public void setFreePlaces(Integer freePlaces) {
        FreePlaces = freePlaces;
    }

    public String getCamName() {
        return CamName;
    }

    public void setCamName(String camName) {
        CamName = camName;
    }

    public String getCameraId() {
        return CameraId;
    }

    public void setCameraId(String cameraId) {
        CameraId = cameraId;
    }

    public Boolean getIsFavorite() {
        return IsFavorite;
    }

    public void setIsFavorite(Boolean favorite) {
        IsFavorite = favorite;
    }

    public Boolean getIsCar() {
        return IsCar;
    }

    public void setIsCar(Boolean isCar) {
        IsCar = isCar;
    }

    public Integer getCarCount() {
        if (CarCount == null) {

            return 0;
        } else {
            return CarCount;
        }
    }

    public void setCarCount(Integer carCount) {
        CarCount = carCount;
    }
}
