/*
 * Shared helpers for the repository tests. They start the servers the tests need, turn text into a
 * temp-file URL for uploads, and wait until background work ends. The helpers are static so that
 * static test helpers such as buildRepo can call them.
 */
package kd.ai.gai.plugin.repo;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import kd.bos.cache.CacheFactory;
import kd.bos.standin.HostTest;
import kd.bos.standin.Settings;
import kd.bos.threads.ThreadPools;

/** Base of the repository tests: the model, vector-store and full-text stand-ins on free ports. */
abstract class RepoTestSupport extends HostTest {

    static void startServers() {
        startRepoServers();
    }

    static String tempFile(String name, String text) {
        // Saves the UTF-8 bytes in the temp file cache, with 3600 as its timeout argument, and
        // returns the URL that the attachment panel uploads.
        return CacheFactory.getCommonCacheFactory().getTempFileCache()
                .saveAsUrl(name, new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), 3600);
    }

    static void awaitBackground() {
        // Fails the test if the pools are not idle within the 30_000 limit, so assertions never
        // read half-built data.
        if (!ThreadPools.awaitIdle(30_000)) {
            throw new AssertionError("background work did not end");
        }
    }
}
