// Stand-in for the Bukkit API's PluginManager (the real API is not served here): enables and disables the
// plug-in and delivers events to its @EventHandler methods, as Bukkit does.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    private record Registration(JavaPlugin plugin, Listener listener, Method method) {
    }

    private final List<Registration> registrations = new CopyOnWriteArrayList<>();

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        // Unlike Bukkit, this stub accepts listeners of a disabled plug-in and scans only methods
        // declared in the listener's own class. It also calls handlers in registration order, not
        // by priority.
        for (Method method : listener.getClass().getDeclaredMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                method.setAccessible(true);
                registrations.add(new Registration(plugin, listener, method));
            }
        }
    }

    public void callEvent(Object event) {
        for (Registration registration : registrations) {
            if (registration.method.getParameterTypes()[0].isInstance(event)) {
                try {
                    registration.method.invoke(registration.listener, event);
                } catch (IllegalAccessException | InvocationTargetException e) {
                    registration.plugin.getLogger().log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName()
                            + " to " + registration.plugin.getName(), e.getCause());
                }
            }
        }
    }

    public void enablePlugin(JavaPlugin plugin) {
        try {
            plugin.setEnabled(true);
        } catch (Throwable e) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), e);
            disablePlugin(plugin);
        }
    }

    /** Calls onDisable, then drops the plug-in's listeners and tasks; its commands refuse to run from now on. */
    public void disablePlugin(JavaPlugin plugin) {
        try {
            plugin.setEnabled(false);
        } catch (Throwable e) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), e);
        }
        registrations.removeIf(registration -> registration.plugin == plugin);
        plugin.getServer().getScheduler().cancelTasks(plugin);
    }
}
