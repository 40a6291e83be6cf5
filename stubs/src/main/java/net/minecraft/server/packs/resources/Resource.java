package net.minecraft.server.packs.resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/** Stand-in for Minecraft's Resource: something that opens as a stream. */
public final class Resource {
    private final IoSupplier source;

    /**
     * Only a stream supplier; Minecraft's Resource also carries its source pack and metadata.
     */
    public Resource(IoSupplier source) {
        this.source = source;
    }

    public InputStream open() throws IOException {
        return source.get();
    }

    public BufferedReader openAsReader() throws IOException {
        return new BufferedReader(new InputStreamReader(open(), StandardCharsets.UTF_8));
    }

    @FunctionalInterface
    public interface IoSupplier {
        InputStream get() throws IOException;
    }
}
