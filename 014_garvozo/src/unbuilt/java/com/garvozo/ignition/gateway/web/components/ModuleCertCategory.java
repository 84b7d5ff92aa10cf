/*
 * Groups the modules that share one signing certificate, or one name for the older signature
 * format, and gives the group a trust level. The list constructor derives CA trust, date validity
 * and the level from the chain and the common name. Only module ids are stored, and loadModules
 * looks the modules up through the gateway module manager each time it is called.
 */
package com.garvozo.ignition.gateway.web.components;

import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.model.GatewayModule;
import com.garvozo.ignition.gateway.modules.ModuleManagerImpl;

import java.io.Serializable;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class ModuleCertCategory implements Serializable {
   /**
    * Trust level codes; the list constructor picks one, and ModuleCertModel's sort reads TRUSTED
    * through getTrustLevel.
    */
   public static final int NO_CERT = 0;
   public static final int SELF_CERT = 1;
   public static final int TRUSTED = 2;
   public static final int IA_CERT = 3;
   public static final int IA_DESIGN = 4;
   public final String commonName;
   public final List<X509Certificate> certChain;
   private boolean isCATrusted = false;
   public int trustLevel;
   public boolean invalidDate;
   /**
    * Holds module ids only; loadModules turns them back into modules by lookup.
    */
   private List<String> moduleIds = new ArrayList<>();

   /**
    * The fixed-level constructor leaves the chain empty, has no modules, is not CA-trusted and has
    * invalidDate false.
    */
   public ModuleCertCategory(String commonName, int trustLevel) {
      this.commonName = commonName;
      this.trustLevel = trustLevel;
      this.certChain = new ArrayList<>();
   }

   public ModuleCertCategory(String commonName, List<X509Certificate> certChain, List<GatewayModule> modules) {
      this.commonName = commonName;
      this.certChain = certChain;
      this.moduleIds = modules.stream().map((theModule) -> {
         return theModule.getInfo().getId();
      }).collect(Collectors.toList());
      // A chain of one certificate is never validated, so it can never be CA-trusted; any
      // validation exception leaves the flag false.
      if (certChain.size() > 1) {
         try {
            ModuleManagerImpl.validateSigningCertificates(certChain);
            this.isCATrusted = true;
         } catch (Exception e) {
         }
      }

      if (certChain.size() > 0) {
         try {
            X509Certificate cert = certChain.get(0);
            // Only the leaf certificate's validity window is checked, against the current time.
            cert.checkValidity();
         } catch (CertificateExpiredException | CertificateNotYetValidException e) {
            this.invalidDate = true;
         }
      }

      // The two fixed common names take priority over everything else. Otherwise a validated chain
      // of two certificates gives 2, an unvalidated or one-certificate chain gives 1, and an empty
      // chain gives 0.
      if ("Inductive Automation, LLC".equals(commonName)) {
         this.trustLevel = 3;
      } else if ("Inductive Automation - Design Services".equals(commonName)) {
         this.trustLevel = 4;
      } else if (this.isCATrusted) {
         this.trustLevel = 2;
      } else if (certChain.size() > 0) {
         this.trustLevel = 1;
      } else {
         this.trustLevel = 0;
      }

   }

   public int getTrustLevel() {
      return this.trustLevel;
   }

   public boolean isCATrusted() {
      return this.isCATrusted;
   }

   public boolean hasInvalidDate() {
      return this.invalidDate;
   }

   public void addModule(GatewayModule theModule) {
      this.moduleIds.add(theModule.getInfo().getId());
   }

   public List<GatewayModule> loadModules() {
      List<GatewayModule> modules = new ArrayList<>(this.moduleIds.size());
      this.moduleIds.forEach((moduleId) -> {
         // Each id is looked up at call time, so the result follows the module manager's current
         // state.
         modules.add(IgnitionGateway.get().getModuleManager().getModule(moduleId));
      });
      return modules;
   }

   public List<String> getModuleIds() {
      // Returns a new list, so changes by callers do not reach moduleIds.
      List<String> moduleList = this.moduleIds.stream().collect(Collectors.toList());
      return moduleList;
   }
}
