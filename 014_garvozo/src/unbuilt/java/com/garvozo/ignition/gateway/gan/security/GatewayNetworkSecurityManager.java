/*
 * Keeps, for each registered secured entity id, the security policies that apply in each security
 * zone, loads them from the local database, and picks the one that governs an incoming request.
 * setup creates the tables and attaches listeners for zone deletion, zone policy updates and
 * redundancy messages, and each listener reloads one zone's policies; shutdown detaches them.
 * Registration counts references per entity id and reloads that entity's policies. getPolicyFor
 * turns the request's security context into identity traits, asks the zone manager for the
 * matching zones and returns the highest-priority policy among them. Saving or deleting a zone's
 * policy rewrites its records, writes an audit entry and sends the zone name under MSG_PROTOCOL.
 */
package com.garvozo.ignition.gateway.gan.security;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.config.DescriptiveProperty;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertyValue;
import com.garvozo.ignition.common.messages.MessageReceiver;
import com.garvozo.ignition.gateway.audit.AuditAction;
import com.garvozo.ignition.gateway.audit.AuditContext;
import com.garvozo.ignition.gateway.audit.AuditManager;
import com.garvozo.ignition.gateway.audit.AuditProfile;
import com.garvozo.ignition.gateway.authentication.securityzones.CommonIdentityTraits;
import com.garvozo.ignition.gateway.authentication.securityzones.IdentityTraits;
import com.garvozo.ignition.gateway.authentication.securityzones.config.SecurityZoneRecord;
import com.garvozo.ignition.gateway.gan.security.config.SecuredEntityPolicyModel;
import com.garvozo.ignition.gateway.gan.security.config.SecuredEntityPolicyRecord;
import com.garvozo.ignition.gateway.gan.security.config.SecurityEntityZonePolicy;
import com.garvozo.ignition.gateway.gan.security.config.ZoneSecurityPolicyModel;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceInterface;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceSession;
import com.garvozo.ignition.gateway.localdb.persistence.RecordListenerAdapter;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.web.models.KeyValue;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.security.SecurityContext;
import com.garvozo.metro.api.security.SecurityContextThreadLocal;
import com.garvozo.metro.impl.security.DefaultSecurityManager;

import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;

import fenmevik.dataset.SFieldMeta;
import fenmevik.dataset.SQuery;

public class GatewayNetworkSecurityManager extends DefaultSecurityManager implements SecuredEntityPolicyManager {
	/**
	 * Protocol name used by executeTask in save and delete and by the receiver registered in
	 * setup; the message payload is a zone name.
	 */
	private static final String MSG_PROTOCOL = "GAN_SEC_POLICY_UPD";

	public static final String DEFAULT_POLICY_NAME = "Default";
	
	private GatewayContext gwContext;

	/**
	 * Maps entity id to policy set. The wrapper synchronizes single calls, but iteration and
	 * multi-step updates lock the map itself, as Collections.synchronizedMap requires for
	 * iteration.
	 */
	private final Map<String, SecuredEntityPolicySet> securedEntities = Collections.synchronizedMap(new HashMap<>());
	
	private MessageReceiver redundancyListener = (msg) -> {
		// An unknown zone name resolves to -1, which clears that id in every set and loads
		// nothing.
		loadPoliciesForZone(getIdForZone((String)msg));
		return Boolean.TRUE;
	};
	
	private RecordListenerAdapter<SecurityZoneRecord> secZoneListener = new RecordListenerAdapter<>() {
		@Override
		public void recordDeleted(KeyValue key) {
			// Reloading by the deleted zone's id clears its cached policies in every entity set,
			// and then finds only records still stored for that id.
			loadPoliciesForZone(key.getAsLong());
		}
	};
	
	private RecordListenerAdapter<SecurityEntityZonePolicy> secZonePolicyListener = new RecordListenerAdapter<>() {
		@Override
		public void recordUpdated(SecurityEntityZonePolicy record) {
			// A changed zone policy record can carry a new priority, which reaches cached policies
			// only when the zone is reloaded.
			loadPoliciesForZone(record.getZoneId());
		};
	};
	
	public GatewayNetworkSecurityManager(GatewayContext context) {
		gwContext = context;
		// gwContext must be assigned before this call because the trial handler is constructed
		// with it.
		initializeAnnotationHandlers();
	}
	
	protected GatewayContext getGwContext() {
		return gwContext;
	}
	
	public void setup() {
		try {
			// Tables are brought up to date before listeners are added; a SQLException is only
			// logged, so setup still registers the listeners.
			gwContext.getSchemaUpdater().updatePersistentRecords(SecurityEntityZonePolicy.META,
					SecuredEntityPolicyRecord.META);
		} catch (SQLException e) {
			getLogger().error("Error configuring secured entity property records.", e);
		}
		
		SecurityZoneRecord.META.addRecordListener(secZoneListener);
		SecurityEntityZonePolicy.META.addRecordListener(secZonePolicyListener);
		
		gwContext.getRedundancyManager().addMessageReceiver(MSG_PROTOCOL, redundancyListener);
	}

	public void shutdown() {
		gwContext.getRedundancyManager().removeMessageReceiver(MSG_PROTOCOL, redundancyListener);
		SecurityZoneRecord.META.removeRecordListener(secZoneListener);
		SecurityEntityZonePolicy.META.removeRecordListener(secZonePolicyListener);
	}
	
	
	protected void initializeAnnotationHandlers() {
		registerSecurityAnnotation(TrialPeriodProtected.class, new TrialAnnotationHandler(gwContext));
		registerSecurityAnnotation(SecuredEntity.class, new SecuredEntityAnnotationHandler(this));
	}
	
	
	@Override
	public void registerSecuredEntity(SecuredEntity entity) {
		// Several annotations with the same id share one policy set, and the counter tracks how
		// many registrations are live. Policies are reloaded on every registration, not only the
		// first.
		securedEntities.computeIfAbsent(entity.id(), k -> new SecuredEntityPolicySet(entity)).incrementCounter();
		
		loadPoliciesForEntity(entity.id());
		
		getLogger().debug("Registered secured entity '{}'", entity);
	}

	@Override
	public void unregisterSecuredEntity(SecuredEntity entity) {
		// A null return from the remapping function removes the entry, so the set is dropped once
		// decrementCounter reports true; r is also null when the id was never registered.
		SecuredEntityPolicySet r = securedEntities.computeIfPresent(entity.id(), (k, v) -> { return v.decrementCounter() ? null : v; });
		
		getLogger().debug("Unregistered secured entity '{}', removed from manager? {}", entity, (r == null));
	}

	
	public boolean hasPolicyFor(String zone) {
		Long id = getIdForZone(zone);
		
		// Iteration over the synchronized map must hold its lock.
		synchronized(securedEntities) {
			for(SecuredEntityPolicySet ps : securedEntities.values()) {
				if(ps.hasPolicyFor(id))
					return true;
			}
		}
		
		return false;
	}
	
	public ZoneSecurityPolicyModel getZonePolicyModel(String zone) {
		Long id = getIdForZone(zone);
		ZoneSecurityPolicyModel ret = new ZoneSecurityPolicyModel(zone);
		
		synchronized(securedEntities) {
			for(SecuredEntityPolicySet ps : securedEntities.values()) {
				// One model is added per registered entity, including entities with no stored
				// policy for this zone.
				ret.add(new SecuredEntityPolicyModel(ps.getId(),  
													 ps.getEntity().nameKey(),
													 ps.getEntity().descKey(), 
													 ps.getDefinedProperties(gwContext),
													 ps.getPolicyForZone(id)));
			}
		}
		
		return ret;
	}
	
	protected Long getIdForZone(String zone) {
		SecurityZoneRecord zoneRec = gwContext.getPersistenceInterface().queryOne(new SQuery(SecurityZoneRecord.META).eq(SecurityZoneRecord.Name, zone));
		
		if(zoneRec == null) {
			getLogger().warn("Attempted to query security policies for non-existant zone '{}'", zone);
			// -1 is the no-zone marker that loadPoliciesForZone checks with zone >= 0.
			return -1l;
		}
		
		return zoneRec.getId();
	}
	
	public void deleteZonePolicy(String zone) throws Exception {
		Long zoneId = getIdForZone(zone);
		
		// Both deletes run in one session and take effect together on commit. An exception skips
		// the audit and the redundancy message.
		try(PersistenceSession session = gwContext.getPersistenceInterface().getSession()) {
			session.rawUpdateDB(String.format("DELETE FROM %s WHERE %s=?", SecuredEntityPolicyRecord.META.getTableName(),
					SecuredEntityPolicyRecord.ZoneId.getFieldName()), new Object[] { zoneId });
			
			session.rawUpdateDB(String.format("DELETE FROM %s WHERE %s=?", SecurityEntityZonePolicy.META.getTableName(), 
					SecurityEntityZonePolicy.ZoneId.getFieldName()), new Object[] { zoneId });
			
			session.commit();
		}
		
		auditDelete(zone);
		
		gwContext.getRedundancyManager().executeTask(MSG_PROTOCOL, zone);
	}
	
	public void savePolicyModelFor(ZoneSecurityPolicyModel model) throws Exception {
		Long zoneId = getIdForZone(model.getZoneName());
		PersistenceInterface pi = gwContext.getPersistenceInterface();
		
		// The zone policy record is looked up by zone id and created if missing, so loadPolicies
		// can later read its priority. It is saved outside the session below.
		SecurityEntityZonePolicy policyRec = pi.find(SecurityEntityZonePolicy.META, zoneId);
		if(policyRec == null) {
			policyRec = (SecurityEntityZonePolicy)pi.createNew(SecurityEntityZonePolicy.META);
			policyRec.setLong(SecurityEntityZonePolicy.ZoneId, zoneId);
			pi.save(policyRec);
			getLogger().debug("Created policy record for zone '{}'", model.getZoneName());
		}
		
		try(PersistenceSession session = pi.getSession()) {
			// Stored properties for the zone are replaced as a whole: every row for the zone is
			// deleted, then one row is created per property value in the model, keyed by zone id,
			// entity id and property name.
			session.rawUpdateDB(String.format("DELETE FROM %s WHERE %s=?", SecuredEntityPolicyRecord.META.getTableName(),
					SecuredEntityPolicyRecord.ZoneId.getFieldName()), new Object[] { zoneId });
			
			Multimap<String, Pair<String,String>> updatedPolicies = ArrayListMultimap.create();
			for(SecuredEntityPolicyModel pm : model) {
				for(PropertyValue pv : pm.getPolicy()) {
					SecuredEntityPolicyRecord newRec = (SecuredEntityPolicyRecord)session.create(SecuredEntityPolicyRecord.META, zoneId, pm.getEntityId(),
						pv.getProperty().getName());
					// A null value is stored as null but audited as an empty string.
					newRec.setPropertyValue((pv.getValue() == null ? null : pv.getValue().toString()));
					updatedPolicies.put(pm.getEntityName().getDefaultVal(), Pair.of(getPropertyName(pv.getProperty()), Objects.toString(pv.getValue(), "")));
				}
			}
			
			// The audit entry is written before commit, so it is recorded even if the commit then
			// fails.
			auditUpdate(model, updatedPolicies);
			session.commit();
		}
		
		// Sends the zone name under MSG_PROTOCOL, the protocol that redundancyListener handles by
		// reloading that zone's policies.
		gwContext.getRedundancyManager().executeTask(MSG_PROTOCOL, model.getZoneName());
	}
	
	private static String getPropertyName(Property<?> property) {
		// Prefers the display name for audit text; a null name in either branch becomes an empty
		// string.
		if (property instanceof DescriptiveProperty) {
			return Objects.toString(((DescriptiveProperty<?>) property).getDisplayName(), "");
		} else {
			return Objects.toString(property.getName(), "");
		}
	}
	
	private void auditUpdate(ZoneSecurityPolicyModel model, Multimap<String, Pair<String,String>> updatedPolicies) {
		AuditManager auditManager = gwContext.getAuditManager();
		AuditProfile gatewayAuditProfile = auditManager.getGatewayAuditProfile();
		AuditContext auditContext = auditManager.getAuditContext().orElseGet(AuditContext.UNKNOWN);
		
		// Nothing is audited without a gateway audit profile. A missing audit context falls back
		// to AuditContext.UNKNOWN.
		if (gatewayAuditProfile != null) {
			String target = String.format("SecurityZoneRecord (securityZones) - %s", model.getZoneName());
			
			// Pairs are joined within each entity, then entities are joined, both with ", ". For
			// example, entity Tags with pairs (Access Level, Deny) and (Timeout, 30) gives
			// Tags."Access Level"="Deny", Tags."Timeout"="30".
			String value = updatedPolicies.keySet()
					.stream()
					.map(policy -> updatedPolicies.get(policy)
							.stream()
							.map(pair -> String.format("%s.\"%s\"=\"%s\"", policy, pair.getKey(), pair.getValue()))
							.collect(Collectors.joining(", ")))
					.collect(Collectors.joining(", "));
			
			gatewayAuditProfile.audit(auditContext
					.toRecordBuilder()
					.setAction(AuditAction.GatewayConfigUpdated.toString())
					.setActionTarget(target)
					.setActionValue(value)
					.build());
		}
	}
	
	private void auditDelete(String zoneName) {
		AuditManager auditManager = gwContext.getAuditManager();
		AuditProfile gatewayAuditProfile = auditManager.getGatewayAuditProfile();
		AuditContext auditContext = auditManager.getAuditContext().orElseGet(AuditContext.UNKNOWN);

		if (gatewayAuditProfile != null) {
			String target = String.format("SecurityZoneRecord (securityZones) - %s", zoneName);
			
			gatewayAuditProfile.audit(auditContext
					.toRecordBuilder()
					.setAction(AuditAction.GatewayConfigUpdated.toString())
					.setActionTarget(target)
					.setActionValue("policy cleared")
					.build());
		}
	}
	
	public void refreshEntity(String entityId) {
		loadPoliciesForEntity(entityId);
	}
	
	
	/**
	 * Refresh the policies only for the entity specified.
	 */
	protected void loadPoliciesForEntity(String id) {
		// Clearing and reloading happen under the map lock, so other code holding the lock never
		// sees a half-loaded set. For an unregistered id nothing is cleared, and loadPolicies
		// counts its records as unused.
		synchronized(securedEntities) {
			SecuredEntityPolicySet policy = securedEntities.get(id);
			if(policy != null)
				policy.clear();
			
			loadPolicies(SecuredEntityPolicyRecord.EntityId, id);
		}
	}
	
	protected void loadPoliciesForZone(Long zone) {
		synchronized(securedEntities) {
			// Every entity's cached policy for this zone is dropped first, so policies whose
			// records were deleted are gone after the reload.
			for(SecuredEntityPolicySet p : securedEntities.values())
				p.clearZone(zone);
			
			// Zone may get reset to -1 to indicate none, don't load policies in this case.
			if(zone >= 0)
				loadPolicies(SecuredEntityPolicyRecord.ZoneId, zone);
		}
	}
	

	protected void loadPolicies(SFieldMeta<?> filterField, Object filterValue) {
		getLogger().debug("Loading security policies filtered on '{}' for field '{}'", filterValue, filterField.getFieldName());
		
		long start = System.currentTimeMillis();
		Map<String, Map<Long, SecuredEntityPolicy>> allPolicies = new HashMap<>();
		
		try(PersistenceSession sess = gwContext.getPersistenceInterface().getSession()) {
			List<SecuredEntityPolicyRecord> settings = sess.query(new SQuery<>(SecuredEntityPolicyRecord.META).eq(filterField, filterValue));
			// Property maps are cached per entity id for this call only, so an entity with many
			// records has its properties mapped once.
			Map<String, Map<String, DescriptiveProperty<?>>> entityPropCache = new HashMap<>();
			
			for(SecuredEntityPolicyRecord r : settings) {
				SecurityZoneRecord zone = r.findReference(SecuredEntityPolicyRecord.Zone);
				// Records whose zone reference no longer resolves are skipped.
				if(zone == null)
					continue;
				
				String zoneName = zone.getName();
				Long zoneId = zone.getId();
					
				String entityId = r.getEntityId();
				SecuredEntityPolicySet entity = securedEntities.get(entityId);
				if(entity == null) {
					// The entity isn't registered; count the non-use instead of deleting the stored policy.
					getLogger().debug("Cannot find entity '{}' referred to in stored settings.", entityId);
					r.incrementNonUse();
					continue;
				}
				
				// Property names the entity doesn't define are only logged at debug level and left
				// in the database.
				DescriptiveProperty<?> definedProp = entityPropCache.computeIfAbsent(entity.getId(), k -> getMappedProperties(entity)).get(r.getPropertyName());
				
				if(definedProp != null) {
					// EntityId -> [ ZoneId -> Policy ]
					SecuredEntityPolicy policy = allPolicies.computeIfAbsent(entityId, k -> new HashMap<>()).computeIfAbsent(zoneId, k -> new SecuredEntityPolicy(entity.getEntity().defaultAccessLevel()));
					try {
						policy.set(new PropertyValue(definedProp, TypeUtilities.coerce(r.getPropertyValue(), definedProp.getType())));
					} catch(ClassCastException cce) {
						getLogger().warn("Invalid value '{}' for property '{}' under security policy '{}' for zone '{}'", 
								r.getPropertyValue(), r.getPropertyName(), entityId, zoneName);
		
						// A stored value that can't be coerced to the property type is deleted,
						// and the property keeps whatever value the policy already had.
						r.deleteRecord();
					}
				} else {
					getLogger().debug("Could not find defined property for '{}'",  r.getPropertyName());
				}
			}
			
			// The session is committed after the loop, after any incrementNonUse or deleteRecord
			// calls on its records.
			sess.commit();
		}
		
		int count = 0;
		for(Map.Entry<String, Map<Long, SecuredEntityPolicy>> e : allPolicies.entrySet()) {
			SecuredEntityPolicySet ps = securedEntities.get(e.getKey());
			for(Map.Entry<Long, SecuredEntityPolicy> e2 : e.getValue().entrySet()) {
				// Priority comes from the zone's SecurityEntityZonePolicy record; without one the
				// policy keeps priority 0.
				SecurityEntityZonePolicy zp = gwContext.getPersistenceInterface().find(SecurityEntityZonePolicy.META, e2.getKey());
				if(zp != null)
					e2.getValue().setPriority(zp.getPriority());
				
				// Only entity and zone pairs with valid records get a policy here; the others stay
				// as the caller cleared them.
				ps.setPolicyForZone(e2.getKey(), e2.getValue());
				count++;
			}
		}
		getLogger().debug("Loaded {} security policies in {}", count, FormatUtil.formatDurationSince(start));	
	}
	
	@Override
	public SecuredEntityPolicy getPolicyFor(SecurityContext context, SecuredEntity entity) {
		getLogger().debug("Interogating security policy for entity '{}', context: {}", entity.id(), context);
		
		SecuredEntityPolicySet info = securedEntities.get(entity.id());
		// An unregistered entity is treated as an error rather than given a default policy.
		if (info == null) {
			throw new IllegalArgumentException(String.format("Tried to retrieve policy for unknown secured entity '%s'", entity.id()));
		}
		
		IdentityTraits traits = securityContextToIdentityTraits(context);
		List<String> zones = gwContext.getSecurityZoneManager().getZonesFor(traits);

		SecuredEntityPolicy selectedPolicy = null;
		String selectedZone = null;
		
		if(zones != null && !zones.isEmpty()) {
			for(String z : zones) {				
				SecuredEntityPolicy p = info.getPolicyForZone(getIdForZone(z));
				
				// The comparison is strictly greater, so among equal priorities the zone listed
				// first wins. For example, zones A(1), B(5) and C(5) select B.
				if(selectedPolicy == null || p.getPriority() > selectedPolicy.getPriority()) {
					selectedPolicy = p;
					selectedZone = z;
				}
			}
		}
		else {
			// With no matching zone, the policy of the zone named Default is used; it is found by
			// name like any other zone.
			selectedPolicy = info.getPolicyForZone(getIdForZone(DEFAULT_POLICY_NAME));
			selectedZone = DEFAULT_POLICY_NAME;
			getLogger().debug("No matching security zone found for request, using default zone.");
		}
		
		getLogger().debug("Using zone '{}' for entity '{}', policy: {}", selectedZone, entity.id(), selectedPolicy);
		return selectedPolicy;
	}
	
	/**
	 * Builds a policy directly from the database, bypassing the cached sets: each defined property
	 * starts at its default, and stored values for this zone and entity override it. Unknown
	 * property names are skipped, and priority stays 0.
	 */
	public SecuredEntityPolicy getPolicyForZone(Long zoneId, SecuredEntityPolicySet entity) throws Exception {
		List<SecuredEntityPolicyRecord> propRecords = gwContext.getPersistenceInterface().query(
				new SQuery(SecuredEntityPolicyRecord.META)
					.eq(SecuredEntityPolicyRecord.ZoneId, zoneId)
					.eq(SecuredEntityPolicyRecord.EntityId, entity.getId()));
				
		SecuredEntityPolicy policy = new SecuredEntityPolicy();
		
		Map<String, DescriptiveProperty<?>> props = getMappedProperties(entity);
		
		for(DescriptiveProperty<?> p : props.values())
			policy.set(new PropertyValue(p, p.getDefaultValue()));
		
		for(SecuredEntityPolicyRecord r : propRecords) {
			DescriptiveProperty<?> registeredprop = props.get(r.getPropertyName());
			if(registeredprop != null)
				policy.set(new PropertyValue(registeredprop, TypeUtilities.coerce(r.getPropertyValue(), registeredprop.getType())));
		}
		
		return policy;
	}
	
	
	/**
	 * If the calling gateway matches the given remote gateway name, return the zones it belongs to
	 * (the default zone if none); otherwise an empty list.
	 */
	public List<String> validateZoneAccess(String remoteGateway) {
		SecurityContext ctx = getSecurityContext();
		IdentityTraits traits = securityContextToIdentityTraits(ctx);
		
		// A null gwName never equals remoteGateway, so the empty list is returned.
		String gwName = traits.get(CommonIdentityTraits.GW_NAME);
		if(remoteGateway.equals(gwName)) {
			List<String> zones = gwContext.getSecurityZoneManager().getZonesFor(traits);
			
			// Default is added to the list the zone manager returned, and that same list is
			// returned.
			if(zones.isEmpty())
				zones.add(DEFAULT_POLICY_NAME);
			
			return zones;
		}
		
		return Collections.emptyList();
	}
	
	
	
	SecurityContext getSecurityContext() {
		// Reads the security context bound to the current thread.
		return SecurityContextThreadLocal.instance().get();
	}

	
	
	protected Map<String, DescriptiveProperty<?>> getMappedProperties(SecuredEntityPolicySet entity) {
		// Keys the entity's defined properties by name; Collectors.toMap throws
		// IllegalStateException if two properties share a name.
		return entity.getDefinedProperties(gwContext).stream().collect(Collectors.toMap(Property::getName, Function.identity()));
	}
	

	public static IdentityTraits securityContextToIdentityTraits(SecurityContext context) {
		IdentityTraits.Builder b = IdentityTraits.newBuilder();
		b.gatewayScope();
		// The connection counts as direct when proxy_hops is absent or zero; for example,
		// proxy_hops=2 gives isDirect false.
		b.isDirect(!context.containsKey("proxy_hops") || TypeUtilities.toInteger(context.get("proxy_hops")) == 0);
		
		if(context.containsKey("src_id"))
			b.gatewayName(ServerId.fromString((String)context.get("src_id")).getServerName());
		
		// Missing entries default to not secure, an empty IP address and an empty host name.
		b.isSecure(TypeUtilities.toBool(context.getOrDefault("sec_conn", "false")));
		
		b.ipAddress((String)context.getOrDefault("src_ip", ""));
		b.hostName((String)context.getOrDefault("src_hostname", ""));
			
		return b.build();
	}
	
}
