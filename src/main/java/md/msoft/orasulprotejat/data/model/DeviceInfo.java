/*
 * Mutable record of one device sign-in: user and client ids, device and version details, and the
 * fmcToken string, all kept as text.
 */
package md.msoft.orasulprotejat.data.model;

public class DeviceInfo {

    public String userId;
    public String dateSignIn;
    public String androidVersion;
    public String appVersion;
    public String deviceId;
    public String deviceModel;
    public String fmcToken;

    public String clientId;

}
