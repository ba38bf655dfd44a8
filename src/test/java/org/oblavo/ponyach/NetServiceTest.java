/*
 * Tests of PonyachReaderNetService against the StandIn server. Requests go to a worker thread that
 * serves a priority queue. Recorder blocks that worker inside a hold callback so later requests
 * pile up, then opens the gate and logs the order in which they arrive. Other tests check that
 * destroy stops the worker, that XML declarations parse, that a multipart post with a file lands
 * on the server, and how page URLs and the get path are built.
 */
package org.oblavo.ponyach;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.jsoup.nodes.Document;
import org.junit.Test;
import org.oblavo.ponyach.net.PonyachReaderNetService;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import standin.StandIn;

/** The net service's rules: its queue's order, cancelling, failing at once, posting with a file, URL building. */
public class NetServiceTest extends AppTest {

	/** Keeps the names of what arrived, in order; "hold" keeps the worker busy until the gate opens. */
	private static class Recorder implements PonyachReaderUtils.DocumentArrivedListener, PonyachReaderUtils.FileArrivedListener {
		/**
		 * Synchronized because the worker thread adds to it while the test thread reads.
		 */
		final List<String> got = Collections.synchronizedList(new ArrayList<String>());
		/**
		 * entered tells the test the worker is inside the hold callback; gate lets it go on.
		 */
		final CountDownLatch entered = new CountDownLatch(1), gate = new CountDownLatch(1);
		/**
		 * volatile so the waiting test thread sees the document the worker set.
		 */
		volatile Document doc;

		public void DocumentArrived(Document d, String url) {
			doc = d;
			arrived(url);
		}

		public boolean FileArrived(InputStream is, String url) {
			arrived(url);
			return true;
		}

		public void FailToGetDocument(String url) {
			got.add("fail " + url);
		}

		public void FailToGetFile(String url) {
			got.add("fail " + url);
		}

		private void arrived(String url) {
			if (url.equals("hold")) {
				entered.countDown();
				try {
					// Waits at most 10 s, so a failing test cannot hold the worker forever.
					gate.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
			}
			got.add(url);
		}
	}

	private PonyachReaderNetService service() throws Exception {
		waitFor(() -> app().getNetService() != null);
		return app().getNetService();
	}

	@Test
	public void theHighestPriorityGoesFirstAndCancelledRequestsNever() throws Exception {
		PonyachReaderNetService net = service();
		Recorder r = new Recorder(), other = new Recorder();
		String url = "http://ponyach.ru/b/";
		// Once entered is counted down, the worker is stuck in this request and every later one
		// queues.
		net.asyncHttpGetWorld(r, "hold", url, null, 0, false);
		assertTrue(r.entered.await(10, TimeUnit.SECONDS));
		net.asyncHttpGetWorld(r, "low", url, null, 1, false);
		// at equal priority a page goes before a file
		net.asyncGetFileWorld(r, "file", url, null, 5, false);
		net.asyncHttpGetWorld(r, "page", url, null, 5, false);
		int id = net.asyncHttpGetWorld(r, "by id", url, null, 4, false);
		net.asyncHttpGetWorld(r, "by priority", url, null, 3, false);
		net.asyncGetFileWorld(r, "by priority too", url, null, 3, false);
		net.asyncGetFileWorld(other, "file of listener", url, null, 2, false);
		net.asyncHttpGetWorld(other, "page of listener", url, null, 2, false);
		net.asyncHttpGetWorld(r, "mid", url, null, 2, false);
		// Removes the priority-4 page by id, both priority-3 requests by priority, and both of
		// other's requests by listener.
		net.cancelRequestById(id);
		net.cancelRequestByPriority(3);
		net.cancelFileRequest(other);
		net.cancelGetRequest(other);
		r.gate.countDown();
		waitFor(() -> r.got.contains("low"));
		// What remains runs highest number first: page and file at 5, the page before the file,
		// then mid at 2 and low at 1.
		assertEquals(Arrays.asList("hold", "page", "file", "mid", "low"), r.got);
		assertEquals(Collections.emptyList(), other.got);
		// a bad address fails at once: 0, the listener told
		Recorder bad = new Recorder();
		// A non-http scheme, a URL without a scheme and a foreign host each return 0 and call the
		// fail callback at once, in call order.
		assertEquals(0, net.asyncGetFileWorld(bad, "ftp", "ftp://ponyach.ru/b/", null, 0, true));
		assertEquals(0, net.asyncHttpGetWorld(bad, "no scheme", "ponyach.ru/b/", null, 0, false));
		assertEquals(0, net.asyncGetFilePony(bad, "http://example.com/b/", null, 0, false));
		assertEquals(Arrays.asList("fail ftp", "fail no scheme", "fail http://example.com/b/"), bad.got);
	}

	@Test
	public void aDestroyedServiceEndsItsWorker() throws Exception {
		service();
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		// A service built directly starts its own worker, which is the one thread present only
		// after create.
		ServiceController<PonyachReaderNetService> controller = Robolectric.buildService(PonyachReaderNetService.class).create();
		Thread worker = Thread.getAllStackTraces().keySet().stream()
				.filter(t -> !before.contains(t) && t.getName().startsWith("Thread for handling requests")).findFirst().get();
		controller.destroy();
		worker.join(5000);
		assertFalse(worker.isAlive());
	}

	@Test
	public void anXmlDeclarationMayQuoteItsEncodingEitherWay() throws Exception {
		// Subclass only to call parseDocFromStream on a fixed page.
		var net = new PonyachReaderNetService() {
			Document parse(String page) throws Exception {
				return parseDocFromStream(new ByteArrayInputStream(page.getBytes("UTF-8")), "http://ponyach.ru/rules.html");
			}
		};
		// Single quotes around the encoding still give the UTF-8 text.
		assertEquals("Правила", net.parse("<?xml version='1.0' encoding='UTF-8'?>\n<html><body><p>Правила</p></body></html>").select("p").text());
	}

	@Test
	public void aPostGoesAsMultipartWithItsFile() throws Exception {
		PonyachReaderNetService net = service();
		File file = new File(app().getCacheDir(), "pic.png");
		Files.write(file.toPath(), StandIn.png(30, 20));
		Map<String, String> parts = new HashMap<String, String>();
		parts.put("board", "b");
		parts.put("replythread", "0");
		parts.put("message", "с картинкой");
		Recorder r = new Recorder();
		// Sends the parts plus the file under imagefile to board.php.
		net.asyncHttpPostPony(r, "board.php", null, parts, "imagefile", file, 0);
		waitFor(() -> r.doc != null);
		assertEquals("Сообщение отправлено", r.doc.select("h1").text());
		// The post opened thread 1 on the empty board; its page and image are then read back
		// synchronously.
		Document thread = net.httpGetPony("/b/res/1.html", null, false);
		assertEquals("с картинкой", thread.select("blockquote.message").text());
		assertEquals("30x20", thread.select(".filedims").text());
		try (InputStream is = net.getFilePony("/b/src/1.png", null, false)) {
			assertArrayEquals(StandIn.png(30, 20), is.readAllBytes());
		}
	}

	@Test
	public void urlsAreBuiltOnTheServersHost() throws Exception {
		// Paths get the host put before them, with leading slash and spaces ignored. Full URLs on
		// the www host pass through, and the scheme check ignores case.
		assertEquals("http://ponyach.ru/b/", PonyachReaderNetService.makePonyURL("/b/"));
		assertEquals("http://ponyach.ru/b/", PonyachReaderNetService.makePonyURL(" b/ "));
		assertEquals("http://www.ponyach.ru/b/", PonyachReaderNetService.makePonyURL("http://www.ponyach.ru/b/"));
		assertTrue(PonyachReaderNetService.isValidPonyURL("HTTP://ponyach.ru/b/"));
		Map<String, String> q = new LinkedHashMap<String, String>();
		q.put("a", "1");
		q.put("b", "2");
		// Parameters are joined in map order, and an empty map adds no question mark.
		assertEquals("http://ponyach.ru/read.php?a=1&b=2", PonyachReaderNetService.makePonyURL("read.php", q));
		assertEquals("http://ponyach.ru/read.php", PonyachReaderNetService.makePonyURL("read.php", new HashMap<String, String>()));
		assertEquals("https://x.org/p?a=1&b=2", PonyachReaderNetService.makeWorldURL("https://x.org/p", q));
		// A foreign host for a pony URL and a world URL without a scheme must both throw.
		for (String bad : new String[] { "http://example.com/b/", "x.org/p" }) {
			try {
				if (bad.startsWith("http"))
					PonyachReaderNetService.makePonyURL(bad);
				else
					PonyachReaderNetService.makeWorldURL(bad, q);
				fail(bad);
			} catch (Exception e) {
			}
		}
		// the get path is put before every page's path
		PonyachReaderNetService net = service();
		try {
			// The bare name is wrapped in slashes, and null is ignored, which keeps /api/.
			PonyachReaderNetService.setGetPath("api");
			PonyachReaderNetService.setGetPath(null);
			assertEquals("/api/", PonyachReaderNetService.getGetPath());
			net.httpGetPony("/b/", null, false);
			assertTrue(server.requests().contains("GET ponyach.ru /api/b/"));
		} finally {
			// Reset so later requests use plain paths.
			PonyachReaderNetService.setGetPath("/");
		}
	}
}
