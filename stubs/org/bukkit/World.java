// Stand-in for the Bukkit API's World (the real API is not served here): the server stand-in keeps one instance
// per world name, so that equals() tells whether two players stand in the same world.
package org.bukkit;

public class World {
}
