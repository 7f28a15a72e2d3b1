/*
 * Plain message record whose fields match the columns of the messages table.
 */
package md.msoft.orasulprotejat.data.model;

import java.util.Date;

public class PushMessage {


    public String id;
    public String title;
    public String body;
    public Date date;

}
