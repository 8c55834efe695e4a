// Stand-in for the host program's API: an event with a message and data.
package cattura.agents.configuration.model.vos.events;

import java.util.Map;

/**
 * An event that a plug-in emits or receives, with a message and a map of data.
 */
public class Event {
	private final EventType _type;
	private final String _message;
	private Map<String, ?> _data = Map.of();

	public Event(EventType type, String message) {
		_type = type;
		_message = message;
	}

	public String getMessage() {
		return _message;
	}

	public Map<String, ?> getData() {
		return _data;
	}

	public void setData(Map<String, ?> data) {
		_data = data;
	}
}
