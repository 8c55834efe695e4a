// Stand-in for the host program's API: the event that the web server sends once it is ready.
package cattura.web.server.vos.events;

import cattura.agents.configuration.model.vos.events.Event;
import cattura.agents.configuration.model.vos.events.EventType;

/**
 * Sent by the web server once it is ready to take log-ins.
 */
public class WebServerEvent extends Event {
	public WebServerEvent() {
		super(EventType.OTHER_INTERNAL, "Web server ready");
	}
}
