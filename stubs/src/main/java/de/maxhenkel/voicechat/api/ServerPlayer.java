// Stand-in for the Simple Voice Chat API (no registry here serves it): only the members this plug-in calls.
package de.maxhenkel.voicechat.api;

import java.util.UUID;

public interface ServerPlayer {
    UUID getUuid();
}
