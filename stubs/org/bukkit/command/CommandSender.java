// Stand-in for the Bukkit API's CommandSender (the real API is not served here).
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);
}
