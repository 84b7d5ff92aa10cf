/*
 * Wicket panel that shows a certificate's trust status and details: an icon, a trust message,
 * validity dates, subject, issuer and thumbprint. One constructor unpacks a `ModuleCertCategory`
 * into the explicit arguments of the other, which does all the work. Only the first certificate in
 * the chain is read. With a null or empty chain, the date, issuer and thumbprint labels are given
 * null.
 */
package com.garvozo.ignition.gateway.web.pages.config;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.util.SecurityUtils;
import com.garvozo.ignition.gateway.util.GatewayUtils;
import com.garvozo.ignition.gateway.web.components.ModuleCertCategory;

import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.image.Image;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.request.resource.PackageResourceReference;

public class ViewCertificatePanel extends Panel {
    /**
     * Format for the certificate date.
     */
    private static final DateFormat DATE_FORMAT = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
    /**
     * Icon references created per instance in the constructor, one for trusted and one for warning
     * states.
     */
    PackageResourceReference okResource, warnResource;

    public ViewCertificatePanel(String id, ModuleCertCategory category) {
        // Delegates with the category's chain, common name, trust level and date validity flag.
        this(id, category.certChain, category.commonName, category.trustLevel, category.hasInvalidDate());
    }

    public ViewCertificatePanel(String id, @Nullable List<X509Certificate> certChain, String commonName, int trustLevel, boolean hasInvalidDate) {
        super(id);

        String notBeforeStr = null;
        String notAfterStr = null;
        String thumbprint = null;
        String issuer = null;
        // Both paths are resolved relative to `ModulePage`'s package.
        okResource = new PackageResourceReference(ModulePage.class, "../res/ok_32.png");
        warnResource = new PackageResourceReference(ModulePage.class, "../res/sign_warning_32.png");

        Image trustImg;
        String imageId = "trustImg";
        int trustTextIndex;
        // Trust levels 2 and 3 are shown as trusted, anything else as a warning
        switch (trustLevel) {
            case 2:
            case 3:
                trustImg = new Image(imageId, okResource);
                // The index selects the resource key suffix, so levels 2 and 3 use "TrustLevel.2"
                // and every other level uses "TrustLevel.1".
                trustTextIndex = 2;
                break;
            default:
                trustImg = new Image(imageId, warnResource);
                trustTextIndex = 1;
        }

        String msg = BundleUtil.i18n(String.format("Config.Modules.CertModalWindow.TrustLevel.%d", trustTextIndex));
        // An invalid date overrides the icon to the warning image even for trusted levels. It also
        // appends the "TrustLevel.0" text, so level 3 with a bad date shows the level 2 text
        // followed by the level 0 text.
        if (hasInvalidDate) {
            trustImg = new Image(imageId, warnResource);
            String append = BundleUtil.i18n("Config.Modules.CertModalWindow.TrustLevel.0");
            msg += " " + append;
        }
        add(trustImg);
        add(new Label("trustText", msg));

        if (certChain != null && !certChain.isEmpty()) {
            // Dates, issuer and thumbprint all come from the certificate at index 0 of the chain.
            X509Certificate cert = certChain.get(0);
            notBeforeStr = DATE_FORMAT.format(cert.getNotBefore());
            notAfterStr = DATE_FORMAT.format(cert.getNotAfter());
            // The issuer common name comes from `GatewayUtils` with the flag set to true.
            issuer = GatewayUtils.getCertCommonName(cert, true);
            try {
                thumbprint = SecurityUtils.getCertificateThumbprint(cert);
            } catch (Exception e) {
                // A thumbprint failure does not abort the panel. The label shows this text with
                // the exception message instead.
                thumbprint = "Certificate thumbprint not available: " + e.getMessage();
            }
        }

        final Label notBeforeLbl = new Label("notBeforeLbl", notBeforeStr);
        add(notBeforeLbl);

        final Label notAfterLbl = new Label("notAfterLbl", notAfterStr);
        add(notAfterLbl);

        // The subject label uses the passed-in common name, not a value read from the certificate.
        final Label subjectLbl = new Label("subjectLbl", commonName);
        add(subjectLbl);

        final Label issuerLbl = new Label("issuerLbl", issuer);
        add(issuerLbl);

        final Label thumbLbl = new Label("thumbLbl", thumbprint);
        add(thumbLbl);
    }
}
