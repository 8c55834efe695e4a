// Stand-in for the host program's API: marks an event that stays inside the host.
package cattura.agents.configuration.model.vos.events.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An event kept inside the host, shown in its user interface when {@link #userInterfaceEvent()} is set.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Internal {
	boolean userInterfaceEvent() default false;
}
