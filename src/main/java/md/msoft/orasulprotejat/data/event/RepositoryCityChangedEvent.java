/*
 * Empty event type with no data, so only its class tells listeners what happened.
 */
package md.msoft.orasulprotejat.data.event;

public class RepositoryCityChangedEvent {

}
