/*
 * Event object that carries one error message in a public text field.
 */
package md.msoft.orasulprotejat.data.event;

public class ErrorEvent {


    public String errorText;

    public ErrorEvent(String errorText) {
        this.errorText = errorText;
    }
}
