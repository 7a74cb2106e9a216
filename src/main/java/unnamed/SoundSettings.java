package unnamed;

/**
 * Connection mode of the network services, despite its name: the title's "网络设置" list
 * ("直连", "代理") sets GameCanvas.useProxy to false for direct and true for proxy, and passes it
 * here. ServerClient reads it.
 */
public final class SoundSettings
{
	/** true: requests go through the proxy; false: straight to the server */
	public static boolean enabled = true;

	/**
	 * A request reads the flag once, at its start.
	 */
	public static void setEnabled(boolean on) {
		enabled = on;
	}
}
