/*
 * Serializable holder for one client camera: place and camera names, each kept in Ro and Ru
 * variants, the camera id and its list of stream links. Every field is private and has a plain
 * getter and setter. Nothing is validated, so any field, Links included, may be null. Serializing
 * an instance also writes each CameraLink in Links, which works because CameraLink is Serializable
 * too.
 */
package md.msoft.orasulprotejat.data.model;

import java.io.Serializable;
import java.util.List;

/**
 * all the information about specific user's camera (e.g. address, etc)
 */
public class ClientCamera implements Serializable {


    private String CityRo;
    private String CityRu;
    private String StreetRo;
    private String StreetRu;
    private String HouseNumber;
    private String BlockNumber;
    private String CameraId;
    private String CamNameRo;
    private String CamNameRu;

    /**
     * Java serialization writes this list with the object, so the list stored here must itself be
     * serializable, as ArrayList is. getLinks returns this same list, so changes made through it
     * change this camera.
     */
    private List<CameraLink> Links;

    public String getBlockNumber() {
        return BlockNumber;
    }

    public void setBlockNumber(String blockNumber) {
        BlockNumber = blockNumber;
    }

    public String getCamNameRo() {
        return CamNameRo;
    }

    public void setCamNameRo(String camNameRo) {
        CamNameRo = camNameRo;
    }

    public String getCamNameRu() {
        return CamNameRu;
    }

    public void setCamNameRu(String camNameRu) {
        CamNameRu = camNameRu;
    }

    public String getCameraId() {
        return CameraId;
    }

    public void setCameraId(String cameraId) {
        CameraId = cameraId;
    }

    public String getCityRo() {
        return CityRo;
    }

    public void setCityRo(String cityRo) {
        CityRo = cityRo;
    }

    public String getCityRu() {
        return CityRu;
    }

    public void setCityRu(String cityRu) {
        CityRu = cityRu;
    }

    public String getHouseNumber() {
        return HouseNumber;
    }

    public void setHouseNumber(String houseNumber) {
        HouseNumber = houseNumber;
    }

    public String getStreetRo() {
        return StreetRo;
    }

    public void setStreetRo(String streetRo) {
        StreetRo = streetRo;
    }

    public String getStreetRu() {
        return StreetRu;
    }

    public void setStreetRu(String streetRu) {
        StreetRu = streetRu;
    }

    public List<CameraLink> getLinks() {
        return Links;
    }

    public void setLinks(List<CameraLink> links) {
        Links = links;
    }
}
