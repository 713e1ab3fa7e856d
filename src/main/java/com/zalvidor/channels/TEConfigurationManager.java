/*
 * Loads the configuration file <external storage>/ptt/PTTConfig.xml, copying the shipped default
 * (res/raw/ptt_config.xml) there when it is missing. The Application element's attributes are the
 * ApplicationConfigs, each Profile element's attributes the ProfileConfigs, and each of its
 * Channel elements becomes a TEChannel. Every value passes validateParam: a missing one takes the
 * enum's default, a bad one takes the default too and is replaced in the file, which is then
 * written back (as it is when a TEChannel rewrote one of its node's values). The application
 * settings go into WPhone's PhoneProfile at once; a profile's settings go there when it is applied.
 */
package com.zalvidor.channels;

import android.os.Environment;
import android.util.SparseArray;

import com.motorola.wsm.android.phone.PhoneProfile;
import com.motorola.wsm.android.tools.Log;
import com.zalvidor.channels.TEConfiguration.ApplicationConfigs;
import com.zalvidor.channels.TEConfiguration.ProfileConfigs;
import com.zalvidor.channels.TEConfiguration.ValidationType;
import com.zalvidor.pttexpress.R;
import com.zalvidor.service.WPhone;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import zalvidor.generic.Helper;

public class TEConfigurationManager {
	private static TEConfigurationManager instance = null;
	/**
	 * The Profile elements of the last loaded file by profileId. A load builds a new array and
	 * then replaces this one.
	 */
	public static volatile SparseArray<Element> profileList = new SparseArray<Element>();
	/**
	 * The channels of each profile in profileList, in file order.
	 */
	private SparseArray<ArrayList<TEChannel>> channelLists = new SparseArray<ArrayList<TEChannel>>();
	/**
	 * Set during a load when a bad value was replaced in the document.
	 */
	private boolean documentChanged = false;

	private TEConfigurationManager() {
	}

	public static synchronized TEConfigurationManager getInstance() {
		if (instance == null)
			instance = new TEConfigurationManager();
		return instance;
	}

	public static String getConfigFilePath() {
		return Environment.getExternalStorageDirectory().getPath() + File.separator + "ptt" + File.separator + "PTTConfig.xml";
	}

	/**
	 * Reads the file into the profile and the channel lists, then applies defaultProfileID (or the
	 * first profile in the file when there is no such profile). TEChannel.invalidValues and
	 * errorString are cleared first, so afterwards they tell about this load. Returns false, and
	 * changes nothing, when the file can neither be read nor created.
	 */
	public synchronized boolean loadConfiguration() {
		File file = new File(getConfigFilePath());
		if (!file.exists() && !copyDefaultConfiguration(file))
			return false;
		Document document;
		try {
			document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
		} catch (Exception e) {
			Log.te.err2(Log.Module.CHL.name(), "XML-ERROR: cannot load " + file + " : " + e);
			return false;
		}
		documentChanged = false;
		TEChannel.invalidValues = false;
		TEChannel.errorString.setLength(0);
		Element root = document.getDocumentElement();

		PhoneProfile profile = WPhone.getProfile();
		ArrayList<Element> applications = childElements(root, "Application");
		Element application = applications.isEmpty() ? null : applications.get(0);
		for (ApplicationConfigs key : ApplicationConfigs.values())
			profile.setParam(key, readAttribute(application, key.name(), key.validationType, key.defaultValue, key.bundle));

		SparseArray<Element> profiles = new SparseArray<Element>();
		SparseArray<ArrayList<TEChannel>> channels = new SparseArray<ArrayList<TEChannel>>();
		int firstProfileId = -1;
		for (Element element : childElements(root, "Profile")) {
			int profileId = 0;
			for (ProfileConfigs key : ProfileConfigs.values()) {
				String value = readAttribute(element, key.name(), key.validationType, key.defaultValue, key.objects);
				if (key == ProfileConfigs.profileId)
					profileId = Integer.parseInt(value);
			}
			ArrayList<TEChannel> list = new ArrayList<TEChannel>();
			for (Element channel : childElements(element, "Channel")) {
				try {
					list.add(new TEChannel(channel, TEChannelManager.getInstance()));
				} catch (TEConfigurationException e) {
					Log.te.err2(Log.Module.CHL.name(), "XML-ERROR: channel skipped in profile " + profileId + " : " + e.getMessage());
					TEChannel.errorString.append(" ").append(e.getMessage());
				} catch (NumberFormatException e) {
					Log.te.err2(Log.Module.CHL.name(), "XML-ERROR: channel skipped in profile " + profileId + " : " + e.getMessage());
					TEChannel.errorString.append(" Error in Channel Configuration!! ").append(e.getMessage());
				}
			}
			if (firstProfileId < 0)
				firstProfileId = profileId;
			profiles.put(profileId, element);
			channels.put(profileId, list);
		}
		profileList = profiles;
		channelLists = channels;

		if (documentChanged || TEChannel.invalidValues)
			writeConfiguration(document, file);

		int profileId = profile.getInt(ApplicationConfigs.defaultProfileID);
		if (profiles.indexOfKey(profileId) < 0)
			profileId = firstProfileId;
		applyProfile(profileId);
		TEChannelManager.setCurrentProfileID(profileId);
		Log.te.inf2(Log.Module.CHL.name(), "Configuration loaded from " + file + ": " + profiles.size() + " profile(s), profile " + profileId + " applied");
		return true;
	}

	/**
	 * Puts the profile's ProfileConfigs (already checked by the load) into WPhone's PhoneProfile.
	 * Returns false for an id that is not in profileList.
	 */
	public synchronized boolean applyProfile(int profileId) {
		Element element = profileList.get(profileId);
		if (element == null)
			return false;
		PhoneProfile profile = WPhone.getProfile();
		for (ProfileConfigs key : ProfileConfigs.values())
			profile.setParam(key, element.hasAttribute(key.name()) ? element.getAttribute(key.name()) : key.defaultValue);
		return true;
	}

	/**
	 * The channels of the profile, or null when there is no such profile.
	 */
	public synchronized ArrayList<TEChannel> getChannels(int profileId) {
		return channelLists.get(profileId);
	}

	/**
	 * A null type accepts anything. bundle is the enum's varargs array: the allowed strings for
	 * StringEnum, the bounds for IntRange, and the bounds and the disable value for
	 * IntRangeWithDisable. KeyType takes an empty value or a comma-separated list such as
	 * "L2-Single,R2-Double".
	 */
	public boolean validateParam(String name, ValidationType type, String value, Object bundle) {
		if (type == null)
			return true;
		if (value == null)
			return false;
		Object[] args = (bundle instanceof Object[]) ? (Object[]) bundle : new Object[0];
		boolean valid = false;
		try {
			switch (type) {
			case StringEnum:
				for (Object allowed : args)
					if (value.equals(allowed))
						valid = true;
				break;
			case Int:
				Integer.parseInt(value);
				valid = true;
				break;
			case IntRange:
				valid = inRange(Integer.parseInt(value), args);
				break;
			case IntRangeWithDisable: {
				int number = Integer.parseInt(value);
				valid = inRange(number, args) || number == ((Number) args[2]).intValue();
				break;
			}
			case String:
				valid = true;
				break;
			case StringAlphaNumeric:
				valid = value.matches("[A-Za-z0-9]+");
				break;
			case StringFileName:
				valid = value.length() > 0 && !value.matches(".*[\\\\/:*?\"<>|\\p{Cntrl}].*");
				break;
			case StringBoolean:
				valid = value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false");
				break;
			case IPAddress:
				valid = Helper.validateIpAddress(value);
				break;
			case KeyType:
				valid = value.length() == 0 || value.matches("[A-Za-z0-9]+-(Single|Double)(,[A-Za-z0-9]+-(Single|Double))*");
				break;
			}
		} catch (NumberFormatException e) {
			valid = false;
		}
		if (!valid)
			Log.te.dbg2(Log.Module.CHL.name(), "XML-ERROR: invalid value for " + name + ": " + value);
		return valid;
	}

	private static boolean inRange(int number, Object[] bounds) {
		return number >= ((Number) bounds[0]).intValue() && number <= ((Number) bounds[1]).intValue();
	}

	/**
	 * The attribute's value when it is present and valid. Otherwise the default, which also
	 * replaces a bad value in the element.
	 */
	private String readAttribute(Element element, String name, ValidationType type, String defaultValue, Object bundle) {
		if (element == null || !element.hasAttribute(name))
			return defaultValue;
		String value = element.getAttribute(name);
		if (validateParam(name, type, value, bundle))
			return value;
		Log.te.dbg2(Log.Module.CHL.name(), "XML-ERROR: Error in Configuration!! " + name + ":" + value + ", using " + defaultValue);
		TEChannel.errorString.append(" Error in Configuration!! ").append(name).append(":").append(value);
		element.setAttribute(name, defaultValue);
		documentChanged = true;
		return defaultValue;
	}

	private static ArrayList<Element> childElements(Node parent, String tag) {
		ArrayList<Element> elements = new ArrayList<Element>();
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
			if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals(tag))
				elements.add((Element) node);
		return elements;
	}

	private boolean copyDefaultConfiguration(File file) {
		File dir = file.getParentFile();
		if (!dir.exists() && !dir.mkdirs()) {
			Log.te.err2(Log.Module.CHL.name(), "Cannot create " + dir);
			return false;
		}
		try (InputStream in = WPhone.context.getResources().openRawResource(R.raw.ptt_config);
				OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) > 0)
				out.write(buffer, 0, n);
		} catch (Exception e) {
			Log.te.pe(e);
			file.delete();
			return false;
		}
		Log.te.inf2(Log.Module.CHL.name(), "Default configuration copied to " + file);
		return true;
	}

	private void writeConfiguration(Document document, File file) {
		try {
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(file));
			Log.te.inf2(Log.Module.CHL.name(), "Corrected configuration written to " + file);
		} catch (Exception e) {
			Log.te.pe(e);
		}
	}
}
