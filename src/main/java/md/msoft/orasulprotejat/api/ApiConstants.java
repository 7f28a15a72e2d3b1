package md.msoft.orasulprotejat.api;

public class ApiConstants {

    /**
     * BASE_URL ends with a slash so Retrofit can resolve relative endpoint paths like "Register"
     * under it; without the slash the last path segment would be replaced.
     */
    public static final String BASE_URL = System.getProperty("api.base.url", "https://portal.example/api/mobile/");

    /**
     * Host of the camera snapshots; the setting points a run at another host.
     */
    public static final String CAMERA_HOST = System.getProperty("camera.host", "https://cameras.example");

    public static final String SITE_URL = "https://portal.example";


}
