/*
 * Mutable record of one task with its id, phone, date, abonent number and completion flag. The
 * constructor takes abonentNumber before date, the reverse of the field order.
 */
package md.msoft.orasulprotejat.data.model;

public class TaskForRecall {

    public String id, phone, date, abonentNumber;
    public Boolean completed;

    public TaskForRecall(String id, String phone, String abonentNumber, String date, Boolean completed) {
        this.id = id;
        this.completed = completed;
        this.date = date;
        this.phone = phone;
        this.abonentNumber = abonentNumber;
    }
}
