/*
 * Registration outcome fields; hasError is true whenever error holds any non-empty text.
 */
package md.msoft.orasulprotejat.data.result;

public class RegisterAbonentResult {
    public String error;
    public String clientId;
    public String clientPhone;
    public String guid;

    public Boolean hasError(){
        return !error.equals("");
    }
}
