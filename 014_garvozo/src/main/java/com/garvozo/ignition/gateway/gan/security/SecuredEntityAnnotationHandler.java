/*
 * Enforces SecuredEntity annotations for the security framework by handing registration and policy
 * lookup to a SecuredEntityPolicyManager. process looks up the policy for the caller's security
 * context. A Deny access level logs a warning and throws AccessDeniedException. Otherwise the
 * policy, or an object the annotation's config factory builds from it, is stored in the context
 * under a class-specific or method-specific key.
 */
package com.garvozo.ignition.gateway.gan.security;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.gateway.gan.security.SecuredEntity.AccessLevel;
import com.garvozo.ignition.gateway.gan.security.SecuredEntity.ConfigFactory;
import com.garvozo.metro.api.ex.AccessDeniedException;
import com.garvozo.metro.api.security.SecurityContext;
import com.garvozo.metro.api.security.SecurityManager.EntityType;
import com.garvozo.metro.api.security.SecurityManager.SecurityAnnotationHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecuredEntityAnnotationHandler implements SecurityAnnotationHandler<SecuredEntity> {

	Logger log = LoggerFactory.getLogger("Security.DistributedServices.Handler");
	
	SecuredEntityPolicyManager policyMgr;
	
	public SecuredEntityAnnotationHandler(SecuredEntityPolicyManager policyMgr) {
		this.policyMgr = policyMgr;
	}
	
	@Override
	public void register(SecuredEntity annotation) {
		policyMgr.registerSecuredEntity(annotation);
	}

	@Override
	public void unregister(SecuredEntity annotation) {
		policyMgr.unregisterSecuredEntity(annotation);
	}

	@Override
	public void process(SecurityContext context, SecuredEntity entity, EntityType entityType) throws AccessDeniedException {
		SecuredEntityPolicy sec = policyMgr.getPolicyFor(context, entity);
				
		if(sec.getAccessLevel() == AccessLevel.Deny) {
			String nameKey = entity.nameKey();
			
			String serviceName = BundleUtil.i18n(nameKey);
			// A null translation falls back to the raw name key, so the warning always names the
			// service.
			if(serviceName == null)
				serviceName = nameKey;
			
			log.warn(String.format("Security policy for service '%s' has denied access to a remote machine, set Security.SecurityZones logger to DEBUG for more information", 
							serviceName));
			
			throw new AccessDeniedException("Service security policy has denied access");
		}
		else {
			Object config = sec;
			
			Class<? extends ConfigFactory> c = entity.configFactory();
			if(c != null) {
				try {
					// If the factory can't be instantiated or create fails, the error is logged
					// and the plain policy is stored as the config instead.
					config = c.newInstance().create(sec);
				} catch(Exception e) {
					log.error("Error creating configFactory for secured entity '{}'", entity.id(), e);
				}
			}

			// Class-level and method-level checks store under different keys, so a method check
			// doesn't overwrite the class-level config in the same context.
			String key = entityType == EntityType.Class ?  "secEnt_class_cfc" : "secEnt_method_cfc";
			context.put(key, config);
		}
	}

}
