/*
 * Sorts the installed modules into certificate categories for the modules page. A module with a
 * non-empty module-signatures resource is grouped by a fixed name or its vendor at a preset level.
 * Otherwise the first certificate from certificates.p7b gives a thumbprint that keys the module's
 * category. Modules without readable certificate bytes go into one unsigned category. The
 * categories are then sorted in tiers: fixed names first, then valid CA-trusted, then level 2,
 * then those with any chain, with ties broken by name.
 */
package com.garvozo.ignition.gateway.web.components;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.modules.ModuleInfo;
import com.garvozo.ignition.common.util.SecurityUtils;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.model.GatewayModule;
import com.garvozo.ignition.gateway.modules.ModuleManagerImpl;
import com.garvozo.ignition.gateway.util.GatewayUtils;
import com.garvozo.ignition.gateway.web.pages.config.ModulePage;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;
import org.apache.wicket.model.LoadableDetachableModel;

public class ModuleCertModel extends LoadableDetachableModel<List<ModuleCertCategory>> {
   public static final String IA_CN = "Inductive Automation, LLC";
   public static final String IA_DS = "Inductive Automation - Design Services";
   public static final String SEPASOFT_CN = "SepaSoft, Inc.";
   /**
    * These localized texts serve as the category name, and as the map key for the unknown vendor,
    * for blank-vendor and unsigned modules.
    */
   public static final String UNKNOWN_VENDOR_CN = BundleUtil.i18n("Config.Modules.Cert.Unknown.Desc", new Object[0]);
   public static final String UNSIGNED = BundleUtil.i18n("Config.Modules.Cert.Unsigned.Desc", new Object[0]);

   protected List<ModuleCertCategory> load() {
      List<ModuleCertCategory> categories = new ArrayList<>();
      HashMap<String, ModuleCertCategory> categoryMap = new HashMap<>();
      List<GatewayModule> unsignedModules = new ArrayList<>();
      List<GatewayModule> modules = IgnitionGateway.get().getModuleManager().getModules();
      Iterator<GatewayModule> moduleIterator = modules.iterator();

      while(moduleIterator.hasNext()) {
         GatewayModule module = moduleIterator.next();
         ModuleInfo info = module.getInfo();
         boolean usingOldSig = false;

         try {
            // Only the presence of this resource decides the grouping; its bytes are not checked
            // here.
            byte[] sigBytes = module.extractResource("module-signatures");
            // An IOException from the lookup leaves usingOldSig false, so the module falls through
            // to the certificates.p7b path.
            if (sigBytes.length > 0) {
               usingOldSig = true;
               if (ModuleManagerImpl.isIAModule(info)) {
                  // With getOrDefault followed by put, the first module with a key stores the
                  // category and later modules reuse it; the default built on later calls is
                  // thrown away.
                  ModuleCertCategory iaCategory = categoryMap.getOrDefault("Inductive Automation, LLC", new ModuleCertCategory("Inductive Automation, LLC", 3));
                  iaCategory.addModule(module);
                  categoryMap.put("Inductive Automation, LLC", iaCategory);
               } else if (ModuleManagerImpl.isSepasoftModule(info)) {
                  ModuleCertCategory sepasoftCategory = categoryMap.getOrDefault("SepaSoft, Inc.", new ModuleCertCategory("SepaSoft, Inc.", 2));
                  sepasoftCategory.addModule(module);
                  categoryMap.put("SepaSoft, Inc.", sepasoftCategory);
               } else {
                  String vendorName = info.getVendorName();
                  ModuleCertCategory vendor;
                  if (StringUtils.isBlank(vendorName)) {
                     // Every blank vendor name shares the unknown-vendor label as both its key and
                     // its category name.
                     vendor = categoryMap.getOrDefault(UNKNOWN_VENDOR_CN, new ModuleCertCategory(UNKNOWN_VENDOR_CN, 2));
                     vendor.addModule(module);
                     categoryMap.put(UNKNOWN_VENDOR_CN, vendor);
                  } else {
                     vendor = categoryMap.getOrDefault(vendorName, new ModuleCertCategory(vendorName, 2));
                     vendor.addModule(module);
                     categoryMap.put(vendorName, vendor);
                  }
               }
            }
         } catch (IOException e) {
         }

         if (!usingOldSig) {
            try {
               byte[] certBytes = module.extractResource("certificates.p7b");
               if (certBytes.length > 0) {
                  List<X509Certificate> certChain = null;

                  try {
                     // A parse failure is logged and certChain stays null; such a module then goes
                     // into no category at all, not even the unsigned one.
                     certChain = SecurityUtils.parseX509Certificates(certBytes);
                  } catch (CertificateException e) {
                     LogManager.getLogger(ModulePage.class).error(String.format("Could not load certificate chain from %s", module.getInfo().getName()), e);
                  }

                  if (certChain != null && certChain.size() > 0) {
                     X509Certificate cert = certChain.get(0);
                     String commonName = GatewayUtils.getCertCommonName(cert, false);
                     String vendorName = info.getVendorName();
                     // Example: common name "Acme" with vendor "Acme Corp" becomes "Acme (Acme
                     // Corp)"; a vendor that equals the name, ignoring case, leaves the name
                     // unchanged.
                     if (StringUtils.isNotBlank(vendorName) && !StringUtils.equalsIgnoreCase(commonName, vendorName)) {
                        commonName = commonName + " (" + vendorName + ")";
                     }

                     byte[] thumbprint = null;
                     String thumbprintString = null;

                     try {
                        thumbprint = SecurityUtils.getCertificateThumbprintBytes(cert);
                        thumbprintString = SecurityUtils.certificateThumbprintToString(thumbprint);
                     } catch (Exception e) {
                        // If the thumbprint fails, the module counts as unsigned and continue
                        // skips the rest of its processing.
                        unsignedModules.add(module);
                        continue;
                     }

                     // Renaming to IA_DS also makes the category constructor assign level 4.
                     if (ModuleManagerImpl.isDesignServicesThumbprint(thumbprint)) {
                        commonName = "Inductive Automation - Design Services";
                     }

                     // The thumbprint is the key, so modules signed by the same certificate share
                     // one category even when their vendors differ; the name comes from the first
                     // module seen.
                     ModuleCertCategory theCategory = categoryMap.getOrDefault(thumbprintString, new ModuleCertCategory(commonName, certChain, new ArrayList<>()));
                     theCategory.addModule(module);
                     categoryMap.put(thumbprintString, theCategory);
                  }
               } else {
                  unsignedModules.add(module);
               }
            } catch (IOException e) {
               unsignedModules.add(module);
            }
         }
      }

      if (!unsignedModules.isEmpty()) {
         // The unsigned category has an empty chain, so its level is 0 and it sorts into the last
         // tier.
         categories.add(new ModuleCertCategory(UNSIGNED, new ArrayList<>(), unsignedModules));
      }

      // HashMap iteration order is unspecified, so only the sort below fixes the final order.
      categoryMap.forEach((thumbprint, certCategory) -> {
         categories.add(certCategory);
      });
      // Example: a CA-trusted, date-valid "Beta" against a level 1 "Alpha" returns -1, so Beta
      // comes first despite the name. Two categories in the same tier compare by commonName.
      categories.sort((cat1, cat2) -> {
         int sort = 0;
         if ("Inductive Automation, LLC".equals(cat1.commonName)) {
            sort = -1;
         } else if ("Inductive Automation, LLC".equals(cat2.commonName)) {
            sort = 1;
         } else if ("Inductive Automation - Design Services".equals(cat1.commonName)) {
            sort = -1;
         } else if ("Inductive Automation - Design Services".equals(cat2.commonName)) {
            sort = 1;
         } else if ("SepaSoft, Inc.".equals(cat1.commonName)) {
            sort = -1;
         } else if ("SepaSoft, Inc.".equals(cat2.commonName)) {
            sort = 1;
         } else if (cat1.isCATrusted() && !cat1.hasInvalidDate()) {
            if (cat2.isCATrusted() && !cat2.hasInvalidDate()) {
               sort = cat1.commonName.compareTo(cat2.commonName);
            } else {
               sort = -1;
            }
         } else if (cat2.isCATrusted() && !cat2.hasInvalidDate()) {
            sort = 1;
         } else if (2 == cat1.getTrustLevel()) {
            if (2 == cat2.getTrustLevel()) {
               sort = cat1.commonName.compareTo(cat2.commonName);
            } else {
               sort = -1;
            }
         } else if (2 == cat2.getTrustLevel()) {
            sort = 1;
         } else if (cat1.certChain.size() > 0) {
            if (cat2.certChain.size() > 0) {
               sort = cat1.commonName.compareTo(cat2.commonName);
            } else {
               sort = -1;
            }
         } else if (cat2.certChain.size() > 0) {
            sort = 1;
         }

         return sort;
      });
      return categories;
   }
}
