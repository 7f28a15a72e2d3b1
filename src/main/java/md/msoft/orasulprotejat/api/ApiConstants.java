package md.msoft.orasulprotejat.api;

public class ApiConstants {

    /**
     * BASE_URL ends with a slash so Retrofit can resolve relative endpoint paths like "Register"
     * under it; without the slash the last path segment would be replaced.
     */
    public static final String BASE_URL = "https://portal.example/api/mobile/";

    public static final String SITE_URL = "https://portal.example";


}
