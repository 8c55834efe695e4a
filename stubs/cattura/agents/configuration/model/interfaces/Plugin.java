// Stand-in for the host program's API: the plug-in type and the annotations the host reads from it.
package cattura.agents.configuration.model.interfaces;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A plug-in that the host loads. The host sets its {@link Inject} fields, then calls its {@link On.Load} methods.
 */
public interface Plugin {

	/** Another name under which the plug-in is known */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.TYPE)
	@interface AlsoKnownAs {
		String value();
	}

	/** Fields that the host sets before loading the plug-in */
	interface Inject {
		@Retention(RetentionPolicy.RUNTIME)
		@Target(ElementType.FIELD)
		@interface Info {
		}

		@Retention(RetentionPolicy.RUNTIME)
		@Target(ElementType.FIELD)
		@interface SystemSettings {
		}

		@Retention(RetentionPolicy.RUNTIME)
		@Target(ElementType.FIELD)
		@interface UserSettings {
		}

		@Retention(RetentionPolicy.RUNTIME)
		@Target(ElementType.FIELD)
		@interface DataStore {
		}

		@Retention(RetentionPolicy.RUNTIME)
		@Target(ElementType.FIELD)
		@interface Facade {
		}
	}

	interface On {
		/** A method that the host calls once the fields are set */
		@Retention(RetentionPolicy.RUNTIME)
		@Target(ElementType.METHOD)
		@interface Load {
		}
	}
}
