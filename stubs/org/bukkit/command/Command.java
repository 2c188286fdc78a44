// Stand-in for the Bukkit API's Command (the real API is not served here): SynoTo only receives it.
package org.bukkit.command;

public abstract class Command {
}
