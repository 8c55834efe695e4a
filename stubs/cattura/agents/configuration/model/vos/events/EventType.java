// Stand-in for the host program's API: the kinds of event.
package cattura.agents.configuration.model.vos.events;

/**
 * The kind of an {@link Event}.
 */
public enum EventType {
	OTHER_INTERNAL
}
