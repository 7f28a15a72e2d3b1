/*
 * A client profile held as plain public fields with no logic: identity, contact, address parts,
 * sex as an int and an access flag.
 */
package md.msoft.orasulprotejat.data.result;

public class AbonentInfoResult {
    public String clientId;
    public String firstName;
    public String lastName;
    public String birthday;
    public String phone;
    public String street;
    public String house;
    public String apartment;
    public int sex;
    public String city;
    public String block;
    public String abonent;
    public boolean accessToCountCar;
}
