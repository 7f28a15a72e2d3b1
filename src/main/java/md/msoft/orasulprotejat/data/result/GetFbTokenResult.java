/*
 * Plain fields: error text, client id and a token named fb_token.
 */
package md.msoft.orasulprotejat.data.result;

public class GetFbTokenResult {
    public String error;
    public String clientId;
    public String fb_token;
}
