/*
 * Plain mutable street record: an id plus two name strings, with no behavior.
 */
package md.msoft.orasulprotejat.data.model;

public class Street {

    public String Id;
    public String NameRo;
    public String NameRu;



}
