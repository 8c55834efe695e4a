// Stand-in for the host program's API: the annotations by which the host finds event subscribers and services.
package com.cattura.share.processor;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotations that the host reads from a plug-in's methods at run time.
 */
public interface Processor {

	/** A method that the host calls with each event of the given type */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.METHOD)
	@interface Subscribe {
		Class<?> type();
	}

	interface Factory {

		/** A method that the host offers as a service, called by its name */
		@Retention(RetentionPolicy.RUNTIME)
		@Target(ElementType.METHOD)
		@interface Service {
			String description() default "";

			/** The name under which a service's argument is given */
			@Retention(RetentionPolicy.RUNTIME)
			@Target(ElementType.PARAMETER)
			@interface Parameter {
				String name();
			}
		}
	}
}
