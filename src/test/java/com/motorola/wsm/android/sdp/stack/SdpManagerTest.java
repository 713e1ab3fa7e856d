/*
 * Tests SDP offer and answer through SdpManager and SdpMessage: an offer printed as text, parsed
 * by the called side and answered, the answer parsed back; and the parse error paths.
 */
package com.motorola.wsm.android.sdp.stack;

import static org.junit.Assert.*;

import com.motorola.wsm.android.transport.StunSocket;

import java.util.Arrays;

import org.junit.Test;

public class SdpManagerTest {

	@Test
	public void offerAnswer() throws Exception {
		StunSocket socket = new StunSocket("127.0.0.1", 0);
		try {
			SdpManager caller = new SdpManager();
			caller.addCodec(SdpCodecs.G729);
			caller.addConnection(socket);
			String offerText = caller.newOffer().toString();
			assertTrue(offerText, offerText.startsWith("v=0\r\no=- "));
			assertTrue(offerText, offerText.endsWith(" IN IP4 127.0.0.1\r\ns=SIP UA Call\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\nm=audio "
					+ socket.getExtPort() + " RTP/AVP 18\r\na=ptime:100\r\na=fmtp:18 annexb=no\r\n"));

			// The called side answers on its own address with the offer's ptime, not its default 20.
			SdpManager called = new SdpManager();
			called.addCodec(SdpCodecs.G729);
			SdpMessage answer = called.newAnswer(SdpMessage.createFromValue(offerText), "127.0.0.2", "5000");

			SdpMessage parsed = SdpMessage.createFromValue(answer.toString());
			assertEquals("127.0.0.2", parsed.connectionData().connectionAddress());
			assertEquals("5000", parsed.mediaDescription().mediaPort());
			assertEquals(Arrays.asList(SdpCodecs.G729), parsed.codecs());
			assertEquals("100", parsed.mediaAttribute(SdpAttributes.PTIME).value());
			assertEquals("18 annexb=no", parsed.mediaAttribute(SdpAttributes.FMTP).value());
			assertSame(socket.getUdpSocket(), caller.connection("127.0.0.1", "" + socket.getExtPort()));
		} finally {
			socket.getUdpSocket().close();
		}
	}

	@Test
	public void parseErrors() throws Exception {
		String origin = "v=0\r\no=- 7 1 IN IP4 127.0.0.1\r\n";
		assertThrows(Exception.class, () -> SdpMessage.createFromValue(origin + "bad line\r\n"));
		assertThrows(Exception.class, () -> SdpMessage.createFromValue(origin));
		assertThrows(Exception.class, () -> SdpMessage.createFromValue("o=- x 1 IN IP4 127.0.0.1\r\nm=audio 4000 RTP/AVP 18\r\n"));
		assertThrows(Exception.class, () -> SdpMessage.createFromValue(origin + "m=audio 4000 RTP/AVP\r\n"));

		// Unknown payloads and attributes are dropped; without "c=" the origin's address is used.
		SdpMessage message = SdpMessage.createFromValue(origin + "m=audio 4000 RTP/AVP 0 18\na=ssrc:1\n");
		assertEquals(Arrays.asList(SdpCodecs.G729), message.codecs());
		assertFalse(message.hasMediaAttribute(SdpAttributes.PTIME));
		assertTrue(message.toString().endsWith("c=IN IP4 127.0.0.1\r\nt=0 0\r\nm=audio 4000 RTP/AVP 18\r\n"));
		// An attribute stored from text under a key the enum lacks is passed over by lookups.
		SdpAttributeManager stored = new SdpAttributeManager();
		stored.addAttribute(new SdpAttribute("a=rtcp-mux"));
		stored.addAttribute(new SdpAttribute(SdpAttributes.PTIME, "20"));
		assertEquals("20", stored.attribute(SdpAttributes.PTIME).value());

		// An offer with no supported codec gets no answer.
		SdpManager manager = new SdpManager();
		manager.addCodec(SdpCodecs.G729);
		assertNull(manager.newAnswer(SdpMessage.createFromValue(origin + "m=audio 4000 RTP/AVP 0\r\n")));
	}

}
