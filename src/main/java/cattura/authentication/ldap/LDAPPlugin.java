/*
 * Authenticates web-server users against an LDAP directory. It keeps a set of role queries and
 * polls the server on a timer, running each query and giving every user found the role of each
 * query that matched it. Stored queries are loaded from the data store in onLoad, which then calls
 * updateConnection; that starts a Timer when the plugin is enabled and a host is set. Each tick
 * binds with the admin credentials if needed and calls refresh, which runs every query through
 * runQuery and search and swaps in a new per-query user map. getUsers merges that map by DN.
 * authenticate, registered with the authentication proxy, checks a login against the merged users,
 * either against a stored password attribute or by binding to LDAP as that user. Connection state
 * lives in _connection and _status, and each status change is sent as an EMIT_EVENT notification.
 */
package cattura.authentication.ldap;

import cattura.agents.configuration.model.interfaces.Plugin;
import cattura.agents.configuration.model.proxies.DataStorageProxy;
import cattura.agents.configuration.model.vos.plugin.PluginInfo;
import cattura.utils.data_structures.Cached;
import cattura.utils.data_structures.Either;
import cattura.utils.parsing.mapping.Transformer;
import cattura.utils.settings.Settings;
import cattura.utils.validators.Validate;
import cattura.web.server.interfaces.User;
import cattura.web.server.proxies.AuthenticationProxy;
import cattura.web.server.vos.events.WebServerEvent;

import com.cattura.share.processor.Processor;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicates;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.beans.ConstructorProperties;
import java.io.IOException;
import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import net.xeoh.plugins.base.annotations.PluginImplementation;

import org.apache.directory.api.ldap.model.cursor.CursorException;
import org.apache.directory.api.ldap.model.cursor.SearchCursor;
import org.apache.directory.api.ldap.model.entry.Attribute;
import org.apache.directory.api.ldap.model.entry.Entry;
import org.apache.directory.api.ldap.model.exception.LdapAuthenticationException;
import org.apache.directory.api.ldap.model.exception.LdapException;
import org.apache.directory.api.ldap.model.exception.LdapInvalidDnException;
import org.apache.directory.api.ldap.model.message.AliasDerefMode;
import org.apache.directory.api.ldap.model.message.IntermediateResponse;
import org.apache.directory.api.ldap.model.message.Response;
import org.apache.directory.api.ldap.model.message.SearchRequest;
import org.apache.directory.api.ldap.model.message.SearchRequestImpl;
import org.apache.directory.api.ldap.model.message.SearchResultDone;
import org.apache.directory.api.ldap.model.message.SearchResultEntry;
import org.apache.directory.api.ldap.model.message.SearchScope;
import org.apache.directory.api.ldap.model.name.Dn;
import org.apache.directory.api.ldap.model.password.PasswordUtil;
import org.apache.directory.api.util.Strings;
import org.apache.directory.ldap.client.api.LdapConnection;
import org.apache.directory.ldap.client.api.LdapConnectionConfig;
import org.apache.directory.ldap.client.api.LdapNetworkConnection;
import org.apache.directory.ldap.client.api.exception.InvalidConnectionException;
import org.apache.mina.util.ConcurrentHashSet;
import org.puremvc.java.multicore.patterns.facade.Facade;

/**
 * An LDAP-based authentication plugin. It uses the Apache Directory LDAP API to communicate with the LDAP server.
 *
 * <p>
 * Access configuration fields:
 * <ol>
 * <li>Host</li>
 * <li>Port (-1 means to use default port)</li>
 * <li>Use SSL</li>
 * <li>Use TLS</li>
 * <li>Bind DN</li>
 * <li>Bind Password</li>
 * <li>Default username field (used when a query does not specify one)</li>
 * <li>Default password field (used when a query does not specify one)</li>
 * </ol>
 *
 * <p>
 * Then, there are several query parameters. Multiple queries may exist for a single role name, but all queries must
 * succeed in order to update the users. If one or more queries fail (for example if the LDAP server is
 * unavailable or the LDAP connection becomes invalid), the users are not updated.
 * <ol>
 * <li>Query DN</li>
 * <li>Query Filter</li>
 * <li>Query Username Field (if not specified, defaults to {@link SettingNames#DEFAULT_USERNAME_FIELD})</li>
 * <li>Query Password Field (if not specified, defaults to {@link SettingNames#DEFAULT_PASSWORD_FIELD})</li>
 * </ol>
 */
@PluginImplementation
@Plugin.AlsoKnownAs("com.cattura.sso.ldap.LDAPPlugin")
public final class LDAPPlugin implements Plugin {

	/**
	 * Fully qualified class name, also used as the logger name below.
	 */
	public final static String NAME = LDAPPlugin.class.getName();

	/**
	 * Static so that the nested LDAPUser class can log through it as well.
	 */
	private final static Logger LOGGER = Logger.getLogger(NAME);

	/** The store key format for saved queries */
	private static final String QUERY_KEY = "queries[%s]";

	/** Common LDAP search filters */
	public static final class Filter {
		/** Basically don't filter out any results */
		public static final String ANY = "(objectClass=*)";

		/** Assume we want all of the users */
		public static final String ANY_USER = "(objectClass=user)";

		/** Assume we need to search through all organizational units */
		public static final String ANY_ORG_UNIT = "(objectClass=organizationalUnit)";
	}

	/** The set of valid host settings */
	private static final class SettingNames {
		/** Whether this plugin is enabled or not - if not, don't try to connect */
		public static final String ENABLED = "enabled";

		/** The host running the LDAP service */
		public static final String HOST = "host";

		/** The port on the LDAP host (defaults to 389, or 636 with SSL) */
		public static final String PORT = "port";

		/** Whether to use SSL */
		public static final String USE_SSL = "use-ssl";

		/** Whether to use TLS */
		public static final String USE_TLS = "use-tls";

		/** The DN field for the Bind credentials to the LDAP server */
		public static final String ADMIN_DN = "admin-dn";

		/** The password field for the Bind credentials to the LDAP server */
		public static final String ADMIN_PASSWORD = "admin-password";

		/** The default field for usernames */
		public static final String DEFAULT_USERNAME_FIELD = "default-username-field";

		/** The default field for passwords (usually userPassword) */
		public static final String DEFAULT_PASSWORD_FIELD = "default-password-field";

		/** The polling period in seconds */
		public static final String POLL_PERIOD_SEC = "poll-period-sec";
	}

	/** The set of default values for the various host settings */
	private static final class SettingDefaults {
		/** By default, connections are disabled */
		public static final boolean ENABLED = false;

		/** By default, use the standard (or secure) port */
		public static final int PORT = -1;

		/**
		 * Both createConfig and getPort read use-ssl with this default, so when the setting is
		 * absent the SSL flag on the config and the chosen default port agree.
		 */
		public static final boolean USE_SSL = false;
		public static final boolean USE_TLS = false;

		/** By default, credentials should be cn and userPassword */
		public static final String DEFAULT_USERNAME_FIELD = "cn";
		/**
		 * runQuery falls back to this only when neither the query nor the default-password-field
		 * setting gives a password field.
		 */
		public static final String DEFAULT_PASSWORD_FIELD = "userPassword";

		/** By default, query every 5 minutes */
		public static final long POLL_PERIOD_SEC = Duration.of(5, ChronoUnit.MINUTES).getSeconds();
	}

	//<editor-fold desc="Configuration">
	@Plugin.Inject.Info
	private PluginInfo.Configuration _info;

	@Plugin.Inject.SystemSettings
	private Settings _systemSettings = new Settings.Default();

	/**
	 * Every setting this class reads comes from here: enabled, host, port, SSL and TLS, bind
	 * credentials, default fields and the poll period. onLoad also registers a listener on it.
	 */
	@Plugin.Inject.UserSettings
	private Settings _userSettings = new Settings.Default();

	/**
	 * Holds each query under the key queries[id]. onLoad reads them all back with the * pattern,
	 * and the add, delete and clear paths keep it in step with _queries.
	 */
	@Plugin.Inject.DataStore
	private DataStorageProxy.Store _store = new DataStorageProxy.Store.WithMap(Maps.newLinkedHashMap());

	/**
	 * Used to look up the authentication proxy and to send the HANDLE_EXCEPTION and EMIT_EVENT
	 * notifications.
	 */
	@Plugin.Inject.Facade
	private Facade _facade;
	//</editor-fold>

	private final Transformer<Query> _queryTransformer = new Transformer<>(Query.class);

	//<editor-fold desc="State">
	private ConcurrentHashSet<Query> _queries = new ConcurrentHashSet<>();
	/** Users found by each query, keyed by query id */
	private Multimap<Integer, LDAPUser> _usersByQuery = HashMultimap.create();
	/** Users merged by DN, with the roles of all their queries */
	private Cached<Set<LDAPUser>> _collapsedUsers = Cached.Default.make(() -> {
		// Merges users that share a DN across queries, keeping the first-seen order of DNs. For
		// example, DN X found by query 1 with role ADMIN and by query 2 with role VIEWER becomes
		// one user holding both roles.
		final Map<String, LDAPUser> collapsedUsers = Maps.newLinkedHashMap();
		_usersByQuery.values().
				forEach((LDAPUser user) -> {
					LDAPUser returnUser = collapsedUsers.get(user.getDn());
					if (returnUser == null) {
						returnUser = user;
					} else {
						// A copy is made before adding roles, so the LDAPUser stored under its
						// query id in _usersByQuery keeps only that query's role.
						returnUser = new LDAPUser(returnUser);
						returnUser.addRoles(user.getRoleNames());
					}
					collapsedUsers.put(user.getDn(), returnUser);
				});
		// The immutable copy stops callers of getUsers from changing the merged set. Every change
		// to _usersByQuery is followed by invalidate on this cache.
		return ImmutableSet.copyOf(collapsedUsers.values());
	});
	/**
	 * Null while no polling is set up. Only startPollThread creates it, and only stopPollingThread
	 * clears it.
	 */
	private Timer _timer;
	//</editor-fold>

	//<editor-fold desc="Plugin Overrides">
	@On.Load
	public void onLoad() throws LdapException {
		// Stored queries are loaded before updateConnection, so the first poll tick, which runs at
		// once, already has them to run.
		_queries.addAll(_store.select(String.format(QUERY_KEY, "*"), Query.class));
		updateConnection();

		// stopPollingThread runs first because it disconnects. updateConnection only starts
		// polling when no connection is open, so without this step new settings would not be
		// picked up while connected.
		_userSettings.onUpdate(settings -> {
			stopPollingThread();
			updateConnection();
		});
	}
	//</editor-fold>

	//<editor-fold desc="Handlers">
	@Processor.Subscribe(type = WebServerEvent.class)
	public void onWebServerReady() {
		final AuthenticationProxy authenticationProxy = (AuthenticationProxy) _facade.retrieveProxy(AuthenticationProxy.NAME);
		// From here on, logins checked by the web server go through authenticate, which reads the
		// merged users built by refresh.
		authenticationProxy.register(this::authenticate);
	}
	//</editor-fold>

	//<editor-fold desc="Services">
	@Processor.Factory.Service(description = "Refresh all the users using the role queries. Returns the updated users.")
	public Set<LDAPUser> refresh() throws LdapException, CursorException {
		// Results go into a local map that replaces _usersByQuery only after every query has run.
		// If any query throws, the previous users stay in place.
		final Multimap<Integer, LDAPUser> users = HashMultimap.create();

		LOGGER.log(Level.INFO, "Refreshing LDAP users cache");

		for (final Query query : _queries) {
			users.putAll(query.getId(), runQuery(query));
		}

		_usersByQuery = users;
		_collapsedUsers.invalidate();

		// This counts entries per query, so a user found by two queries counts twice here. Two
		// queries of 3 users each give 6, even when getUsers returns only 3.
		LOGGER.log(Level.INFO, "{0} total LDAP users found", _usersByQuery.size());
		return getUsers();
	}

	@Processor.Factory.Service(description = "Run a single query and return results. Does not update the users cache.")
	public Set<LDAPUser> runQuery(@Processor.Factory.Service.Parameter(name = "query") Object queryValue) throws LdapException, CursorException {
		// The service argument is mapped to a Query. If it cannot be mapped, an
		// IllegalArgumentException is thrown before any connection is made.
		final Query query = _queryTransformer.
				apply(queryValue).
				asOptional().
				orElseThrow(() -> new IllegalArgumentException("Need a valid LDAPPlugin query"));

		LOGGER.log(Level.INFO, "Running LDAP query {0}", query);

		// A fresh config is built from the current settings and handed to each user found. A bind
		// check later uses that config until the next refresh replaces the user.
		final LdapConnectionConfig ldapConfig = createConfig();
		final Set<LDAPUser> users = Sets.newHashSet();
		// The field is the first candidate kept by Validate.filterValid, taken in this order: the
		// query's own field, the user setting (an empty string when absent), then the built-in
		// default.
		final String userField = Validate.filterValid(query.getUserField(), _userSettings.getString(SettingNames.DEFAULT_USERNAME_FIELD).orElse(""), SettingDefaults.DEFAULT_USERNAME_FIELD).get(0);
		final String passwordField = Validate.filterValid(query.getPasswordField(), _userSettings.getString(SettingNames.DEFAULT_PASSWORD_FIELD).orElse(""), SettingDefaults.DEFAULT_PASSWORD_FIELD).get(0);

		// search opens a connection first if none exists yet, and retries once if the connection
		// has become invalid.
		final SearchCursor cursor = search(query.getDn(), query.getFilter());

		int totalResults = 0;
		// The cursor is closed however the loop ends, so the search does not stay open on the connection.
		try {
			while (cursor.next()) {
				// Every response is counted, including intermediate and done responses and entries
				// skipped for lacking a username. The logged total can therefore exceed the number
				// of users.
				totalResults++;

				final Response response = cursor.get();

				if (response instanceof SearchResultEntry) {
					final SearchResultEntry searchResultEntry = (SearchResultEntry) response;
					final Entry entry = searchResultEntry.getEntry();

					final Attribute usernameAttribute = entry.get(userField);
					final Attribute passwordAttribute = entry.get(passwordField);
					LOGGER.log(Level.FINE, "Entry {0} contains attributes: {1}", new Object[] {
						entry.getDn().toString(),
						entry.getAttributes().stream().map(Attribute::getId).collect(Collectors.toList())});
					if (usernameAttribute == null) {
						// a subset of results won't have the user attribute (usually the containing node)
						// we probably don't want to make a new one for them

						LOGGER.log(Level.FINE, "Ignoring entry {0} as it does not have the required field for username ({1}). Cannot map to user.", new Object[] {
							entry.getDn().toString(), userField});
						continue;
					} else if (passwordAttribute == null) {
						// without a password attribute the user is authenticated by binding to LDAP

						LOGGER.log(Level.FINE, "Entry {0} does not have the requested field for password ({1}). Will need to authenticate through LDAP.", new Object[] {
							entry.getDn().toString(), passwordField});
					}

					// The username attribute is known to be non-null here, because entries without
					// it were skipped above.
					final String username = usernameAttribute.getString();

					// Users are matched by username, not DN. If two entries with the same username
					// sit under different DNs, one user is kept with the first DN and both
					// entries' roles.
					LDAPUser user = users.stream().
							filter(candidate -> username.equals(candidate.getUsername())).
							findFirst().
							orElse(null);
					if (user == null) {
						final Dn dn = entry.getDn();
						// With no password attribute, the stored bytes are null, and checkPassword
						// then authenticates by binding to LDAP with this DN.
						user = new LDAPUser(username, dn.toString(), passwordAttribute != null ? passwordAttribute.getBytes() : null, ldapConfig);

						users.add(user);
					}

					// addRole stores the role in upper case. A query with a null role fails here
					// with a NullPointerException from the precondition check.
					user.addRole(query.getRole());
				} // end if: SearchResultEntry
				else if (response instanceof IntermediateResponse) {
					final IntermediateResponse intermediateResponse = (IntermediateResponse) response;
					LOGGER.log(Level.FINE, "Received IntermediateResponse {0}", intermediateResponse.getResponseName());
				} // end if: IntermediateResponse
				else if (response instanceof SearchResultDone) {
					LOGGER.log(Level.FINE, "Received SearchResultDone {0}", response);
				} // end if: SearchResultDone
			} // end while: searchCursor
		} finally {
			try {
				// A failure to close is reported through the facade rather than thrown, so the
				// users already collected are still returned.
				cursor.close();
			} catch (final IOException exception) {
				_facade.sendNotification("HANDLE_EXCEPTION", exception);
			}
		}
		LOGGER.log(Level.INFO, "LDAP query {0} returned {1} users (from {2} total results)", new Object[] {query, users.size(), totalResults});

		return users;
	}

	@Processor.Factory.Service(description = "")
	public void connect() throws LdapException {
		// A connection already held is closed first, so its socket is not left open.
		if (_connection != null) {
			try {
				// Close errors are reported rather than thrown, so a new connection is still made.
				_connection.close();
			} catch (final IOException exception) {
				_facade.sendNotification("HANDLE_EXCEPTION", exception);
			}
		}
		// The new connection is stored before the credential settings are read. If a setting is
		// missing, the method throws with _connection replaced, _status unchanged and no status
		// event sent.
		_connection = new LdapNetworkConnection(createConfig());

		// An absent bind DN or password setting is an LdapException, which a poll tick reports
		// before trying again.
		final String adminDN = _userSettings.getString(SettingNames.ADMIN_DN).orElseThrow(() -> new LdapException("No " + SettingNames.ADMIN_DN + " setting"));
		final String adminPassword = _userSettings.getString(SettingNames.ADMIN_PASSWORD).orElseThrow(() -> new LdapException("No " + SettingNames.ADMIN_PASSWORD + " setting"));

		try {
			// The finally block emits a status event on all three paths: success, rejected
			// credentials, or any other LDAP failure.
			_connection.bind(adminDN, adminPassword);
			_status = ConnectionStatus.CONNECTED_AND_AUTHENTICATED;
		} catch (final LdapAuthenticationException exception) {
			_status = ConnectionStatus.CONNECTED_NOT_AUTHENTICATED;
			throw exception;
		} catch (final LdapException exception) {
			// Failures other than an authentication rejection are reported as not connected, with
			// the exception's message.
			_status = ConnectionStatus.fromException(exception);
			throw exception;
		} finally {
			emitStatusEvent();
		}
	}

	@Processor.Factory.Service(description = "")
	public void disconnect() {
		// Returns early when the connection is already closed, so in that case the cached users
		// and _status are left as they are.
		if (!isConnected()) {
			return;
		}

		try {
			_connection.unBind();
		} catch (final LdapException exception) {
			_facade.sendNotification("HANDLE_EXCEPTION", exception);
		}
		try {
			_connection.close();
		} catch (final IOException exception) {
			_facade.sendNotification("HANDLE_EXCEPTION", exception);
		}
		// Users are cleared together with the connection, so authenticate matches no one until a
		// later refresh refills the map.
		_usersByQuery.clear();
		_collapsedUsers.invalidate();
		_status = ConnectionStatus.NOT_CONNECTED;
		emitStatusEvent();
	}

	@Processor.Factory.Service(description = "Begin periodically polling LDAP server for users.")
	public boolean startPollThread(@Processor.Factory.Service.Parameter(name = "periodMs") long periodMs) {
		// A timer already running is cancelled first, so only one polls. A daemon thread, so
		// polling does not keep the JVM alive.
		if (_timer != null) {
			// Cancelling the previous timer makes sure only one polls.
			_timer.cancel();
		}
		_timer = new Timer("LDAPRefreshTimer", true);
		// The first run starts at once (delay 0), and later runs come every periodMs. The default
		// 300 seconds becomes 300000 ms. Timer.schedule rejects a period that is not positive.
		_timer.schedule(new TimerTask() {
			@Override
			public void run() {
				try {
					// Each tick reconnects when the connection is down, so polling recovers on its
					// own after a dropped connection.
					if (!isConnected()) {
						connect();
					}
					refresh();
				} catch (LdapException | CursorException exception) {
					// LDAP and cursor failures are reported and the timer keeps its schedule. Per
					// Timer's behaviour, any other exception thrown here ends the timer thread,
					// and no later tick runs.
					_facade.sendNotification("HANDLE_EXCEPTION", exception);
				}
			}
		}, 0, periodMs);

		return true;
	}

	@Processor.Factory.Service(description = "Stop the LDAP polling thread.")
	public void stopPollingThread() {
		// Nulling the field lets startPollThread and the null check here tell whether polling is
		// set up.
		if (_timer != null) {
			_timer.cancel();
			_timer = null;
		}
		// disconnect is called even when no timer existed; it does nothing if no connection is
		// open.
		disconnect();
	}

	@Processor.Factory.Service(description = "Return a list of users with their appropriate roles.")
	public Set<LDAPUser> getUsers() {
		return _collapsedUsers.get();
	}

	@Processor.Factory.Service(description = "Add a new query to the role argument. There can be multiple queries for each role.")
	public boolean addQuery(@Processor.Factory.Service.Parameter(name = "query") Object queryValue) throws LdapException, CursorException {
		final Query query = _queryTransformer.apply(queryValue).getOrRethrow();
		// Validated before it is stored, so a malformed DN or filter is rejected as an
		// IllegalArgumentException and never persisted.
		validateQuery(query);
		// Returns false when a query with that id already exists. In that case nothing is stored
		// and no search runs.
		if (!addQueryInner(query)) {
			return false;
		}

		// Only the new query is run, and its results replace any held under its id. The query is
		// already stored at this point, so if the search throws it stays stored.
		_usersByQuery.replaceValues(query.getId(), runQuery(queryValue));
		_collapsedUsers.invalidate();

		return true;
	}

	@Processor.Factory.Service
	public boolean addQueries(@Processor.Factory.Service.Parameter(name = "queries") Collection<?> queries) throws LdapException, CursorException {
		// Entries that cannot be mapped to a Query are dropped and do not make the result false.
		// These entries are not passed to validateQuery. The reduce still consumes every element,
		// so each valid query is added even after one fails. The result is true only if every
		// mapped query was added.
		final boolean retval = queries.
				stream().
				map(_queryTransformer).
				filter(Either::hasValue).
				map(Either::getVal).
				map(this::addQueryInner).
				reduce(true, Boolean::logicalAnd);

		// All queries are run again rather than just the new ones, so a failing search throws
		// after the queries are already stored.
		refresh();
		return retval;
	}

	@Processor.Factory.Service(description = "Edit a query for the provided role")
	public boolean updateQuery(@Processor.Factory.Service.Parameter(name = "query") Object queryValue) throws LdapException, CursorException {
		final Query query = _queryTransformer.apply(queryValue).getOrRethrow();
		// Validated before the old query is deleted, so an invalid update leaves the stored query
		// untouched.
		validateQuery(query);
		// An id below 1 matches no stored query, so such an update returns false and adds nothing.
		if (!deleteQueryInner(query.getId())) {
			return false;
		}

		// The id is 1 or more here, so addQueryInner keeps it. Query 3 is removed and added back
		// as query 3, and addQuery replaces the users held under id 3.
		return addQuery(query);
	}

	@Processor.Factory.Service(description = "")
	public boolean deleteQuery(@Processor.Factory.Service.Parameter(name = "queryId") int queryId) {
		if (!deleteQueryInner(queryId)) {
			return false;
		}

		// Users under this id are dropped at once, without a new search. Users who were also found
		// by another query keep only that query's role in the merged set.
		_usersByQuery.removeAll(queryId);
		_collapsedUsers.invalidate();
		return true;
	}

	@Processor.Factory.Service
	public boolean deleteQueries(@Processor.Factory.Service.Parameter(name = "queryIds") Collection<Integer> queryIds) throws LdapException, CursorException {
		// Every id is processed. The result is true only if each of them existed and was removed.
		return queryIds.
				stream().
				map(this::deleteQuery).
				reduce(true, Boolean::logicalAnd);
	}

	@Processor.Factory.Service(description = "")
	public Set<Query> getQueries() {
		// The live internal set is returned, not a copy.
		return _queries;
	}

	@Processor.Factory.Service(description = "Clear all role queries.")
	public void clearQueries() {
		// Users found by the removed queries stay in _usersByQuery until the next refresh, which
		// then finds no queries and leaves the map empty.
		_queries.clear();
		_store.removeSelected(String.format(QUERY_KEY, "*"));
		// While connected, this changes nothing; it only connects or disconnects when the enabled
		// and host settings call for it.
		updateConnection();
	}

	@Processor.Factory.Service
	public boolean isConnected() {
		// True only when a connection object exists and reports itself connected, so a dropped
		// socket reads as not connected.
		return _connection != null && _connection.isConnected();
	}

	@Processor.Factory.Service
	public ConnectionStatus getConnectionStatus() {
		return _status;
	}

	public Optional<User> authenticate(String username, String password) {
		// The username match is exact and case-sensitive. Because of &&, checkPassword, which may
		// bind over the network, runs only for users with that name. The first user whose password
		// also checks out is returned.
		return getUsers().
				stream().
				filter(user -> user.getUsername().equals(username) && user.checkPassword(password)).
				findFirst().
				map(User.class::cast);
	}
	//</editor-fold>

	//<editor-fold desc="Data Classes">
	public static final class Query {

		/**
		 * The key of the query in the store (queries[id]) and in _usersByQuery. Values below 1
		 * mean an id is assigned when the query is added.
		 */
		private int _id;
		/**
		 * Copied in upper case onto each user the query finds.
		 */
		private String _role;
		private String _dn;
		private String _filter;
		private String _userField;
		private String _passwordField;

		//<editor-fold desc="Getters">
		public int getId() {
			return _id;
		}

		public String getRole() {
			return _role;
		}

		public String getDn() {
			return _dn;
		}

		public String getFilter() {
			return _filter;
		}

		public String getUserField() {
			return _userField;
		}

		public String getPasswordField() {
			return _passwordField;
		}
		//</editor-fold>

		//<editor-fold desc="Setters">
		public void setId(int id) {
			this._id = id;
		}

		public void setRole(String role) {
			this._role = role;
		}

		public void setDn(String dn) {
			this._dn = dn;
		}

		public void setFilter(String filter) {
			this._filter = filter;
		}

		public void setUserField(String userField) {
			this._userField = userField;
		}

		public void setPasswordField(String passwordField) {
			this._passwordField = passwordField;
		}
		//</editor-fold>

		//<editor-fold desc="equals(), hashCode(), toString()">
		@Override
		public boolean equals(Object o) {
			if (o == this) {
				return true;
			}
			if (!(o instanceof Query)) {
				return false;
			}
			final Query other = (Query) o;
			// Every field, the id included, takes part in equals and hashCode. A Query already in
			// _queries must not be changed, or the set can no longer find it. addQueryInner sets
			// the id before adding.
			if (this.getId() != other.getId()) {
				return false;
			}
			final Object this_role = this.getRole();
			final Object other_role = other.getRole();
			if (this_role == null ? other_role != null : !this_role.equals(other_role)) {
				return false;
			}
			final Object this_dn = this.getDn();
			final Object other_dn = other.getDn();
			if (this_dn == null ? other_dn != null : !this_dn.equals(other_dn)) {
				return false;
			}
			final Object this_filter = this.getFilter();
			final Object other_filter = other.getFilter();
			if (this_filter == null ? other_filter != null : !this_filter.equals(other_filter)) {
				return false;
			}
			final Object this_userField = this.getUserField();
			final Object other_userField = other.getUserField();
			if (this_userField == null ? other_userField != null : !this_userField.equals(other_userField)) {
				return false;
			}
			final Object this_passwordField = this.getPasswordField();
			final Object other_passwordField = other.getPasswordField();
			if (this_passwordField == null ? other_passwordField != null : !this_passwordField.equals(other_passwordField)) {
				return false;
			}
			return true;
		}

		@Override
		public int hashCode() {
			// Nulls hash to 43 and each field is folded in with 59, matching the fields compared
			// in equals.
			final int PRIME = 59;
			int result = 1;
			result = result * PRIME + this.getId();
			final Object $_role = this.getRole();
			result = result * PRIME + ($_role == null ? 43 : $_role.hashCode());
			final Object $_dn = this.getDn();
			result = result * PRIME + ($_dn == null ? 43 : $_dn.hashCode());
			final Object $_filter = this.getFilter();
			result = result * PRIME + ($_filter == null ? 43 : $_filter.hashCode());
			final Object $_userField = this.getUserField();
			result = result * PRIME + ($_userField == null ? 43 : $_userField.hashCode());
			final Object $_passwordField = this.getPasswordField();
			result = result * PRIME + ($_passwordField == null ? 43 : $_passwordField.hashCode());
			return result;
		}

		@Override
		public String toString() {
			return "LDAPPlugin.Query("
					+ "_id=" + this.getId()
					+ ", _role=" + this.getRole()
					+ ", _dn=" + this.getDn()
					+ ", _filter=" + this.getFilter()
					+ ", _userField=" + this.getUserField()
					+ ", _passwordField=" + this.getPasswordField()
					+ ")";
		}
		//</editor-fold>

		public Query() {
		}

		/**
		 * Names the constructor parameters after the properties, so bean-aware mappers can build a
		 * Query through this constructor.
		 */
		@ConstructorProperties({"id", "role", "dn", "filter", "userField", "passwordField"})
		public Query(int id, String role, String dn, String filter, String userField, String passwordField) {
			this._id = id;
			this._role = role;
			this._dn = dn;
			this._filter = filter;
			this._userField = userField;
			this._passwordField = passwordField;
		}

	}

	/**
	 * A user connected through an LDAP connection.
	 *
	 * <p>
	 * If the password attribute is not available, then we must bind to the LDAP server using
	 * this user's DN and whatever password was given.
	 */
	public static class LDAPUser implements User {
		//<editor-fold desc="Data">
		private final String _username;
		private final String _dn;
		/** If the password attribute was found, we don't need to authenticate through LDAP */
		private final byte[] _password;
		/** If the password is not directly found, we must use the DN and bind to authenticate the user */
		private final LdapConnectionConfig _connectionConfig;
		private Set<String> _roleNames = Sets.newHashSet();
		//</editor-fold>

		//<editor-fold desc="User Overrides">
		public LDAPUser(LDAPUser other) {
			// The password array and connection config are shared with the original. The role set
			// is new, so roles added to the copy leave the original unchanged.
			this._username = other._username;
			this._dn = other._dn;
			this._password = other._password;
			this._connectionConfig = other._connectionConfig;

			addRoles(other._roleNames);
		}

		@Override
		public final boolean checkPassword(String password) {
			// A null password means the query found no password attribute for this user.
			if (_password == null) {
				return authenticateWithLdap(password);
			}

			// The plain password's UTF-8 bytes are compared with the stored attribute value.
			// PasswordUtil handles stored values in plain or hashed form.
			return PasswordUtil.compareCredentials(Strings.getBytesUtf8(password), _password);
		}

		/** This is the most expensive method to use */
		private boolean authenticateWithLdap(String password) {
			// an empty password would make an unauthenticated bind, which many servers accept
			if (password == null || password.isEmpty()) {
				return false;
			}
			// A new connection is opened for each check, built from the config captured when this
			// user was found by a query.
			final LdapConnection connection = new LdapNetworkConnection(_connectionConfig);
			try {
				// A successful bind with this user's DN and password is what proves the password.
				// The connection is then released.
				connection.bind(_dn, password);
				connection.unBind();
				connection.close();
				return true;
			} catch (final LdapException | IOException exception) {
				try {
					connection.close();
				} catch (final IOException closeException) {
					// the connection is abandoned either way
				}
				return false;
			}
		}

		@Override
		public List<Role> getRoles() {
			return _roleNames.
					stream().
					map(roleName -> {
						// Role names with no matching Role are logged and left out of the returned
						// list.
						final Role role = Role.get(roleName).orElse(null);
						if (role == null) {
							LOGGER.log(Level.WARNING, "Role name {0} does not map to a valid known role.", roleName);
						}
						return role;
					}).
					filter(Predicates.notNull()).
					collect(Collectors.toList());
		}

		@Override
		public boolean isRole(String roleName) {
			Preconditions.checkNotNull(roleName);
			// Stored names are upper case, so the argument is upper-cased first, which makes the
			// check case-insensitive.
			return _roleNames.contains(roleName.toUpperCase());
		}
		//</editor-fold>

		//<editor-fold desc="Role Management">
		protected void addRole(String role) {
			Preconditions.checkNotNull(role);
			// The role is upper-cased on the way in, so isRole and the merge in _collapsedUsers
			// work on one case.
			_roleNames.add(role.toUpperCase());
		}

		protected void addRoles(Collection<String> roles) {
			Preconditions.checkNotNull(roles);
			roles.forEach(this::addRole);
		}
		//</editor-fold>

		//<editor-fold desc="Getters">
		public String getUsername() {
			return this._username;
		}

		public String getDn() {
			return this._dn;
		}

		public Set<String> getRoleNames() {
			// The live set is returned. Roles are part of equals and hashCode, so adding one
			// changes this user's hash.
			return this._roleNames;
		}
		//</editor-fold>

		//<editor-fold desc="Setters">
		public void setRoleNames(Set<String> roleNames) {
			this._roleNames = roleNames;
		}
		//</editor-fold>

		//<editor-fold desc="equals(), hashCode(), toString()">
		@Override
		public boolean equals(Object o) {
			if (o == this) {
				return true;
			}
			if (!(o instanceof LDAPUser)) {
				return false;
			}
			final LDAPUser other = (LDAPUser) o;
			// canEqual stops a subclass from being treated as equal to a plain LDAPUser in one
			// direction only.
			if (!other.canEqual(this)) {
				return false;
			}
			final Object this_username = this.getUsername();
			final Object other_username = other.getUsername();
			if (this_username == null ? other_username != null : !this_username.equals(other_username)) {
				return false;
			}
			final Object this_dn = this.getDn();
			final Object other_dn = other.getDn();
			if (this_dn == null ? other_dn != null : !this_dn.equals(other_dn)) {
				return false;
			}
			// Compares the password bytes by content, not by array identity.
			if (!Arrays.equals(this._password, other._password)) {
				return false;
			}
			final Object this_connectionConfig = this._connectionConfig;
			final Object other_connectionConfig = other._connectionConfig;
			if (this_connectionConfig == null ? other_connectionConfig != null : !this_connectionConfig.equals(other_connectionConfig)) {
				return false;
			}
			final Object this_roleNames = this.getRoleNames();
			final Object other_roleNames = other.getRoleNames();
			if (this_roleNames == null ? other_roleNames != null : !this_roleNames.equals(other_roleNames)) {
				return false;
			}
			return true;
		}

		protected boolean canEqual(Object other) {
			return other instanceof LDAPUser;
		}

		@Override
		public int hashCode() {
			final int PRIME = 59;
			int result = 1;
			final Object $_username = this.getUsername();
			result = result * PRIME + ($_username == null ? 43 : $_username.hashCode());
			final Object $_dn = this.getDn();
			result = result * PRIME + ($_dn == null ? 43 : $_dn.hashCode());
			// Arrays.hashCode gives 0 for a null password, matching Arrays.equals treating two
			// nulls as equal.
			result = result * PRIME + Arrays.hashCode(this._password);
			final Object $_connectionConfig = this._connectionConfig;
			result = result * PRIME + ($_connectionConfig == null ? 43 : $_connectionConfig.hashCode());
			final Object $_roleNames = this.getRoleNames();
			result = result * PRIME + ($_roleNames == null ? 43 : $_roleNames.hashCode());
			return result;
		}

		@Override
		public String toString() {
			return "LDAPPlugin.LDAPUser("
					+ "_username=" + this.getUsername()
					+ ", _dn=" + this.getDn()
					+ ", _password=" + Arrays.toString(this._password)
					+ ", _connectionConfig=" + this._connectionConfig
					+ ", _roleNames=" + this.getRoleNames()
					+ ")";
		}
		//</editor-fold>

		//<editor-fold desc="Constructors">
		@ConstructorProperties({"username", "dn", "password", "connectionConfig"})
		public LDAPUser(String username, String dn, byte[] password, LdapConnectionConfig connectionConfig) {
			// The role set starts empty. runQuery fills it through addRole for each query that
			// returns this user.
			this._username = username;
			this._dn = dn;
			this._password = password;
			this._connectionConfig = connectionConfig;
		}

		//</editor-fold>
	}

	/**
	 * Stores the connection and authentication state, each with a message.
	 */
	public static class ConnectionStatus {
		/** I'm disconnected */
		public static final ConnectionStatus NOT_CONNECTED = new ConnectionStatus(false, "Not connected", false, "Not authenticated");

		/**
		 * I'm connected but the wrong credentials were provided and server rejected me
		 */
		public static final ConnectionStatus CONNECTED_NOT_AUTHENTICATED = new ConnectionStatus(true, "Connected successfully", false, "Authentication failed");

		/**
		 * Set when connect binds successfully, and by search after a search succeeds while the
		 * status showed a failure.
		 */
		public static final ConnectionStatus CONNECTED_AND_AUTHENTICATED = new ConnectionStatus(true, "Connected successfully", true, "Authenticated successfully");

		private final boolean _connected;
		private final String _connectionMessage;
		private final boolean _authenticated;
		private final String _authenticationMessage;

		//<editor-fold desc="Static Constructors">
		public static final ConnectionStatus fromException(Exception exception) {
			// The exception's message becomes the connection message. The authentication part
			// matches NOT_CONNECTED.
			return new ConnectionStatus(false, exception.getLocalizedMessage(), false, NOT_CONNECTED.getAuthenticationMessage());
		}
		//</editor-fold>

		//<editor-fold desc="Constructors">
		@ConstructorProperties({"connected", "connectionMessage", "authenticated", "authenticationMessage"})
		public ConnectionStatus(boolean connected, String connectionMessage, boolean authenticated, String authenticationMessage) {
			this._connected = connected;
			this._connectionMessage = connectionMessage;
			this._authenticated = authenticated;
			this._authenticationMessage = authenticationMessage;
		}
		//</editor-fold>

		//<editor-fold desc="Getters">
		public boolean isConnected() {
			return this._connected;
		}

		public String getConnectionMessage() {
			return this._connectionMessage;
		}

		public boolean isAuthenticated() {
			return this._authenticated;
		}

		public String getAuthenticationMessage() {
			return this._authenticationMessage;
		}
		//</editor-fold>

		//<editor-fold desc="equals(), hashCode(), toString()">
		@Override
		public boolean equals(Object o) {
			if (o == this) {
				return true;
			}
			if (!(o instanceof ConnectionStatus)) {
				return false;
			}
			final ConnectionStatus other = (ConnectionStatus) o;
			if (!other.canEqual(this)) {
				return false;
			}
			if (this.isConnected() != other.isConnected()) {
				return false;
			}
			if (this.isAuthenticated() != other.isAuthenticated()) {
				return false;
			}
			final Object this_connectionMessage = this.getConnectionMessage();
			final Object other_connectionMessage = other.getConnectionMessage();
			if (this_connectionMessage == null ? other_connectionMessage != null : !this_connectionMessage.equals(other_connectionMessage)) {
				return false;
			}
			final Object this_authenticationMessage = this.getAuthenticationMessage();
			final Object other_authenticationMessage = other.getAuthenticationMessage();
			if (this_authenticationMessage == null ? other_authenticationMessage != null : !this_authenticationMessage.equals(other_authenticationMessage)) {
				return false;
			}
			return true;
		}

		protected boolean canEqual(Object other) {
			return other instanceof ConnectionStatus;
		}

		@Override
		public int hashCode() {
			final int PRIME = 59;
			int result = 1;
			// Booleans hash to 79 or 97, so each of the connected and authenticated flags still
			// changes the result.
			result = result * PRIME + (this.isConnected() ? 79 : 97);
			result = result * PRIME + (this.isAuthenticated() ? 79 : 97);
			final Object $_connectionMessage = this.getConnectionMessage();
			result = result * PRIME + ($_connectionMessage == null ? 43 : $_connectionMessage.hashCode());
			final Object $_authenticationMessage = this.getAuthenticationMessage();
			result = result * PRIME + ($_authenticationMessage == null ? 43 : $_authenticationMessage.hashCode());
			return result;
		}

		@Override
		public String toString() {
			return "LDAPPlugin.ConnectionStatus("
					+ "_connected=" + this.isConnected()
					+ ", _connectionMessage=" + this.getConnectionMessage()
					+ ", _authenticated=" + this.isAuthenticated()
					+ ", _authenticationMessage=" + this.getAuthenticationMessage()
					+ ")";
		}
		//</editor-fold>
	}
	//</editor-fold>

	private Optional<Query> getQueryById(int queryId) {
		// A linear scan by id. Ids are unique in _queries because addQueryInner rejects a
		// duplicate id.
		return _queries.stream().
				filter(query -> query.getId() == queryId).
				findFirst();
	}

	private LdapConnectionConfig createConfig() {
		final LdapConnectionConfig config = new LdapConnectionConfig();
		// Optional.get throws NoSuchElementException when no host setting exists. updateConnection
		// checks for the key only before it starts polling.
		config.setLdapHost(_userSettings.getString(SettingNames.HOST).get());
		// getPort turns -1 or any non-positive value into the standard port for the SSL choice.
		config.setLdapPort(getPort());
		config.setUseSsl(_userSettings.getBoolean(SettingNames.USE_SSL).orElse(SettingDefaults.USE_SSL));
		config.setUseTls(_userSettings.getBoolean(SettingNames.USE_TLS).orElse(SettingDefaults.USE_TLS));

		if (config.isUseSsl()) {
			// With SSL on, the SSL context is requested with the TLS protocol.
			config.setSslProtocol("TLS");
		}

		return config;
	}

	//<editor-fold desc="Private Data">
	private LdapConnection _connection;
	private ConnectionStatus _status = ConnectionStatus.NOT_CONNECTED;
	//</editor-fold>

	//<editor-fold desc="Private Services">
	private void emitStatusEvent() {
		// The status is sent as a notification, so listeners hear about connection changes without
		// polling getConnectionStatus.
		_facade.sendNotification("EMIT_EVENT", new LDAPConnectionStatusEvent(_status));
	}

	private boolean addQueryInner(Query query) {
		// An id below 1 means one is assigned: the highest stored id plus one, e.g. 3 when queries
		// 1 and 2 are stored.
		if (query.getId() < 1) {
			query.setId(_queries.stream().mapToInt(Query::getId).max().orElse(0) + 1);
		}
		// An explicit id that is already in use is rejected instead of overwriting the stored
		// query.
		if (getQueryById(query.getId()).isPresent()) {
			return false;
		}
		// Two equal queries always share an id, which the check above already caught. The
		// in-memory add comes before the store write, so a rejected query is never persisted.
		if (!_queries.add(query)) {
			return false;
		}
		_store.set(String.format(QUERY_KEY, query.getId()), query);
		return true;
	}

	private boolean deleteQueryInner(int queryId) {
		final Query query = getQueryById(queryId).orElse(null);
		if (query == null) {
			return false;
		}
		// The store entry is removed whether or not the set removal succeeded. The result reports
		// the set removal only.
		final boolean wasRemoved = _queries.remove(query);
		_store.removeSelected(String.format(QUERY_KEY, queryId));
		return wasRemoved;
	}

	private void validateQuery(Query query) throws IllegalArgumentException {
		try {
			// Parses the DN and the filter only to see whether they are valid. A parse failure is
			// rethrown as an IllegalArgumentException carrying the LDAP message.
			new Dn(query.getDn());
			final SearchRequest searchReq = new SearchRequestImpl();
			searchReq.setFilter(query.getFilter());
		} catch (final LdapException exception) {
			throw new IllegalArgumentException(exception.getLocalizedMessage());
		}
	}

	private int getPort() {
		// For example, a port of -1 with use-ssl true gives 636, and with use-ssl false gives 389.
		// A positive port such as 10389 is used as is.
		final int port = _userSettings.getInteger(SettingNames.PORT).orElse(SettingDefaults.PORT);
		if (port > 0) {
			return port;
		}
		return _userSettings.getBoolean(SettingNames.USE_SSL).orElse(SettingDefaults.USE_SSL) ? LdapConnectionConfig.DEFAULT_LDAPS_PORT : LdapConnectionConfig.DEFAULT_LDAP_PORT;
	}
	//</editor-fold>

	//<editor-fold desc="Private Helpers">
	private void updateConnection() {
		// Polling is set up only when enabled is true and the host key exists. Otherwise a live
		// connection is closed.
		if (_userSettings.getBoolean(SettingNames.ENABLED).orElse(SettingDefaults.ENABLED) && _userSettings.keys().contains(SettingNames.HOST)) {
			// While already connected, nothing changes, so new settings take effect only after the
			// caller disconnects, as the settings listener in onLoad does.
			if (!isConnected()) {
				final Duration pollPeriod = getPollPeriod();
				LOGGER.log(Level.INFO, "Connecting to LDAP host {0} (port {1}) and polling every {2} seconds",
						new Object[] {
							_userSettings.get(SettingNames.HOST).get(), getPort(), pollPeriod.getSeconds()});
				// The poll period in seconds becomes milliseconds for Timer, and the first refresh
				// starts at once.
				startPollThread(pollPeriod.toMillis());
			}
		} else {
			if (isConnected()) {
				LOGGER.log(Level.INFO, "Disconnecting from LDAP host");
				// This also cancels the timer and clears the cached users.
				stopPollingThread();
			}
		}
	}

	private Duration getPollPeriod() {
		// An absent, zero or negative setting falls back to the 300-second default.
		final long pollPeriodSec = _userSettings.getLong(SettingNames.POLL_PERIOD_SEC).orElse(-1L);
		if (pollPeriodSec > 0) {
			return Duration.of(pollPeriodSec, ChronoUnit.SECONDS);
		}
		return Duration.of(SettingDefaults.POLL_PERIOD_SEC, ChronoUnit.SECONDS);
	}

	private SearchCursor search(String dn, String filter) throws LdapInvalidDnException, LdapException {
		final SearchRequest searchReq = new SearchRequestImpl();
		searchReq.setBase(new Dn(dn));
		searchReq.setFilter(filter);
		// Searches the base entry and everything below it, following aliases both while locating
		// the base and while searching.
		searchReq.setScope(SearchScope.SUBTREE);
		searchReq.setDerefAliases(AliasDerefMode.DEREF_ALWAYS);

		SearchCursor searchCursor;
		// With no connection yet, connects as the retry below does for an invalid one.
		if (_connection == null) {
			connect();
		}
		try {
			// One retry after reconnecting is made when the connection is invalid. If the retry
			// fails, the exception propagates to the caller.
			searchCursor = _connection.search(searchReq);
		} catch (final InvalidConnectionException exception) {
			LOGGER.log(Level.WARNING, "LDAP connection became invalid! Will reconnect and retry search.", exception);
			connect();
			searchCursor = _connection.search(searchReq);
		}

		// A search that succeeds proves the connection works, so a failure status is replaced. The
		// event is emitted only on that change, not on every search.
		if (!_status.isConnected() || !_status.isAuthenticated()) {
			_status = ConnectionStatus.CONNECTED_AND_AUTHENTICATED;
			emitStatusEvent();
		}

		return searchCursor;
	}
	//</editor-fold>

}
