// Stand-in for the host program's API: what the host tells a plug-in about itself.
package cattura.agents.configuration.model.vos.plugin;

/**
 * The host's description of a loaded plug-in.
 */
public final class PluginInfo {

	/** The configuration that the host injects; the plug-in reads none of it */
	public static final class Configuration {
	}
}
