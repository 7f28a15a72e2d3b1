/*
 * Holds camera id, url and count entries plus error text; error starts empty, so hasError starts
 * false.
 */
package md.msoft.orasulprotejat.data.result;

import java.util.ArrayList;

public class CountAvtoResult {

    public class OneItem{
        public String cameraId;
        public String url;
        public String count;
    }

    public ArrayList<OneItem>result= new ArrayList<>();
    public String error="";

    public Boolean hasError(){
        return !error.equals("");
    }
}
