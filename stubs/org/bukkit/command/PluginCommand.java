// Stand-in for the Bukkit API's PluginCommand (the real API is not served here): a command declared in
// plugin.yml; it refuses to run while its plug-in is disabled, as Bukkit does.
package org.bukkit.command;

import org.bukkit.plugin.java.JavaPlugin;

public class PluginCommand extends Command {
    private final JavaPlugin owner;
    private CommandExecutor executor;

    public PluginCommand(JavaPlugin owner) {
        this.owner = owner;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public boolean execute(CommandSender sender, String label, String[] args) {
        if (!owner.isEnabled()) {
            throw new IllegalStateException("Cannot execute command '" + label + "' in plugin " + owner.getName() + " - plugin is disabled.");
        }
        return executor != null && executor.onCommand(sender, this, label, args);
    }
}
