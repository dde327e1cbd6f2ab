/*
 * Checks the image service against a local HTTP server. It covers one download per URL, with later
 * answers coming from the disk cache, the bundled assets or the asset image cache. It also checks
 * that a precache intent fills the cache so no later download is needed, and that no cache file is
 * left open. A second test blocks every worker, queues requests of mixed priority and then lets
 * one worker serve them, which checks the order. Answers arrive on worker threads and are read
 * through a blocking queue with a timeout, so a missing answer fails an assertion instead of
 * hanging the test.
 */
package com.qualcomm.adrenobrowser.service.image;

import static com.qualcomm.adrenobrowser.ui.games.FeaturedCardTest.png;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.qualcomm.adrenobrowser.Device;
import com.qualcomm.adrenobrowser.LocalServer;
import com.qualcomm.adrenobrowser.service.image.ImageService.Priority;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ImageServiceTest {
    /**
     * Every request URL below is built on this base, and the server's hit counts are keyed by the
     * path that follows it.
     */
    static final String SERVER = "http://localhost:8642";

    /** Takes the service's answers, which come on its worker threads. */
    static class Answers implements ImageService.ImageListener {
        /**
         * Thread-safe, so workers can add while the test thread polls. Each entry is the URL
         * followed by the bitmap's width or the word unavailable.
         */
        final BlockingQueue<String> got = new LinkedBlockingQueue<>();

        @Override
        public void imageAvailable(String url, Bitmap image) {
            got.add(url + " " + image.getWidth());
        }

        @Override
        public void imageUnavailable(String url) {
            got.add(url + " unavailable");
        }

        String next() throws InterruptedException {
            // Returns null after ten seconds with no answer, so the following assertEquals fails
            // rather than blocking forever.
            return got.poll(10, TimeUnit.SECONDS);
        }
    }

    /** How many files under dir this process holds open. */
    static int openFiles(File dir) throws IOException {
        // Resolves symbolic links in dir's own path, because the descriptor links under /proc
        // point at real paths and a prefix match against an unresolved path would miss them.
        Path under = dir.toPath().toRealPath();
        int open = 0;
        // Each entry of /proc/self/fd is a link from one open descriptor to its target, so this
        // count needs a host that has /proc.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                if (Files.readSymbolicLink(fd.toPath()).startsWith(under)) open++;
            } catch (IOException gone) {
                // closed while listed
            }
        }
        return open;
    }

    @Test
    public void imageIsFetchedOnceThenServedFromTheDiskCacheOrTheBundledAssets() throws Exception {
        Device device = new Device();
        ImageService images = device.service(ImageService.class);
        Answers answers = new Answers();
        try (LocalServer server = new LocalServer()) {
            server.bodies.put("/img/a.png", png(12, 7));
            // Two identical requests: the first downloads and the second must be answered from the
            // cache, which the single hit below proves.
            for (int i = 0; i < 2; i++) {
                images.requestImage(SERVER + "/img/a.png", Priority.FEATURED_LIST_ICON, answers);
                assertEquals(SERVER + "/img/a.png 12", answers.next());
            }
            assertEquals(1, server.hits("/img/a.png"));
            // writing the cache file and reading it back leave no file open
            assertEquals(0, openFiles(device.app.getExternalFilesDir("databases")));

            // Asset URLs are read from the app's bundled assets, not the server; this icon is 64
            // pixels wide.
            images.requestImage("file:///android_asset/featured/orbit_icon.png", Priority.DETAIL_CARD_ICON, answers);
            assertEquals("file:///android_asset/featured/orbit_icon.png 64", answers.next());
            // assets/image_cache holds this one under its URL's hash
            images.requestImage(SERVER + "/promo_starfall.png", Priority.CACHE_PROMOIMAGE, answers);
            assertEquals(SERVER + "/promo_starfall.png 320", answers.next());
            // A path the server has no body for still gets an answer, as unavailable, rather than
            // none.
            images.requestImage(SERVER + "/img/none.png", Priority.CACHE_ICON, answers);
            assertEquals(SERVER + "/img/none.png unavailable", answers.next());
            // Zero hits shows the promo image came from the bundled cache, not the network.
            assertEquals(0, server.hits("/promo_starfall.png"));

            server.bodies.put("/img/b.png", png(5, 5));
            // The precache intent carries the URL as its data and reports to no listener, so the
            // test polls the cache until the entry appears.
            device.app.startService(new Intent(ImageService.ACTION_PRECACHE_IMAGE, Uri.parse(SERVER + "/img/b.png")));
            // A separate cache object built on the same app sees what the service wrote.
            ImageCache cache = new ImageCache(device.app);
            device.settleUntil(() -> cache.contains(SERVER + "/img/b.png"));
            device.settle();
            assertEquals(1, server.hits("/img/b.png"));
            images.requestImage(SERVER + "/img/b.png", Priority.VIEWER_SCREENSHOT, answers);
            assertEquals(SERVER + "/img/b.png 5", answers.next());
            // Still one hit, so the viewer request was served from the precached entry.
            assertEquals(1, server.hits("/img/b.png"));
        }
    }

    @Test
    public void requestsAreServedInPriorityOrder() throws Exception {
        ImageService images = new Device().service(ImageService.class);
        String icon = "file:///android_asset/featured/orbit_icon.png";
        CountDownLatch busy = new CountDownLatch(3);
        Semaphore gate = new Semaphore(0);
        try {
            // The service has three workers: each of these requests holds one until let through.
            for (int i = 0; i < 3; i++) {
                // Each blocker's listener counts down and then parks its worker on the gate,
                // leaving no worker free for the requests that follow.
                images.requestImage(icon, Priority.VIEWER_SCREENSHOT, new Answers() {
                    @Override
                    public void imageAvailable(String url, Bitmap image) {
                        busy.countDown();
                        gate.acquireUninterruptibly();
                    }
                });
            }
            // Waits until all three workers are parked, so the six requests below are all queued
            // before any is taken.
            assertTrue(busy.await(10, TimeUnit.SECONDS));
            Answers answers = new Answers();
            // Indices 0 to 5 follow request order. The expected order 3,4,1,2,5,0 means
            // VIEWER_SCREENSHOT, then DETAIL_CARD_SCREENSHOT, then FEATURED_LIST_ICON, then both
            // CACHE_ICON requests in the order asked, then CACHE_SCREENSHOT.
            Priority[] asked = {Priority.CACHE_SCREENSHOT, Priority.FEATURED_LIST_ICON, Priority.CACHE_ICON,
                    Priority.VIEWER_SCREENSHOT, Priority.DETAIL_CARD_SCREENSHOT, Priority.CACHE_ICON};
            for (int i = 0; i < asked.length; i++) {
                // The fragment gives each request its own URL and carries its index into the
                // answer.
                images.requestImage(icon + "#" + i, asked[i], answers);
            }
            // Frees only one worker, which takes the queued requests one at a time, so the answers
            // form a single ordered stream.
            gate.release();
            String served = "";
            for (int i = 0; i < asked.length; i++) {
                // Keeps only the index; the assertion passes only when each answer reduces to its
                // digit, as an unavailable answer for the fragment URL does.
                served += answers.next().replace(icon + "#", "").replace(" unavailable", "");
            }
            assertEquals("341250", served);
        } finally {
            // Frees the two workers still parked even when an assertion fails, so they do not stay
            // blocked after the test.
            gate.release(2);
        }
    }
}
