/*
 * Plain record of a client's numeric state and its registration date, with the date kept as
 * unparsed text.
 */
package md.msoft.orasulprotejat.data.model;

public class Client {

    public int ClientState;
    public String DateRegistration;


}
