/*
 * The configuration file: TEChannel's attribute rules, TEConfigurationManager.validateParam per
 * ValidationType, the shipped default copied when the file is missing, and a bad value replaced
 * by its default both in the profile and in the file.
 */
package com.zalvidor.channels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalvidor.channels.TEConfiguration.ApplicationConfigs;
import com.zalvidor.channels.TEConfiguration.ValidationType;
import com.zalvidor.service.WPhone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Element;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest {

	/**
	 * getInstance returns one shared manager, so its state, profileList and TEChannel's static
	 * fields carry from test to test; setUp resets only the file.
	 */
	private final TEConfigurationManager manager = TEConfigurationManager.getInstance();
	private final File file = new File(TEConfigurationManager.getConfigFilePath());

	@Before
	public void setUp() {
		// Set before each test body so the code under test has the Robolectric application as
		// WPhone.context.
		WPhone.context = RuntimeEnvironment.getApplication();
		// Each test starts with no configuration file; delete simply returns false when there is
		// none.
		file.delete();
	}

	/**
	 * Wraps the attributes in a Channel tag and parses it: channel("id='1'") parses "<Channel
	 * id='1'/>" and returns its root element, the form TEChannel's constructor takes.
	 */
	private static Element channel(String attributes) throws Exception {
		String xml = "<Channel " + attributes + "/>";
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
	}

	@Test
	public void channelAttributeRules() throws Exception {
		try {
			// Every attribute but cdr is present, and the constructor must throw
			// TEConfigurationException.
			new TEChannel(channel("id='1' name='A' type='Home' replyable='true' priority='1' preemptor='false'"), null);
			fail("missing cdr attribute accepted");
		} catch (TEConfigurationException expected) {
		}

		// invalidValues is static, so it is cleared here; the later check then reflects only the
		// channel built with priority 40.
		TEChannel.invalidValues = false;
		Element node = channel("id='2' name='B' type='Home' replyable='true' priority='40' preemptor='false' cdr='true'");
		TEChannel home = new TEChannel(node, null);
		// Priority 40 comes back as 32, both from getPriority and in the node's own attribute, so
		// the element itself is corrected.
		assertEquals(32, home.getPriority());
		assertEquals("32", node.getAttribute("priority"));
		assertEquals(Channel.ChannelType.home, home.getChannelType());
		assertTrue(TEChannel.invalidValues);

		// Lower-case "home" does not give a Home channel: the type becomes alternative and the
		// attribute is rewritten to "Alternative", while the valid priority 5 is kept.
		node = channel("id='3' name='C' type='home' replyable='false' priority='5' preemptor='false' cdr='false'");
		TEChannel other = new TEChannel(node, null);
		assertEquals(Channel.ChannelType.alternative, other.getChannelType());
		assertEquals("Alternative", node.getAttribute("type"));
		assertEquals(5, other.getPriority());
		assertFalse(other.isReplyable());
	}

	@Test
	public void validateParamPerType() {
		// With a null ValidationType any value passes.
		assertTrue(manager.validateParam("x", null, "anything", null));
		// StringEnum checks the value against the bundle passed in: "Debug" is among logLevel's
		// values, "Verbose" is not.
		assertTrue(manager.validateParam("logLevel", ValidationType.StringEnum, "Debug", ApplicationConfigs.logLevel.bundle));
		assertFalse(manager.validateParam("logLevel", ValidationType.StringEnum, "Verbose", ApplicationConfigs.logLevel.bundle));
		assertTrue(manager.validateParam("profileId", ValidationType.Int, "7", null));
		assertFalse(manager.validateParam("profileId", ValidationType.Int, "7a", null));
		// With gcJitterSize's bundle as bounds, 4 is in range and 5 is not.
		assertTrue(manager.validateParam("gcJitterSize", ValidationType.IntRange, "4", ApplicationConfigs.gcJitterSize.bundle));
		assertFalse(manager.validateParam("gcJitterSize", ValidationType.IntRange, "5", ApplicationConfigs.gcJitterSize.bundle));
		Object floor = ApplicationConfigs.gcFloorHoldTimer.bundle;
		// 0 passes as the disable value and 90000 as in range, while 5000 falls outside
		// gcFloorHoldTimer's range.
		assertTrue(manager.validateParam("gcFloorHoldTimer", ValidationType.IntRangeWithDisable, "0", floor));
		assertTrue(manager.validateParam("gcFloorHoldTimer", ValidationType.IntRangeWithDisable, "90000", floor));
		assertFalse(manager.validateParam("gcFloorHoldTimer", ValidationType.IntRangeWithDisable, "5000", floor));
		// Letters and digits pass; the hyphen in "R-2" fails.
		assertTrue(manager.validateParam("headsetKey", ValidationType.StringAlphaNumeric, "R2", null));
		assertFalse(manager.validateParam("headsetKey", ValidationType.StringAlphaNumeric, "R-2", null));
		// A dot is allowed in a file name, a slash is not.
		assertTrue(manager.validateParam("logDir", ValidationType.StringFileName, "ptt.logs", null));
		assertFalse(manager.validateParam("logDir", ValidationType.StringFileName, "a/b", null));
		// Case does not matter for booleans ("FALSE" passes), but "yes" is not a boolean.
		assertTrue(manager.validateParam("enable", ValidationType.StringBoolean, "FALSE", null));
		assertFalse(manager.validateParam("enable", ValidationType.StringBoolean, "yes", null));
		// Each dotted part must fit one byte, so 256 fails.
		assertTrue(manager.validateParam("ipBroadcastGroup", ValidationType.IPAddress, "239.192.2.2", null));
		assertFalse(manager.validateParam("ipBroadcastGroup", ValidationType.IPAddress, "239.192.2.256", null));
		// An empty key list passes; otherwise each comma-separated item is key-mode, "Triple" is
		// not an accepted mode, and a trailing comma leaves an empty item that fails.
		assertTrue(manager.validateParam("muteKey", ValidationType.KeyType, "", null));
		assertTrue(manager.validateParam("gcKey", ValidationType.KeyType, "L2-Single,R2-Double", null));
		assertFalse(manager.validateParam("gcKey", ValidationType.KeyType, "L2-Triple", null));
		assertFalse(manager.validateParam("gcKey", ValidationType.KeyType, "L2-Single,", null));
	}

	@Test
	public void missingFileGetsShippedDefault() {
		// With no file, loading copies the shipped default to the path and applies it, so the
		// profile holds its values.
		assertTrue(manager.loadConfiguration());
		assertTrue(file.exists());
		assertTrue(WPhone.getProfile().getBoolean(ApplicationConfigs.enable));
		assertEquals("Debug", WPhone.getProfile().getStr(ApplicationConfigs.logLevel));
		assertEquals(3, WPhone.getProfile().getInt(ApplicationConfigs.gcJitterSize));
		assertEquals("L2-Single,R2-Single", WPhone.getProfile().getParam(TEConfiguration.ProfileConfigs.gcKey));
		// The shipped profile 1 carries four channels.
		assertEquals(4, manager.getChannels(1).size());
		assertTrue(TEConfigurationManager.profileList.indexOfKey(1) >= 0);
	}

	@Test
	public void badValueTakesDefaultAndIsWrittenBack() throws Exception {
		file.getParentFile().mkdirs();
		// gcJitterSize 9 is outside the range checked above, and the only profile is 5, with one
		// Home channel.
		Files.write(file.toPath(), ("<PTTConfig><Application enable='true' gcJitterSize='9'/>"
				+ "<Profile profileId='5' oneKeyTimerDelay='800'>"
				+ "<Channel id='1' name='H' type='Home' replyable='true' priority='1' preemptor='false' cdr='true'/>"
				+ "</Profile></PTTConfig>").getBytes(StandardCharsets.UTF_8));

		assertTrue(manager.loadConfiguration());
		// The bad 9 is replaced by 3, the same value the shipped default gives.
		assertEquals(3, WPhone.getProfile().getInt(ApplicationConfigs.gcJitterSize));
		// errorString names each rejected entry as name:value.
		assertTrue(TEChannel.errorString.toString().contains("gcJitterSize:9"));
		String written = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		// The correction is also saved: the file on disk now holds 3.
		assertTrue(written, written.contains("gcJitterSize=\"3\""));
		// defaultProfileID 1 is missing, so the first profile is applied
		assertEquals(800, WPhone.getProfile().getInt(TEConfiguration.ProfileConfigs.oneKeyTimerDelay));
		assertEquals(1, manager.getChannels(5).size());
		// Only profile 5 was loaded, so profileList has no key 1.
		assertTrue(TEConfigurationManager.profileList.indexOfKey(1) < 0);
	}
}
