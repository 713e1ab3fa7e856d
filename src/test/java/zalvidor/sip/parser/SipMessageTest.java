/*
 * Parses SIP requests and responses from bytes and prints them back, builds responses, ACKs and
 * CANCELs from requests, and checks SipUri parsing, equality and transport rules.
 */
package zalvidor.sip.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.motorola.wsm.android.transport.NetProtocols;

import org.junit.Test;

import zalvidor.generic.exceptions.SyntaxParseException;
import zalvidor.sip.enumerators.SipHeaders;
import zalvidor.sip.enumerators.SipMethods;
import zalvidor.sip.parser.headers.SipHeaderFrom;
import zalvidor.sip.parser.methods.SipAckRequest;
import zalvidor.sip.parser.methods.SipCancelRequest;
import zalvidor.sip.parser.methods.SipInviteRequest;

/**
 * Each test parses text, checks what the parsed object reports, and then feeds it malformed input
 * that must raise SyntaxParseException.
 */
public class SipMessageTest {

	/**
	 * Content-Length in INVITE is computed from BODY.length(), and the string is pure ASCII, so
	 * the character count equals the byte count that getBytes() produces.
	 */
	private static final String BODY = "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\n";
	/**
	 * The order of these headers matters: the 486 response expectation keeps every header before
	 * Contact and drops Max-Forwards, so inserting a header changes that expectation.
	 */
	private static final String HEADERS = "Via: SIP/2.0/UDP 127.0.0.1:5060;branch=z9hG4bKabc;rport\r\n"
			+ "Max-Forwards: 70\r\n"
			+ "From: Alice<sip:alice@127.0.0.1>;tag=1928\r\n"
			+ "To: <sip:bob@127.0.0.2>\r\n"
			+ "Call-ID: a84b4c76e66710@127.0.0.1\r\n"
			+ "CSeq: 314159 INVITE\r\n"
			+ "Contact: <sip:alice@127.0.0.1:5060>;q=0.7;expires=3600\r\n"
			+ "Session-Expires: 1800;refresher=uac\r\n"
			+ "Content-Type: application/sdp\r\n";
	private static final String INVITE = "INVITE sip:bob@127.0.0.2:5060 SIP/2.0\r\n" + HEADERS
			+ "Content-Length: " + BODY.length() + "\r\n\r\n" + BODY;

	@Test
	public void requestParsesAndPrintsBack() throws Exception {
		SipMessage message = SipMessage.create(INVITE.getBytes());
		assertTrue(message instanceof SipInviteRequest);
		SipRequest invite = (SipRequest) message;
		// The printed message must match the input byte for byte, so header order, spelling and
		// spacing must survive a parse and print cycle.
		assertEquals(INVITE, new String(invite.message()));
		assertEquals("z9hG4bKabc", invite.headerVia().branch());
		assertEquals("1928", invite.headerFrom().tag());
		assertEquals(314159, invite.sequenceNumber());
		assertEquals(0.7, invite.headerContact().priority(), 0.0);
		assertEquals(3600, invite.headerContact().expires());

		// Content-Length follows the body; compact names and folded lines are read.
		invite.setBody("v=0\r\n".getBytes());
		// Replacing the body rewrites Content-Length: "v=0\r\n" is 5 bytes, so the header becomes
		// 5.
		assertEquals(5, invite.headerContentLength().length());
		assertTrue(new String(invite.message()).endsWith("Content-Length: 5\r\n\r\nv=0\r\n"));
		// The compact names v, i, x and l stand for Via, Call-ID, Session-Expires and
		// Content-Length. The folded line "i: x" plus " y" joins into "x y". With l: 2, only "ab"
		// of the trailing "abcd" counts as the body.
		SipMessage compact = SipMessage.create(("BYE sip:bob@h SIP/2.0\r\nv: SIP/2.0/UDP h:5070;branch=z9hG4bK1\r\n"
				+ "i: x\r\n y\r\nx: 90\r\nl: 2\r\n\r\nabcd").getBytes());
		assertEquals(SipMethods.BYE, compact.method());
		assertEquals(5070, compact.headerVia().port());
		assertEquals("x y", compact.headerCallId().value());
		assertEquals("90", compact.header(SipHeaders.SESSION_EXPIRES).value());
		assertEquals("ab", new String(compact.body()));

		// The INVITE variants each damage one item: the Via branch is removed, the CSeq number
		// becomes non-numeric, the To value loses its bracketed URI, or Content-Length claims 99
		// bytes.
		String[] bad = { "", "HELLO sip:h SIP/2.0\r\n\r\n", "INVITE sip:h SIP/1.0\r\n\r\n",
				"SIP/2.0 200\r\n\r\n", "SIP/2.0 2x0 OK\r\n\r\n", INVITE.replace(";branch=z9hG4bKabc", ""),
				INVITE.replace("CSeq: 314159", "CSeq: x"), INVITE.replace("<sip:bob@127.0.0.2>", "bob"),
				INVITE.replace("Content-Length: " + BODY.length(), "Content-Length: 99") };

		// fail() throws an AssertionError, which the catch for SyntaxParseException does not
		// swallow, so accepting any string fails the test.
		for (String text : bad) {
			try {
				SipMessage.create(text.getBytes());
				fail("accepted: " + text);
			} catch (SyntaxParseException expected) {
			}
		}
	}

	@Test
	public void responsesAckAndCancelCopyTheirHeaders() throws Exception {
		SipRequest invite = (SipRequest) SipMessage.create(INVITE.getBytes());
		SipResponse busy = invite.response(486);
		busy.headerTo().setTag("99");
		// Setting a tag on the response's To header leaves the request's To header untagged.
		assertNull(invite.headerTo().tag());
		String printed = new String(busy.message());
		// The expected 486 response keeps Via, From, To, Call-ID and CSeq, adds the To tag 99 and
		// ends with Content-Length 0. It drops Max-Forwards, Contact, Session-Expires and
		// Content-Type.
		assertEquals("SIP/2.0 486 Busy Here\r\n" + HEADERS.substring(0, HEADERS.indexOf("Contact"))
				.replace("Max-Forwards: 70\r\n", "").replace("<sip:bob@127.0.0.2>", "<sip:bob@127.0.0.2>;tag=99")
				+ "Content-Length: 0\r\n\r\n", printed);

		SipResponse parsed = (SipResponse) SipMessage.create(printed.getBytes());
		assertEquals(486, parsed.statusCode());
		assertEquals(SipMethods.INVITE, parsed.method());
		assertEquals(invite.transactionId(), parsed.transactionId());

		// The ACK of a final response belongs to the INVITE transaction; the CANCEL has its own.
		SipAckRequest ack = new SipAckRequest(parsed, invite);
		assertEquals(SipMethods.ACK, ack.method());
		assertEquals("99", ack.headerTo().tag());
		assertEquals(314159, ack.sequenceNumber());
		assertEquals(invite.transactionId(), ack.transactionId());
		SipCancelRequest cancel = new SipCancelRequest((SipInviteRequest) invite);
		assertEquals(invite.headerVia().branch(), cancel.headerVia().branch());
		// The CANCEL reuses the INVITE's branch but appends ":CANCEL", so its transaction id
		// differs from the INVITE's.
		assertEquals("z9hG4bKabc:CANCEL", cancel.transactionId());
		// The INVITE carried Max-Forwards 70, and the CANCEL carries one less.
		assertEquals(69, cancel.maxForwards());

		// A request built from URIs alone starts at CSeq 1 and gets a From tag and a Call-ID.
		SipRequest built = new SipInviteRequest(new SipUri("bob", "127.0.0.2", "5060"),
				new SipHeaderFrom(new SipUri("alice", "127.0.0.1")));
		assertEquals(1, built.sequenceNumber());
		assertTrue(built.headerFrom().tag() != null && built.hasHeader(SipHeaders.CALL_ID));
		assertEquals("<sip:bob@127.0.0.2:5060>", built.headerTo().value());
	}

	@Test
	public void sipUriParsesPrintsComparesAndPicksTransport() throws Exception {
		SipUri uri = new SipUri("sip:u1:pw@h:5070;transport=tcp;lr?subject=x");
		assertEquals("sip:u1:pw@h:5070;transport=tcp;lr?subject=x", uri.toString());
		assertEquals("u1", uri.userName());
		assertEquals("pw", uri.userPassword());
		assertEquals("5070", uri.port());
		assertEquals(NetProtocols.TCP, uri.transport());

		// Host case is ignored, as is a parameter (foo) present on only one side, and equal URIs
		// give equal hash codes.
		assertEquals(new SipUri("sip:u1@H"), new SipUri("sip:u1@h;foo=1"));
		assertEquals(new SipUri("sip:u1@H").hashCode(), new SipUri("sip:u1@h;foo=1").hashCode());
		// User names compare case-sensitively. A transport parameter on either side alone makes
		// the URIs unequal, and so do differing header values.
		assertFalse(new SipUri("sip:U1@h").equals(new SipUri("sip:u1@h")));
		assertFalse(new SipUri("sip:u1@h;transport=udp").equals(new SipUri("sip:u1@h")));
		assertFalse(new SipUri("sip:u1@h").equals(new SipUri("sip:u1@h;transport=udp")));
		assertFalse(new SipUri("sip:u1@h?subject=x").equals(new SipUri("sip:u1@h?subject=y")));

		// Default transport: sip gives UDP, and sips with a host name gives TLS on port 5061. For
		// sips with a numeric address or an maddr parameter, the test expects TCP. For an unknown
		// transport such as sctp, transport() is null while the port still defaults to 5060.
		assertEquals(NetProtocols.UDP, new SipUri("sip:h.example").transport());
		assertEquals(NetProtocols.TLS, new SipUri("sips:h.example").transport());
		assertEquals("5061", new SipUri("sips:h.example").port());
		assertEquals(NetProtocols.TCP, new SipUri("sips:10.0.0.1").transport());
		assertEquals(NetProtocols.TCP, new SipUri("sips:h.example;maddr=10.0.0.1").transport());
		assertNull(new SipUri("sip:h.example;transport=sctp").transport());
		assertEquals("5060", new SipUri("sip:h.example;transport=sctp").port());
		assertEquals("sip:h.example", new SipUri("sip:h.example").aorString());

		// Bracketed IPv6 hosts keep their colons; setHostPort splits off the port.
		SipUri v6 = new SipUri("sip:u1@[::1]:5070");
		assertEquals("[::1]", v6.host());
		assertEquals("5070", v6.port());
		v6.setHostPort("[::2]:5080");
		assertEquals("[::2]", v6.host());
		assertEquals("5080", v6.port());

		// The rejected forms are a bare host with no scheme, a scheme with nothing after it, and
		// an empty scheme.
		for (String text : new String[] { "h", "sip:", ":h" }) {
			try {
				new SipUri(text);
				fail("accepted: " + text);
			} catch (SyntaxParseException expected) {
			}
		}
	}
}
