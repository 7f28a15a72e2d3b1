/*
 * Plain fields for a check outcome: result flag, error text, client details.
 */
package md.msoft.orasulprotejat.data.result;

public class CheckAbonentResult {
    public Boolean result;
    public String error;
    public String clientId;
    public String clientPhone;
    public String abonentNumber;
}
