/*
 * Plain fields for an activation-code reply: error text and guid.
 */
package md.msoft.orasulprotejat.data.result;

public class SendActivationCodeResult {
    public String error;
    public String guid;
}
