/*
 * Wraps an LDAP connection status in an internal event marked for the user interface, exposing it
 * in the message text and as the "status" data entry.
 */
package cattura.authentication.ldap;

import cattura.agents.configuration.model.vos.events.Event;
import cattura.agents.configuration.model.vos.events.EventType;
import cattura.agents.configuration.model.vos.events.annotations.Internal;

import com.google.common.collect.ImmutableMap;

@Internal(userInterfaceEvent = true)
public class LDAPConnectionStatusEvent extends Event {
    private final LDAPPlugin.ConnectionStatus _status;

    public LDAPConnectionStatusEvent(LDAPPlugin.ConnectionStatus status) {
        super(EventType.OTHER_INTERNAL, "LDAP connection status updated: " + status);
        _status = status;

        // ImmutableMap.of rejects null values, so a null status throws here.
        setData(ImmutableMap.of("status", _status));
    }
}
