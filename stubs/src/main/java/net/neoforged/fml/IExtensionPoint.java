package net.neoforged.fml;

/** Stand-in for NeoForge's IExtensionPoint: a marker for what a mod offers other mods. */
public interface IExtensionPoint {
}
