// Stand-in for the Simple Voice Chat API (no registry here serves it): only the members this plug-in calls.
package de.maxhenkel.voicechat.api;

public interface BukkitVoicechatService {
    /** Hands the plug-in the API (initialize), then its event registration (registerEvents). */
    void registerPlugin(VoicechatPlugin plugin);
}
