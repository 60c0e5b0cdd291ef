// Stand-in for the Simple Voice Chat API (no registry here serves it): only the members this plug-in calls.
package de.maxhenkel.voicechat.api.events;

import java.util.function.Consumer;

public interface EventRegistration {
    <T> void registerEvent(Class<T> eventClass, Consumer<T> onEvent);
}
