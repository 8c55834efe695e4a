// Stand-in for the host program: loads one plug-in as the host does and drives it from standard input.
package cattura.agents;

import cattura.agents.configuration.model.interfaces.Plugin;
import cattura.agents.configuration.model.proxies.DataStorageProxy;
import cattura.agents.configuration.model.vos.events.Event;
import cattura.agents.configuration.model.vos.plugin.PluginInfo;
import cattura.utils.settings.Settings;
import cattura.web.server.interfaces.User;
import cattura.web.server.proxies.AuthenticationProxy;
import cattura.web.server.vos.events.WebServerEvent;

import com.cattura.share.processor.Processor;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import net.xeoh.plugins.base.annotations.PluginImplementation;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.facade.Facade;
import org.puremvc.java.multicore.patterns.mediator.Mediator;

/**
 * Does the host's part for one plug-in: creates it, sets its {@link Plugin.Inject} fields, calls its
 * {@link Plugin.On.Load} methods, sends it a {@link WebServerEvent}, and calls its services by name.
 *
 * <p>
 * {@code main(pluginClass, userSettings.properties, store.json)} then reads one command a line:
 * {@code <service> [JSON arguments]}, {@code login <username> <password>} or {@code set <setting> <value>}.
 */
public final class PluginHost {
	private static final ObjectMapper MAPPER = new ObjectMapper();
	private static final AtomicInteger CORES = new AtomicInteger();

	public final Object plugin;
	public final Settings.Default userSettings;
	public final Map<String, Object> store;
	/** The plug-in's own PureMVC core, holding the web server's AuthenticationProxy */
	public final Facade facade;

	public PluginHost(String pluginClassName, Settings.Default userSettings, Map<String, Object> store) throws Exception {
		final Class<?> type = Class.forName(pluginClassName);
		Preconditions.checkArgument(type.isAnnotationPresent(PluginImplementation.class), "%s is not a plug-in", pluginClassName);
		this.userSettings = userSettings;
		this.store = store;
		facade = (Facade) Facade.getInstance(pluginClassName + "#" + CORES.incrementAndGet(), Facade::new);
		facade.registerProxy(new AuthenticationProxy());
		facade.registerMediator(new Mediator(PluginHost.class.getName()) {
			@Override
			public String[] listNotificationInterests() {
				return new String[] {"EMIT_EVENT", "HANDLE_EXCEPTION"};
			}

			@Override
			public void handleNotification(INotification notification) {
				if (notification.getBody() instanceof Event event) {
					System.out.println("event: " + event.getMessage() + " " + toJson(event.getData()));
				} else {
					System.out.println("exception: " + ((Exception) notification.getBody()).getMessage());
				}
			}
		});

		plugin = type.getDeclaredConstructor().newInstance();
		final Map<Class<? extends Annotation>, Object> injections = ImmutableMap.of(
				Plugin.Inject.Info.class, new PluginInfo.Configuration(),
				Plugin.Inject.SystemSettings.class, new Settings.Default(),
				Plugin.Inject.UserSettings.class, userSettings,
				Plugin.Inject.DataStore.class, new DataStorageProxy.Store.WithMap(store),
				Plugin.Inject.Facade.class, facade);
		for (final Field field : type.getDeclaredFields()) {
			for (final Map.Entry<Class<? extends Annotation>, Object> injection : injections.entrySet()) {
				if (field.isAnnotationPresent(injection.getKey())) {
					field.setAccessible(true);
					field.set(plugin, injection.getValue());
				}
			}
		}
		for (final Method method : type.getMethods()) {
			if (method.isAnnotationPresent(Plugin.On.Load.class)) {
				invoke(method);
			}
		}
		final WebServerEvent ready = new WebServerEvent();
		for (final Method method : type.getMethods()) {
			final Processor.Subscribe subscribe = method.getAnnotation(Processor.Subscribe.class);
			if (subscribe != null && subscribe.type().isInstance(ready)) {
				invoke(method);
			}
		}
	}

	/** Calls a service with a JSON object of its arguments, each converted to its parameter's type */
	public Object call(String service, String arguments) throws Exception {
		final Method method = Arrays.stream(plugin.getClass().getMethods()).
				filter(candidate -> candidate.isAnnotationPresent(Processor.Factory.Service.class) && candidate.getName().equals(service)).
				findFirst().
				orElseThrow(() -> new IllegalArgumentException("No service named " + service));
		final JsonNode json = MAPPER.readTree(Strings.isNullOrEmpty(arguments) ? "{}" : arguments);
		final Parameter[] parameters = method.getParameters();
		final Object[] values = new Object[parameters.length];
		for (int i = 0; i < parameters.length; i++) {
			final String name = parameters[i].getAnnotation(Processor.Factory.Service.Parameter.class).name();
			values[i] = MAPPER.convertValue(json.get(name), MAPPER.constructType(parameters[i].getParameterizedType()));
		}
		return invoke(method, values);
	}

	/** A log-in to the web server, through its AuthenticationProxy */
	public Optional<User> login(String username, String password) {
		return ((AuthenticationProxy) facade.retrieveProxy(AuthenticationProxy.NAME)).authenticate(username, password);
	}

	private Object invoke(Method method, Object... arguments) throws Exception {
		try {
			return method.invoke(plugin, arguments);
		} catch (final InvocationTargetException exception) {
			throw exception.getCause() instanceof Exception cause ? cause : exception;
		}
	}

	private static String toJson(Object value) {
		try {
			return MAPPER.writeValueAsString(value);
		} catch (final Exception exception) {
			return String.valueOf(value);
		}
	}

	public static void main(String[] args) throws Exception {
		final Settings.Default userSettings = new Settings.Default();
		final Properties properties = new Properties();
		try (FileReader reader = new FileReader(args[1])) {
			properties.load(reader);
		}
		properties.forEach((key, value) -> userSettings.set((String) key, value));
		final File storeFile = new File(args[2]);
		final Map<String, Object> store = storeFile.exists() ? MAPPER.readValue(storeFile, new TypeReference<LinkedHashMap<String, Object>>() { }) : new LinkedHashMap<>();
		final PluginHost host = new PluginHost(args[0], userSettings, store);

		final BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
		for (String line = input.readLine(); line != null; line = input.readLine()) {
			final String[] command = line.trim().split("\\s+", 2);
			final String rest = command.length > 1 ? command[1] : "";
			final String[] words = rest.split("\\s+", 2);
			try {
				switch (command[0]) {
					case "" -> { }
					case "login" -> System.out.println(host.login(words[0], words.length > 1 ? words[1] : "").
							map(user -> toJson(ImmutableMap.of("username", words[0], "roles", user.getRoles()))).
							orElse("refused"));
					case "set" -> {
						userSettings.set(words[0], words.length > 1 ? words[1] : "");
						System.out.println("ok");
					}
					default -> System.out.println(toJson(host.call(command[0], rest)));
				}
				MAPPER.writeValue(storeFile, store);
			} catch (final Exception exception) {
				System.out.println("error: " + Optional.ofNullable(exception.getMessage()).orElse(exception.toString()));
			}
		}
		System.exit(0);
	}
}
