package com.garvozo.ignition.gateway.gan.security;

import com.garvozo.ignition.gateway.gan.security.SecuredEntity.AccessLevel;
import com.garvozo.metro.api.security.SecurityContext;

public interface SecuredEntityPolicyManager {
	/**
	 * A shared, mutable instance that denies access. Changing it affects every user of it.
	 */
	public final static SecuredEntityPolicy DEFAULT_ACCESS_DENIED = new SecuredEntityPolicy(AccessLevel.Deny);
	
	/**
	 * Get the security policy for a secured entity against a specific security context.  This method isn't typically 
	 * called by API users, it is wired into the internals of Metro.
	 */
	public SecuredEntityPolicy getPolicyFor(SecurityContext context, SecuredEntity entity);
	
	/**
	 *  Register a secured entity to be used in policy decision making.
	 *    
	 * @param entity - the entity to register
	 */
	public void registerSecuredEntity(SecuredEntity entity);
	/**
	 *  Remove a secured entity from sec policy calculation.
	 *  
	 * @param entity - the entity to deregister
	 */
	public void unregisterSecuredEntity(SecuredEntity entity);
}
