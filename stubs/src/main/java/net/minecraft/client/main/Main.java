package net.minecraft.client.main;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.entity.EquipmentSlot;

import org.joml.Vector3f;

/**
 * The stand-in client's start. Loads the mod, optionally works its config screen as the mod list
 * opens it, then renders a player wearing the given curios for a number of ticks and prints what
 * the last frame drew and the mod's diagnostic counters.
 *
 * <pre>
 * SLOT=ITEM[@RENDERER]   a worn curio; RENDERER is none (default), box:PART or native
 * --armor=head,chest,legs,feet   worn iron armour
 * --slim                  slim arms
 * --motion=still|walk|crouch     (default still)
 * --ticks=N               (default 20)
 * --mods=relics,sophisticatedbackpacks,dynamiclantern   optional mods present
 * --press=BUTTON,...      open the config screen, press these buttons, then Done
 * </pre>
 */
public final class Main {
    private Main() {
    }

    /**
     * Unlike Minecraft's Main, which reads launcher options such as --gameDir and starts the real
     * game, this start parses its own arguments and throws IllegalArgumentException on any it does
     * not know. It also takes the working directory as the game directory and returns after
     * printing one frame and the counters.
     */
    public static void main(String[] args) throws IOException {
        List<String[]> curios = new ArrayList<>();
        List<EquipmentSlot> armor = new ArrayList<>();
        Set<String> mods = new HashSet<>();
        List<String> presses = null;
        String motion = "still";
        int ticks = 20;
        boolean slim = false;
        for (String arg : args) {
            String value = arg.substring(arg.indexOf('=') + 1);
            if (arg.equals("--slim")) slim = true;
            else if (arg.startsWith("--armor=")) {
                for (String piece : list(value)) armor.add(EquipmentSlot.valueOf(piece.toUpperCase(Locale.ROOT)));
            } else if (arg.startsWith("--motion=")) motion = value;
            else if (arg.startsWith("--ticks=")) ticks = Integer.parseInt(value);
            else if (arg.startsWith("--mods=")) mods.addAll(list(value));
            else if (arg.startsWith("--press=")) presses = list(value);
            else if (!arg.startsWith("--") && arg.contains("=")) {
                String slot = arg.substring(0, arg.indexOf('='));
                String[] item = value.split("@", 2);
                curios.add(new String[]{slot, item[0], item.length > 1 ? item[1] : "none"});
            } else throw new IllegalArgumentException("Unknown argument " + arg);
        }

        Path gameDirectory = Path.of("").toAbsolutePath();
        StandInClient client = new StandInClient(gameDirectory, mods, slim);
        System.out.println("Loaded " + client.container.getModId() + ", optional mods present: " + mods);
        if (presses != null) {
            Screen screen = client.openConfigScreen();
            for (String press : presses) {
                System.out.println("press " + press + ": " + (StandInClient.press(press) ? "pressed" : "inactive"));
            }
            printScreen(screen);
            StandInClient.press("done");
            System.out.println("After Done the open screen is: " + Minecraft.getInstance().screen().getTitle().getString());
            Path file = gameDirectory.resolve("config/epic_accessories-client.toml");
            System.out.println("Saved " + gameDirectory.relativize(file) + ":");
            System.out.print(Files.readString(file));
            Minecraft.getInstance().setScreen(null);
        }

        curios.forEach(curio -> client.wear(curio[0], curio[1], curio[2]));
        armor.forEach(client::wearArmor);
        RecordingBufferSource frame = null;
        for (int tick = 0; tick < ticks; tick++) frame = client.tick(motion);
        System.out.println("Frame " + ticks + " (" + motion + (slim ? ", slim arms" : "") + "):");
        if (frame != null) {
            frame.all().forEach((type, vertices) -> System.out.println("  " + type.name() + " " + type.texture()
                    + ": " + vertices.size() + " vertices, " + bounds(vertices)));
        }
        System.out.println("Counters: transformed parts " + dev("transformedPartCount")
                + ", rendered items " + dev("renderedItemCount") + ", skinned parts " + dev("skinnedPartCount")
                + ", cloth parts " + dev("clothPartCount") + ", baked models " + counter("SkinnedAccessoryModel",
                "bakedModelCount") + ", fallback renders " + counter("MissingCurioRenderer", "renderedCount"));
    }

    private static void printScreen(Screen screen) {
        GuiGraphics graphics = new GuiGraphics();
        screen.render(graphics, 0, 0, 0.0F);
        System.out.println("Screen " + screen.getTitle().getString() + ":");
        for (Button button : screen.children()) {
            System.out.println("  " + button.getMessage().getString() + (button.active ? "" : " (inactive)")
                    + (button.getTooltip() == null ? "" : " - " + button.getTooltip().message().getString()));
        }
    }

    private static String bounds(List<Vector3f> vertices) {
        Vector3f min = new Vector3f(Float.POSITIVE_INFINITY);
        Vector3f max = new Vector3f(Float.NEGATIVE_INFINITY);
        vertices.forEach(vertex -> {
            min.min(vertex);
            max.max(vertex);
        });
        return String.format(Locale.ROOT, "x %.3f..%.3f y %.3f..%.3f z %.3f..%.3f",
                min.x, max.x, min.y, max.y, min.z, max.z);
    }

    private static List<String> list(String value) {
        return value.isEmpty() ? List.of() : Arrays.asList(value.split(","));
    }

    /** The mod's counters, read by name: the host does not link against the mod. */
    private static String dev(String method) {
        return counter("AccessoryRenderContext", method);
    }

    private static String counter(String type, String method) {
        try {
            return String.valueOf(Class.forName("dev.fritz.epicaccessories." + type).getMethod(method).invoke(null));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
