/*
 * SIP transactions over real UDP on 127.0.0.1: an INVITE (100, 200, ACK) and a BYE between two
 * SipNetManagers, INVITEs that nobody answers (retransmitted, then timed out with 408, also when
 * cancelled before any provisional response), a cancel timer whose CANCEL waits for the first
 * provisional response, and a request without Call-ID answered 400.
 */
package zalvidor.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import zalvidor.interfaces.SipClientTransactionListenerInterface;
import zalvidor.interfaces.SipConnectionInterface;
import zalvidor.interfaces.SipServerTransactionListenerInterface;
import zalvidor.interfaces.SipTransportListenerInterface;
import zalvidor.sip.enumerators.SipMethods;
import zalvidor.sip.parser.SipMessage;
import zalvidor.sip.parser.SipRequest;
import zalvidor.sip.parser.SipResponse;
import zalvidor.sip.parser.SipUri;
import zalvidor.sip.parser.headers.SipHeaderContact;
import zalvidor.sip.parser.methods.SipAckRequest;
import zalvidor.sip.parser.methods.SipCancelRequest;

public class SipTransactionTest {

	/** A user agent and transaction user that records what reaches it and answers requests 200. */
	static class Agent implements SipTransportListenerInterface, SipClientTransactionListenerInterface,
			SipServerTransactionListenerInterface {
		/**
		 * Each thing that reaches the agent as a string, such as "request INVITE", "200 BYE" or
		 * "timeout INVITE".
		 */
		final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<String>();
		/**
		 * Set by manager() before the SipNetManager is built; the 200 to an INVITE gives it in its
		 * Contact.
		 */
		int port;

		public void onRequestFromNetwork(SipRequest request, SipConnectionInterface connection) {
			events.add("request " + request.method());
			try {
				// An INVITE gets its own server transaction, which sends the 200; other requests
				// but ACK are answered 200 at once, and an ACK gets no answer.
				if (request.method() == SipMethods.INVITE) {
					SipServerTransaction transaction = new SipServerTransaction(request, connection, this);
					SipResponse ok = request.response(200);
					ok.setHeader(new SipHeaderContact(new SipUri("sip:b@127.0.0.1:" + port)));
					transaction.sendResponse(ok);
				} else if (request.method() != SipMethods.ACK)
					connection.sendResponse(request.response(200), request);
			} catch (Exception e) {
				// Failures become events too, so an await for an expected event fails on them.
				events.add("error " + e);
			}
		}

		public void onSipConnectionClosed(SipConnectionInterface connection) {}

		public void onRequestTimeOut(SipRequest request, SipClientTransaction transaction) {
			events.add("timeout " + request.method());
		}

		/**
		 * Recorded as code and method, for example "200 INVITE".
		 */
		public void onResponseFromClientTransaction(int code, SipResponse response, SipClientTransaction t) {
			events.add(code + " " + response.method());
		}

		public void onAck(SipAckRequest ack, SipServerTransaction transaction) {
			events.add("ack");
		}

		public void onAckMissed(SipServerTransaction transaction) {}

		public void onCancel(SipCancelRequest cancel, SipServerTransaction transaction) {}

		/** Waits for the event, skipping others (such as a 200 resent before the ACK came). */
		void await(String event) throws InterruptedException {
			// One 5000 ms deadline covers the whole wait; each poll waits only for the time left,
			// and once it has passed poll returns null and the test fails.
			long end = System.currentTimeMillis() + 5000;
			String e;
			while ((e = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null)
				if (e.equals(event))
					return;
			fail("no " + event);
		}
	}

	private static int freePort() throws Exception {
		// Binding port 0 lets the system pick a free port; the socket is closed and only the
		// number is kept.
		DatagramSocket s = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	private static SipNetManager manager(Agent agent) throws Exception {
		agent.port = freePort();
		SipNetManager manager = new SipNetManager(agent);
		manager.addListener("UDP:127.0.0.1:" + agent.port);
		return manager;
	}

	private static String text(String method, String branch, int cseq, int viaPort, boolean callId) {
		return method + " sip:b@127.0.0.1 SIP/2.0\r\n"
				+ "Via: SIP/2.0/UDP 127.0.0.1:" + viaPort + ";branch=" + branch + "\r\n"
				+ "Max-Forwards: 70\r\n"
				+ "From: <sip:a@127.0.0.1>;tag=a1\r\n"
				+ "To: <sip:b@127.0.0.1>\r\n"
				+ (callId ? "Call-ID: " + branch + "@127.0.0.1\r\n" : "")
				+ "CSeq: " + cseq + " " + method + "\r\n"
				+ "Contact: <sip:a@127.0.0.1:" + viaPort + ">\r\n"
				+ "Content-Length: 0\r\n\r\n";
	}

	private static SipRequest request(String method, String branch, int cseq, int viaPort) throws Exception {
		// Parsed from the text with a Call-ID.
		return (SipRequest) SipMessage.create(text(method, branch, cseq, viaPort, true).getBytes());
	}

	@Test
	public void inviteAckAndBye() throws Exception {
		Agent a = new Agent(), b = new Agent();
		SipNetManager managerA = manager(a), managerB = manager(b);
		try {
			SipConnectionInterface toB = managerA.createSipConnection("UDP", "127.0.0.1", b.port);
			SipRequest invite = request("INVITE", "z9hG4bKinv1", 1, a.port);
			// Nothing else sends the INVITE: creating the transaction puts it on the connection to
			// B.
			SipClientTransaction inviteTransaction = new SipClientTransaction(invite, toB, a);
			b.await("request INVITE");
			// A must see the 100 before the 200, and the transaction is then completed.
			a.await("100 INVITE");
			a.await("200 INVITE");
			assertTrue(inviteTransaction.isCompleted());

			// The ACK (same branch) reaches the INVITE's server transaction, not the user agent.
			toB.sendRequest(request("ACK", "z9hG4bKinv1", 1, a.port));
			// Polling the next event, not awaiting it, makes the check strict: a "request ACK"
			// before "ack" would fail it.
			assertEquals("ack", b.events.poll(5, TimeUnit.SECONDS));

			// The BYE is answered through SipNetManager.sendResponse's own server transaction.
			SipClientTransaction bye = new SipClientTransaction(request("BYE", "z9hG4bKbye1", 2, a.port), toB, a);
			b.await("request BYE");
			a.await("200 BYE");
			assertTrue(bye.isCompleted());
		} finally {
			managerA.halt();
			managerB.halt();
		}
	}

	@Test
	public void unansweredInviteIsResentThenTimesOut() throws Exception {
		Agent a = new Agent();
		SipNetManager managerA = manager(a);
		// A bare socket that receives but never answers.
		DatagramSocket far = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
		try {
			// Each receive waits up to 6000 ms, longer than the gaps between resends.
			far.setSoTimeout(6000);
			SipConnectionInterface toFar = managerA.createSipConnection("UDP", "127.0.0.1", far.getLocalPort());
			SipRequest invite = request("INVITE", "z9hG4bKlost1", 1, a.port);
			SipClientTransaction transaction = new SipClientTransaction(invite, toFar, a);
			// One cancelled before any provisional response goes on the same way: no CANCEL yet.
			SipClientTransaction cancelled = new SipClientTransaction(request("INVITE", "z9hG4bKlost2", 1, a.port), toFar, a);
			cancelled.cancelInvite();
			// Each sent once and resent twice (Timer A after 1 s and 2 s), then the 408 after 4 s more.
			for (int i = 0; i < 6; i++) {
				DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);
				far.receive(packet);
				// Only INVITEs arrive, so the cancelled transaction sends no CANCEL.
				assertTrue(new String(packet.getData(), 0, packet.getLength()).startsWith("INVITE "));
			}
			// One timeout for each transaction: the first within 8 s, the second within 1 s after
			// it.
			assertEquals("timeout INVITE", a.events.poll(8, TimeUnit.SECONDS));
			assertEquals("timeout INVITE", a.events.poll(1, TimeUnit.SECONDS));
			// The timed-out transaction holds a 408 as its last response and counts as completed.
			assertEquals(408, transaction.lastResponse().statusCode());
			assertTrue(transaction.isCompleted());
		} finally {
			far.close();
			managerA.halt();
		}
	}

	@Test
	public void cancelTimerCancelsOnceTheInviteRings() throws Exception {
		Agent a = new Agent();
		SipNetManager managerA = manager(a);
		DatagramSocket far = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
		try {
			far.setSoTimeout(5000);
			SipConnectionInterface toFar = managerA.createSipConnection("UDP", "127.0.0.1", far.getLocalPort());
			// The fourth argument, 0.3, sets the cancel timer.
			new SipClientTransaction(request("INVITE", "z9hG4bKlate1", 1, a.port), toFar, a, 0.3);
			DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);
			far.receive(packet);
			// When the timer fires, A gets a 408 for the INVITE, while the far end has not yet
			// answered at all.
			a.await("408 INVITE");
			// The far end rings only after the timer: the CANCEL put off until then goes out.
			SipRequest invite = (SipRequest) SipMessage.create(Arrays.copyOf(packet.getData(), packet.getLength()));
			byte[] ringing = invite.response(180).message();
			// The 180 goes to A's listening port.
			far.send(new DatagramPacket(ringing, ringing.length, new InetSocketAddress("127.0.0.1", a.port)));
			String sent;
			// Resent INVITEs are skipped; the first other request must be the CANCEL held back
			// until the 180.
			do {
				far.receive(packet);
				sent = new String(packet.getData(), 0, packet.getLength());
			} while (sent.startsWith("INVITE "));
			assertTrue(sent, sent.startsWith("CANCEL "));
		} finally {
			far.close();
			managerA.halt();
		}
	}

	@Test
	public void requestWithoutCallIdIsAnswered400() throws Exception {
		Agent b = new Agent();
		SipNetManager managerB = manager(b);
		DatagramSocket peer = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
		try {
			peer.setSoTimeout(5000);
			// A BYE without a Call-ID, whose Via names the raw socket's port so the answer comes
			// back there.
			byte[] bye = text("BYE", "z9hG4bKbad1", 1, peer.getLocalPort(), false).getBytes();
			peer.send(new DatagramPacket(bye, bye.length, new InetSocketAddress("127.0.0.1", b.port)));
			DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);
			peer.receive(packet);
			String answer = new String(packet.getData(), 0, packet.getLength());
			// The answer is a 400 whose reason phrase begins "Missing either CALL-ID".
			assertTrue(answer, answer.startsWith("SIP/2.0 400 Missing either CALL-ID"));
			// The request never reaches the agent: nothing is queued within 200 ms.
			assertNull(b.events.poll(200, TimeUnit.MILLISECONDS));
		} finally {
			peer.close();
			managerB.halt();
		}
	}
}
