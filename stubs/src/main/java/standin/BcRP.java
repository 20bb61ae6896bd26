/* Part of the server stand-in: the BcRP plug-in, whose public identityTag gives the tag the script set for a player. */
package standin;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class BcRP extends StandInPlugin {
    final Map<UUID, String> tags = new ConcurrentHashMap<>();

    public BcRP() {
        super("BcRP");
    }

    public String identityTag(UUID player) {
        return tags.get(player);
    }
}
