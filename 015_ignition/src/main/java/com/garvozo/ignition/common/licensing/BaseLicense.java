package com.garvozo.ignition.common.licensing;

import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.common.licensing.hash.SystemHash;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Objects;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A license read from a license file: its key, the system it is bound to, and the {@link LicenseDetails} of the
 * platform and of each module.
 */
public class BaseLicense implements License, Serializable {

    private static final long serialVersionUID = 1L;

    private final int licenseVersion;
    private final CDKey cdKey;
    private final SystemHash systemHash;
    private final String systemId;
    private final LicenseDetails platformLicense;
    private final List<LicenseDetails> moduleLicenses;

    /**
     * @param licenseVersion version of the license format (see {@link License#getVersion()})
     * @param cdKey the key the license was sold under
     * @param systemHash the system a version 1 license is bound to, or null
     * @param systemId the system a later license is bound to, or null
     * @param platformLicense what the license grants the platform, or null for a secondary license
     * @param moduleLicenses what it grants each module
     */
    public BaseLicense(
        int licenseVersion,
        CDKey cdKey,
        SystemHash systemHash,
        String systemId,
        LicenseDetails platformLicense,
        List<? extends LicenseDetails> moduleLicenses
    ) {
        this.licenseVersion = licenseVersion;
        // The key is the only required part. writeXml, equals and toString use it without a null
        // check.
        this.cdKey = Objects.requireNonNull(cdKey, "cdKey");
        this.systemHash = systemHash;
        this.systemId = systemId;
        // Null marks a secondary license. writeXml and LicenseGsonAdapter then leave out all
        // platform members.
        this.platformLicense = platformLicense;
        // List.copyOf makes an immutable copy, so later changes to the caller's list do not show.
        // A null list or null element throws NullPointerException, so pass an empty list when
        // there are no modules.
        this.moduleLicenses = List.copyOf(moduleLicenses);
    }

    @Override
    public CDKey getCDKey() {
        return cdKey;
    }

    @Override
    public String getSystemId() {
        return systemId;
    }

    @Override
    public int getVersion() {
        return licenseVersion;
    }

    @Override
    public SystemHash getSystemHash() {
        return systemHash;
    }

    @Override
    public LicenseDetails getPlatformLicense() {
        return platformLicense;
    }

    @Override
    public List<LicenseDetails> getModuleLicenses() {
        return moduleLicenses;
    }

    /**
     * Writes the license as the {@code license.xml} document that {@link IgnitionLicense#fromXml} reads, in UTF-8.
     */
    public void writeXml(OutputStream out) throws IOException {
        try {
            // The document is built in memory first, so nothing is written if building fails.
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = document.createElement("license");
            // The format version goes on the root element, apart from each details element's own
            // version.
            root.setAttribute("version", Integer.toString(licenseVersion));
            document.appendChild(root);

            // The key is written in its dashed form, such as "ABC-123".
            appendText(document, root, "cdkey", cdKey.toString());
            // The system id and hash are each written only when set, so a license may carry one,
            // both or neither.
            if (systemId != null) {
                appendText(document, root, "systemid", systemId);
            }
            if (systemHash != null) {
                appendText(document, root, "systemhash", systemHash.toString());
            }
            if (platformLicense != null) {
                // Left out for a secondary license.
                root.appendChild(detailsElement(document, "platform", platformLicense));
            }
            for (LicenseDetails module : moduleLicenses) {
                Element element = detailsElement(document, "module", module);
                // The module id is written as a "name" attribute beside the details version.
                element.setAttribute("name", module.getModuleId());
                root.appendChild(element);
            }

            TransformerFactory factory = TransformerFactory.newInstance();
            // An empty string allows no protocol, so the transformer loads no external DTD or
            // stylesheet.
            factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
            Transformer transformer = factory.newTransformer();
            // Sets both the encoding declared in the XML header and the encoding of the bytes
            // written.
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            // Indentation only changes whitespace between elements.
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.transform(new DOMSource(document), new StreamResult(out));
        } catch (ParserConfigurationException | TransformerException e) {
            // Both XML exceptions become IOException, so callers deal with one checked type.
            throw new IOException("Unable to write the license as XML.", e);
        }
    }

    private static void appendText(Document document, Element parent, String tag, String text) {
        Element element = document.createElement(tag);
        element.setTextContent(text);
        parent.appendChild(element);
    }

    private static Element detailsElement(Document document, String tag, LicenseDetails details) {
        Element element = document.createElement(tag);
        // Restrictions appear in the order getLicenseDetails returns them.
        element.setAttribute("version", Integer.toString(details.getVersion()));
        for (LicenseRestriction restriction : details.getLicenseDetails()) {
            Element r = document.createElement("restriction");
            r.setAttribute("name", restriction.getRestrictionName());
            // A restriction without a value gets no "value" attribute at all, rather than an empty
            // one.
            if (restriction.getRestrictionValue() != null) {
                r.setAttribute("value", restriction.getRestrictionValue());
            }
            element.appendChild(r);
        }
        return element;
    }

    @Override
    public boolean equals(Object o) {
        // Module lists are compared in order, so the same modules in another order make a
        // different license. hashCode uses the same fields to stay consistent.
        return this == o || (o instanceof BaseLicense that
            && licenseVersion == that.licenseVersion
            && cdKey.equals(that.cdKey)
            && Objects.equals(systemHash, that.systemHash)
            && Objects.equals(systemId, that.systemId)
            && Objects.equals(platformLicense, that.platformLicense)
            && moduleLicenses.equals(that.moduleLicenses));
    }

    @Override
    public int hashCode() {
        return Objects.hash(licenseVersion, cdKey, systemHash, systemId, platformLicense, moduleLicenses);
    }

    @Override
    public String toString() {
        // The system hash and id are left out of this text.
        return "License[key=" + cdKey + ", version=" + licenseVersion + ", platform=" + platformLicense
            + ", modules=" + moduleLicenses + "]";
    }

    /**
     * Writes a license as the activation routes return it:
     * <pre>
     * {"licenseVersion": 2, "cdkey": "ABC-123", "systemHash": ..., "systemId": ..., "platformVersion": 8,
     *  "restrictions": [{"name": ..., "value": ...}, ...],
     *  "modules": [{"name": moduleId, "version": 8, "restrictions": [{"name": ..., "value": ...}, ...]}, ...]}
     * </pre>
     * The platform members are left out of a license that does not grant the platform.
     */
    public static class LicenseGsonAdapter implements JsonSerializer<BaseLicense> {

        @Override
        public JsonElement serialize(BaseLicense src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject object = new JsonObject();
            object.addProperty("licenseVersion", src.getVersion());
            // The dashed form of the key, for example "ABC-123".
            object.addProperty("cdkey", src.getCDKey().toString());
            // The system hash and id are omitted when null, not written as JSON null.
            if (src.getSystemHash() != null) {
                object.addProperty("systemHash", src.getSystemHash().toString());
            }
            if (src.getSystemId() != null) {
                object.addProperty("systemId", src.getSystemId());
            }
            LicenseDetails platform = src.getPlatformLicense();
            // "platformVersion" and "restrictions" appear together, or not at all for a secondary
            // license.
            if (platform != null) {
                object.addProperty("platformVersion", platform.getVersion());
                object.add("restrictions", restrictions(platform));
            }
            JsonArray modules = new JsonArray();
            for (LicenseDetails module : src.getModuleLicenses()) {
                JsonObject m = new JsonObject();
                m.addProperty("name", module.getModuleId());
                m.addProperty("version", module.getVersion());
                m.add("restrictions", restrictions(module));
                modules.add(m);
            }
            // Always present, and an empty array when the license grants no modules.
            object.add("modules", modules);
            return object;
        }

        private static JsonArray restrictions(LicenseDetails details) {
            JsonArray array = new JsonArray();
            for (LicenseRestriction restriction : details.getLicenseDetails()) {
                JsonObject r = new JsonObject();
                r.addProperty("name", restriction.getRestrictionName());
                // Unlike writeXml, the value member is added even when the restriction has no
                // value.
                r.addProperty("value", restriction.getRestrictionValue());
                array.add(r);
            }
            return array;
        }
    }
}
