/*
 * Exercises LDAPPlugin end to end against one in-memory directory server that is started once for
 * the whole class and shared by every test. Each test calls load(), or builds a PluginHost itself,
 * to get a fresh plug-in with its own settings and store map. It then drives the plug-in directly,
 * through the host's named services, or through host.login, which goes via the web server's
 * AuthenticationProxy. Persistence is checked on host.store and emitted events on notifications().
 * Polling is stopped after each test so that timers cannot carry over into the next one.
 */
package cattura.authentication.ldap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cattura.agents.PluginHost;
import cattura.utils.settings.Settings;
import cattura.web.server.interfaces.User;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.net.ServerSocket;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.apache.directory.api.ldap.model.exception.LdapAuthenticationException;
import org.apache.directory.api.ldap.model.exception.LdapException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.mediator.Mediator;

/**
 * LDAPPlugin loaded through the host stand-in, against the in-memory LDAP server holding {@code stubs/example.ldif}.
 */
class LDAPPluginTest {
	/**
	 * Base DN for query(); the assertions expect the entries alice, bob and carol under it.
	 */
	private static final String PEOPLE = "ou=people,dc=example,dc=com";

	/**
	 * Static so the server is started once for all tests; its listen port is copied into each
	 * host's settings by load().
	 */
	private static InMemoryDirectoryServer _server;
	/**
	 * Assigned by every test, either through load() or directly, because stopPolling() reads it
	 * after each test.
	 */
	private PluginHost _host;

	@BeforeAll
	static void startServer() throws Exception {
		// Port 0 lets the server pick a free port, so runs do not clash over a fixed one.
		_server = LdapTestServer.start(0);
	}

	@AfterAll
	static void stopServer() {
		_server.shutDown(true);
	}

	@AfterEach
	void stopPolling() {
		// Called whether or not the test enabled polling, so a timer started by enabled=true
		// cannot keep querying the shared server during later tests.
		plugin().stopPollingThread();
	}

	//<editor-fold desc="Helpers">
	/** Loads the plug-in with the README's settings, on the test server's port, not enabled unless an override says so */
	private LDAPPlugin load(Map<String, Object> store, String... overrides) throws Exception {
		// The README file's values come first, then enabled and port overwrite them, then the
		// override pairs are applied last so they win; for example, load(Map.of(), "port", "1234")
		// ends with port 1234.
		final Settings.Default settings = new Settings.Default();
		LdapTestServer.settings().forEach((key, value) -> settings.set((String) key, value));
		settings.set("enabled", "false");
		settings.set("port", String.valueOf(_server.getListenPort()));
		// Overrides are read as key, value pairs, so an odd count runs past the end of the array.
		for (int i = 0; i < overrides.length; i += 2) {
			settings.set(overrides[i], overrides[i + 1]);
		}
		// Copies the store so that an immutable Map.of argument can still be written by the
		// plug-in, and keeps insertion order.
		_host = new PluginHost(LDAPPlugin.NAME, settings, new LinkedHashMap<>(store));
		return plugin();
	}

	private LDAPPlugin plugin() {
		return (LDAPPlugin) _host.plugin;
	}

	/** The bodies of the EMIT_EVENT and HANDLE_EXCEPTION notifications sent from now on */
	private List<Object> notifications() {
		// Thread-safe list because polling may send notifications from its timer thread while
		// await() reads the list on the test thread.
		final List<Object> bodies = new CopyOnWriteArrayList<>();
		// Only notifications sent after this registration are caught, so tests call
		// notifications() before the action they watch.
		_host.facade.registerMediator(new Mediator("test") {
			@Override
			public String[] listNotificationInterests() {
				return new String[] {"EMIT_EVENT", "HANDLE_EXCEPTION"};
			}

			@Override
			public void handleNotification(INotification notification) {
				bodies.add(notification.getBody());
			}
		});
		return bodies;
	}

	private static LDAPPlugin.Query query(int id, String role, String filter) {
		// The last two fields are left null; the runQuery test passes a username attribute as the
		// fifth, and the log-in test passes carLicense as the sixth.
		return new LDAPPlugin.Query(id, role, PEOPLE, filter, null, null);
	}

	private static Set<String> usernames(Set<LDAPPlugin.LDAPUser> users) {
		// Collected into sets so that assertions ignore result order.
		return users.stream().map(LDAPPlugin.LDAPUser::getUsername).collect(Collectors.toSet());
	}

	private static Set<Integer> ids(Set<LDAPPlugin.Query> queries) {
		return queries.stream().map(LDAPPlugin.Query::getId).collect(Collectors.toSet());
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		// Checks up to 100 times, 100 ms apart (about 10 seconds), then asserts once more so that
		// a condition that never holds fails.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean());
	}
	//</editor-fold>

	@Test
	void connectAddQueryAndLogIn() throws Exception {
		load(Map.of());
		// An empty argument string is sent as {} by the host.
		_host.call("connect", "");
		// The nested JSON object is converted to the service's query parameter; alice matches
		// employeeType=admin, which the log-in below relies on.
		assertEquals(true, _host.call("addQuery", "{\"query\": {\"role\": \"admin\", \"dn\": \"" + PEOPLE + "\", \"filter\": \"(employeeType=admin)\"}}"));

		final Optional<User> alice = _host.login("alice", "alice-secret");
		assertTrue(alice.isPresent());
		assertEquals(List.of(User.Role.ADMIN), alice.get().getRoles());
	}

	//<editor-fold desc="Query management">
	@Test
	void addUpdateAndDeleteKeepTheStoreInStep() throws Exception {
		final LDAPPlugin plugin = load(Map.of());
		plugin.connect();
		// Id 0 is passed in, and the store key queries[1] checked below shows the plug-in assigned
		// 1.
		assertTrue(plugin.addQuery(query(0, "user", "(cn=bob)")));
		assertTrue(plugin.updateQuery(query(1, "user", "(cn=carol)")));
		// The store holds each Query under queries[<id>], and updateQuery replaced bob's filter
		// with carol's rather than adding an entry.
		assertEquals(Map.of("queries[1]", query(1, "user", "(cn=carol)")), _host.store);
		assertEquals(Set.of("carol"), usernames(plugin.getUsers()));

		assertTrue(plugin.addQuery(query(0, "admin", "(cn=alice)")));
		assertTrue(plugin.deleteQuery(1));
		assertEquals(Set.of("queries[2]"), _host.store.keySet());
		assertEquals(Set.of("alice"), usernames(plugin.getUsers()));

		// the next id follows the highest one stored, not the count
		assertTrue(plugin.addQuery(query(0, "user", "(cn=bob)")));
		assertEquals(Set.of(2, 3), ids(plugin.getQueries()));
		assertEquals(Set.of("queries[2]", "queries[3]"), _host.store.keySet());
		// Id 1 is already gone, so deleting it again reports false.
		assertFalse(plugin.deleteQuery(1));
	}

	@Test
	void addQueriesAndDeleteQueriesTryEveryEntry() throws Exception {
		final LDAPPlugin plugin = load(Map.of());
		plugin.connect();
		// The second entry repeats id 1, so the overall result is false, yet the first and third
		// are still added: bob is kept and carol is not.
		assertFalse(plugin.addQueries(List.of(query(1, "user", "(cn=bob)"), query(1, "user", "(cn=carol)"), query(2, "admin", "(cn=alice)"))));
		assertEquals(Set.of(1, 2), ids(plugin.getQueries()));
		assertEquals(Set.of("alice", "bob"), usernames(plugin.getUsers()));

		// Id 9 does not exist, which gives false, but ids 1 and 2 are still removed.
		assertFalse(plugin.deleteQueries(List.of(1, 9, 2)));
		assertTrue(plugin.getQueries().isEmpty());
		assertTrue(_host.store.isEmpty());
	}

	@Test
	void badDnOrFilterIsRefusedAndNotSaved() throws Exception {
		final LDAPPlugin plugin = load(Map.of());
		assertThrows(IllegalArgumentException.class, () -> plugin.addQuery(new LDAPPlugin.Query(0, "user", "not a dn", "(cn=bob)", null, null)));
		// The filter lacks its closing parenthesis; like the bad DN, it is refused before anything
		// reaches the store.
		assertThrows(IllegalArgumentException.class, () -> plugin.addQuery(query(0, "user", "(cn=bob")));
		assertTrue(plugin.getQueries().isEmpty());
		assertTrue(_host.store.isEmpty());
	}

	@Test
	void addQueryConnectsWhenNoConnectionExists() throws Exception {
		final LDAPPlugin plugin = load(Map.of());
		// No connect() first: the query is still run and its user listed.
		assertTrue(plugin.addQuery(query(0, "user", "(cn=bob)")));
		assertEquals(Set.of("bob"), usernames(plugin.getUsers()));
	}

	@Test
	void clearQueriesEmptiesQueriesAndStore() throws Exception {
		final LDAPPlugin plugin = load(Map.of());
		plugin.connect();
		plugin.addQueries(List.of(query(0, "user", "(cn=bob)"), query(0, "admin", "(cn=alice)")));
		plugin.clearQueries();
		assertTrue(plugin.getQueries().isEmpty());
		assertTrue(_host.store.isEmpty());
	}

	@Test
	void loadRestoresSavedQueries() throws Exception {
		// The saved query is a plain map, as parsed JSON would be, and is turned into a Query on
		// load; the key "other" does not match the queries pattern and is ignored.
		final LDAPPlugin plugin = load(Map.of("queries[4]", Map.of("id", 4, "role", "user", "dn", PEOPLE, "filter", "(cn=bob)"), "other", "value"));
		assertEquals(Set.of(query(4, "user", "(cn=bob)")), plugin.getQueries());
	}
	//</editor-fold>

	//<editor-fold desc="Connection and polling">
	@Test
	void connectionStatusFollowsTheBind() throws Exception {
		final LDAPPlugin plugin = load(Map.of());
		// Registered before connecting so the status event is the first body captured.
		final List<Object> notifications = notifications();
		plugin.connect();
		assertEquals(LDAPPlugin.ConnectionStatus.CONNECTED_AND_AUTHENTICATED, plugin.getConnectionStatus());
		assertTrue(plugin.isConnected());
		assertTrue(notifications.get(0) instanceof LDAPConnectionStatusEvent);
		assertEquals(Map.of("status", LDAPPlugin.ConnectionStatus.CONNECTED_AND_AUTHENTICATED), ((LDAPConnectionStatusEvent) notifications.get(0)).getData());

		plugin.addQuery(query(0, "user", "(cn=bob)"));
		plugin.disconnect();
		assertEquals(LDAPPlugin.ConnectionStatus.NOT_CONNECTED, plugin.getConnectionStatus());
		assertTrue(plugin.getUsers().isEmpty());
		// Only two notifications were sent across connect, addQuery and disconnect.
		assertEquals(2, notifications.size());

		// The TCP connection succeeds but the bind fails, hence the authentication exception and
		// the CONNECTED_NOT_AUTHENTICATED status.
		_host.userSettings.set("admin-password", "wrong");
		assertThrows(LdapAuthenticationException.class, plugin::connect);
		assertEquals(LDAPPlugin.ConnectionStatus.CONNECTED_NOT_AUTHENTICATED, plugin.getConnectionStatus());
	}

	@Test
	void noServerGivesNotConnectedAndPollingReportsTheError() throws Exception {
		final int closedPort;
		// Takes a free port and closes it at once, so nothing is expected to be listening when
		// connect tries it.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		final LDAPPlugin plugin = load(Map.of(), "port", String.valueOf(closedPort));
		final LdapException exception = assertThrows(LdapException.class, plugin::connect);
		assertFalse(plugin.getConnectionStatus().isConnected());
		// The status carries the failure's localized message.
		assertEquals(exception.getLocalizedMessage(), plugin.getConnectionStatus().getConnectionMessage());

		final List<Object> notifications = notifications();
		// Enabling starts polling, whose failed connect arrives as an LdapException notification
		// body.
		_host.userSettings.set("enabled", "true");
		await(() -> notifications.stream().anyMatch(LdapException.class::isInstance));

		// clearQueries while polling must not leave a second timer that stopPollingThread cannot cancel
		plugin.clearQueries();
		plugin.stopPollingThread();
		// Passes once no thread named LDAPRefreshTimer is left running.
		await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(thread -> thread.getName().equals("LDAPRefreshTimer")));
	}

	@Test
	void pollingWithoutBindSettingsReportsTheError() throws Exception {
		// Bypasses load() so the settings hold only host and port, with no bind DN or password.
		final Settings.Default settings = new Settings.Default();
		settings.set("host", "127.0.0.1");
		settings.set("port", String.valueOf(_server.getListenPort()));
		_host = new PluginHost(LDAPPlugin.NAME, settings, new LinkedHashMap<>());
		final List<Object> notifications = notifications();
		// Set after the host exists, so the settings listeners see the change and polling starts.
		settings.set("enabled", "true");
		await(() -> notifications.stream().anyMatch(LdapException.class::isInstance));
	}

	@Test
	void pollingFollowsTheEnabledSetting() throws Exception {
		// The stored query is a Query object rather than a map, and enabled=true at load starts
		// polling without a connect() call.
		final LDAPPlugin plugin = load(Map.of("queries[1]", query(1, "user", "(cn=bob)")), "enabled", "true");
		await(() -> plugin.isConnected() && plugin.getUsers().size() == 1);

		_host.userSettings.set("enabled", "false");
		// Checked without await(): turning enabled off is expected to disconnect and clear users
		// by the time set() returns.
		assertFalse(plugin.isConnected());
		assertTrue(plugin.getUsers().isEmpty());

		_host.userSettings.set("enabled", "true");
		await(() -> plugin.isConnected() && plugin.getUsers().size() == 1);
	}
	//</editor-fold>

	//<editor-fold desc="Users and log-in">
	@Test
	void runQueryTakesFieldsFromQueryThenSettingsThenDefaults() throws Exception {
		// The setting makes mail the username attribute wherever a query names none.
		final LDAPPlugin plugin = load(Map.of(), "default-username-field", "mail");
		plugin.connect();
		final LDAPPlugin.Query all = new LDAPPlugin.Query(0, "user", "dc=example,dc=com", "(objectClass=*)", null, null);
		// The query's own uid field overrides the mail setting.
		assertEquals(Set.of("asmith", "bjones", "cwhite"), usernames(plugin.runQuery(new LDAPPlugin.Query(0, "user", PEOPLE, "(objectClass=*)", "uid", null))));
		// bob has no mail, and the domain and people entries have none either
		assertEquals(Set.of("alice@example.com", "carol@example.com"), usernames(plugin.runQuery(all)));

		_host.userSettings.set("default-username-field", "");
		plugin.connect();
		// With the setting empty, the usernames are the cn values, and entries lacking one drop
		// out, leaving three.
		assertEquals(Set.of("alice", "bob", "carol"), usernames(plugin.runQuery(all)));
		// runQuery returns users without adding them to getUsers(); no queries were added here.
		assertTrue(plugin.getUsers().isEmpty());
	}

	@Test
	void refreshMergesUsersByDnWithAllTheirRoles() throws Exception {
		final LDAPPlugin plugin = load(Map.of());
		plugin.connect();
		plugin.addQueries(List.of(query(0, "admin", "(employeeType=admin)"), query(0, "user", "(objectClass=inetOrgPerson)")));
		// Alice matches both filters but is counted once, merged by DN, with both roles.
		final Set<LDAPPlugin.LDAPUser> users = plugin.refresh();
		assertEquals(3, users.size());
		final LDAPPlugin.LDAPUser alice = users.stream().filter(user -> user.getUsername().equals("alice")).findFirst().orElseThrow();
		assertEquals(Set.of("ADMIN", "USER"), alice.getRoleNames());
	}

	@Test
	void logInChecksTheStoredPasswordOrBinds() throws Exception {
		final LDAPPlugin plugin = load(Map.of());
		plugin.connect();
		// Alice is in both the user and auditor queries, yet only USER appears among her roles
		// below.
		plugin.addQueries(List.of(
				query(0, "user", "(|(cn=alice)(cn=carol))"),
				new LDAPPlugin.Query(0, "admin", PEOPLE, "(cn=bob)", null, "carLicense"),
				query(0, "auditor", "(cn=alice)")));

		assertEquals(Optional.of(List.of(User.Role.USER)), _host.login("alice", "alice-secret").map(User::getRoles));
		assertTrue(_host.login("carol", "carol-secret").isPresent());
		assertEquals(Optional.of(List.of(User.Role.ADMIN)), _host.login("bob", "bob-secret").map(User::getRoles));

		assertFalse(_host.login("alice", "carol-secret").isPresent());
		// Empty passwords are refused both for carol, whose query names no password attribute, and
		// for bob below, whose query does.
		assertFalse(_host.login("carol", "").isPresent());
		assertFalse(_host.login("bob", "wrong").isPresent());
		assertFalse(_host.login("bob", "").isPresent());
	}
	//</editor-fold>
}
