/*
 * Builds the connector's column schema. buildSchema reads the operation name and fills the
 * reserved-field set, then collects the data source's tables and the views that carry an entity
 * attribute. It runs the base class's processMetadata and finally emits any collected entities
 * that are still pending. The overridden emitEntity maps each entity type to the tables collected
 * for it and appends fixed extra columns. addCustomTables derives an EventOccurrences table from
 * the event type, and emitColumn adjusts flags from the static columnFlags table and drops
 * excluded columns. pendingEntities and remainingEntities start with the same descriptors;
 * emitEntity drains remainingEntities, emitPendingEntities drains pendingEntities, and
 * emitPendingEntities depends on the rootSchema that emitEntity records.
 */
package EvneRel;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public class GraphEntitySchemaBuilder extends BaseSchemaBuilder implements SchemaBuilder {
		/**
		 * Guards the one-time fill of columnFlags, which is shared by every instance in the JVM.
		 */
		private static Object initLock = new Object();
		/**
		 * Maps "Table.column" keys, compared case-sensitively, to flags; emitColumn only uses them
		 * to turn order-by or filter support off.
		 */
		private static Hashtable<String, ColumnFlags> columnFlags = new Hashtable<String, ColumnFlags>();
		/**
		 * Volatile, so a thread that sees true without taking the lock also sees every entry put
		 * before it was set.
		 */
		private static volatile boolean columnFlagsFilled = false;
		/**
		 * The first SchemaDocument passed to emitEntity; later documents do not replace it, and
		 * emitPendingEntities does nothing while it is null.
		 */
		private SchemaDocument rootSchema = null;
		/**
		 * Used as a set of entity attribute values (the values are empty strings), tested against
		 * EntityType.name.
		 */
		private Hashtable<String,String> entityNames = new Hashtable<String,String>();
		/**
		 * Descriptors that emitPendingEntities still has to match against rootSchema; matched ones
		 * are removed.
		 */
		private List<EntityDescriptor> pendingEntities = new ArrayList<EntityDescriptor>();
		/**
		 * Descriptors that emitEntity has not yet emitted; a type's descriptors leave this list
		 * the first time that type is emitted.
		 */
		private List<EntityDescriptor> remainingEntities = new ArrayList<EntityDescriptor>();
		/**
		 * Operation names that already received the extra Etag column, so each gets it at most
		 * once per builder.
		 */
		private List<String> etagOperations = new ArrayList<String>();
		/**
		 * Normalized name to original name; emitColumn drops a Users column whose normalized name
		 * is a key here.
		 */
		private Hashtable<String,String> reservedFieldNames = new Hashtable<String,String>();
		private boolean fetchAdditionalUserFields = false;

		@Override
		public void buildSchema(ColumnRecord r) throws SchemaException{
			super.initialize(r);

			// emitColumn reads columnFlags, so the table is filled before any metadata is
			// processed here.
			initColumnFlags();

			ConnectorRegistry.register(connector, dataSource);

			//Add standard definitions
			addColumnsFromResource("GroupMembers", "GroupMembersInternal.rsd");

			// Only an exact, case-insensitive match on fetchadditionaluserfields switches to the
			// short reserved list; any other operation name keeps the full list.
			String currentOperation = (String)(PropertyUtils.getValue(dataSource.getProperties(),"operationname"));
			if (StringUtils.equalsIgnoreCase(currentOperation,"fetchadditionaluserfields")) {
				fetchAdditionalUserFields = true;
			}

			// In the fetchadditionaluserfields case only deviceEnrollmentLimit is held back from
			// Users, so the other user fields in the long list get through emitColumn.
			String[] fieldsToReserve = 
				fetchAdditionalUserFields ?	new String[] {"deviceEnrollmentLimit"} :
				new String[] {"ParentReference","serviceProvisioningErrors","authorizationInfo_certificateUserIds","interests","pastProjects",
					"responsibilities","schools","skills","aboutMe","birthday","deviceEnrollmentLimit","mailboxSettings","mySite","preferredName"
					,"hireDate","ageGroup","assignedLicenses","assignedPlans","consentProvidedForMinor","creationType","customSecurityAttributes"
					,"externalUserState","externalUserStateChangeDateTime","faxNumber","legalAgeGroupClassification","licenseAssignmentStates"
					,"passwordPolicies","passwordProfile","preferredDataLocation","provisionedPlans","proxyAddresses","showInAddressList"
					,"signInSessionsValidFromDateTime","usageLocation"};
			// Keys are normalized the same way emitColumn normalizes column names, so a listed
			// name matches however the column name normalizes; a repeated name simply overwrites
			// its entry.
			for (String f : fieldsToReserve) {
				reservedFieldNames.put(StringUtils.normalize(f), f);
			}
			
			try {
				// Every table is taken without filtering, unlike the views below.
				for (EntityDescriptor ed : dataSource.getTables(null, null, null)) {
					pendingEntities.add(ed);
					remainingEntities.add(ed);
					entityNames.put(ed.getAttribute("entity"), "");
				}	
				EntityDescriptor[] views = dataSource.getViews(null,null,null);
				for (int x=0;x<views.length;x++) {
					EntityDescriptor ed = views[x];
					//Filter out EventOccurrences which we'll later build ourselves
					if (!ed.getName().equals("EventOccurrences") && !StringUtils.isEmpty(ed.getAttribute("entity"))) {
						pendingEntities.add(ed);	
						remainingEntities.add(ed);	
						entityNames.put(ed.getAttribute("entity"), "");
					}
				}	
			}
			catch(Exception ex) {
				// Any failure while listing tables or views becomes a ConnectorException, leaving
				// the three collections partly filled.
				throw new ConnectorException(ex);
			}
			
			this.cacheEnabled = false;
			this.supportsPaging = false;
			this.supportsFilter = true;
			this.supportsOrderBy = true;
			this.supportsSearch = false;
			this.readOnly = false;
			
			// processMetadata runs first because emitPendingEntities needs the rootSchema that
			// only emitEntity records; after it, pendingEntities still holds the descriptors it
			// has not matched.
			super.processMetadata(r);
			emitPendingEntities(r);
		}
		
		private static void initColumnFlags() {
			// Double-checked fill. The outer check skips the lock once columnFlagsFilled is set,
			// after the last entry; the inner one stops a thread that waited on initLock from
			// filling it again.
			if (!columnFlagsFilled) {
				synchronized(initLock) {
					if (!columnFlagsFilled) {
						// Keys must match emitColumn's lookup, table name plus "." plus column
						// name, with exact case.
						columnFlags.put("Contacts.id",new ColumnFlags(false,true));
						columnFlags.put("Contacts.changeKey",new ColumnFlags(false,false));
						columnFlags.put("Contacts.businessPhones",new ColumnFlags(true,false));
						columnFlags.put("Contacts.children",new ColumnFlags(true,false));
						columnFlags.put("Contacts.homePhones",new ColumnFlags(true,false));
						columnFlags.put("Contacts.imAddresses",new ColumnFlags(true,false));
						columnFlags.put("Contacts.parentFolderId",new ColumnFlags(false,true));
						columnFlags.put("Contacts.personalNotes",new ColumnFlags(false,false));
						columnFlags.put("Contacts.title",new ColumnFlags(false,false));
						columnFlags.put("Contacts.yomiCompanyName",new ColumnFlags(false,false));
						columnFlags.put("Contacts.yomiGivenName",new ColumnFlags(false,false));
						columnFlags.put("Contacts.yomiSurname",new ColumnFlags(false,false));
						columnFlags.put("Contacts.UserId",new ColumnFlags(false,true));
						
						columnFlags.put("Events.id",new ColumnFlags(false,true));
						columnFlags.put("Events.changeKey",new ColumnFlags(false,false));
						columnFlags.put("Events.body_contentType",new ColumnFlags(false,false));
						columnFlags.put("Events.body_content",new ColumnFlags(false,false));
						columnFlags.put("Events.bodyPreview",new ColumnFlags(false,false));
						columnFlags.put("Events.isAllDay",new ColumnFlags(false,true));
						columnFlags.put("Events.isCancelled",new ColumnFlags(false,true));
						columnFlags.put("Events.isOrganizer",new ColumnFlags(false,true));
						columnFlags.put("Events.isReminderOn",new ColumnFlags(false,false));
						columnFlags.put("Events.location_displayName",new ColumnFlags(false,false));
						columnFlags.put("Events.location_locationEmailAddress",new ColumnFlags(false,false));
						columnFlags.put("Events.location_address_street",new ColumnFlags(false,false));
						columnFlags.put("Events.location_address_city",new ColumnFlags(false,false));
						columnFlags.put("Events.location_address_state",new ColumnFlags(false,false));
						columnFlags.put("Events.location_address_countryOrRegion",new ColumnFlags(false,false));
						columnFlags.put("Events.location_address_postalCode",new ColumnFlags(false,false));
						columnFlags.put("Events.location_coordinates_altitude",new ColumnFlags(false,false));
						columnFlags.put("Events.location_coordinates_latitude",new ColumnFlags(false,false));
						columnFlags.put("Events.location_coordinates_longitude",new ColumnFlags(false,false));
						columnFlags.put("Events.location_coordinates_accuracy",new ColumnFlags(false,false));
						columnFlags.put("Events.location_coordinates_altitudeAccuracy",new ColumnFlags(false,false));
						columnFlags.put("Events.location_locationUri",new ColumnFlags(false,false));
						columnFlags.put("Events.location_locationType",new ColumnFlags(false,false));
						columnFlags.put("Events.location_uniqueId",new ColumnFlags(false,false));
						columnFlags.put("Events.location_uniqueIdType",new ColumnFlags(false,false));
						columnFlags.put("Events.onlineMeetingUrl",new ColumnFlags(false,false));
						columnFlags.put("Events.organizer_emailAddress_address",new ColumnFlags(false,false));
						columnFlags.put("Events.originalEndTimeZone",new ColumnFlags(false,false));
						columnFlags.put("Events.originalStart",new ColumnFlags(false,false));
						columnFlags.put("Events.originalStartTimeZone",new ColumnFlags(false,false));
						columnFlags.put("Events.recurrence_pattern_type",new ColumnFlags(false,false));
						columnFlags.put("Events.recurrence_pattern_interval",new ColumnFlags(false,false));
						columnFlags.put("Events.recurrence_pattern_month",new ColumnFlags(false,false));
						columnFlags.put("Events.recurrence_pattern_dayOfMonth",new ColumnFlags(false,false));
						columnFlags.put("Events.recurrence_pattern_daysOfWeek",new ColumnFlags(false,false));
						columnFlags.put("Events.recurrence_pattern_firstDayOfWeek",new ColumnFlags(false,false));
						columnFlags.put("Events.recurrence_pattern_index",new ColumnFlags(false,false));
						columnFlags.put("Events.recurrence_range_type",new ColumnFlags(false,false));
						columnFlags.put("Events.recurrence_range_startDate",new ColumnFlags(false,false));
						columnFlags.put("Events.recurrence_range_endDate",new ColumnFlags(false,false));
						columnFlags.put("Events.recurrence_range_recurrenceTimeZone",new ColumnFlags(false,false));
						columnFlags.put("Events.recurrence_range_numberOfOccurrences",new ColumnFlags(false,false));
						columnFlags.put("Events.reminderMinutesBeforeStart",new ColumnFlags(false,false));
						columnFlags.put("Events.responseStatus_response",new ColumnFlags(false,false));
						columnFlags.put("Events.responseStatus_time",new ColumnFlags(false,false));
						columnFlags.put("Events.seriesMasterId",new ColumnFlags(false,false));
						columnFlags.put("Events.type",new ColumnFlags(false,false));
						columnFlags.put("Events.webLink",new ColumnFlags(false,false));
						columnFlags.put("Events.GroupId",new ColumnFlags(false,true));
						columnFlags.put("Events.UserId",new ColumnFlags(false,true));
						columnFlags.put("Events.importance",new ColumnFlags(false,false));
						columnFlags.put("Events.onlineMeetingProvider",new ColumnFlags(false,false));
						columnFlags.put("Events.sensitivity",new ColumnFlags(false,false));
						columnFlags.put("Events.showAs",new ColumnFlags(false,false));
						
						// These entries apply to the EventOccurrences table that addCustomTables
						// builds.
						columnFlags.put("EventOccurrences.body_contentType",new ColumnFlags(false,false));
						columnFlags.put("EventOccurrences.importance",new ColumnFlags(false,false));
						columnFlags.put("EventOccurrences.location_locationType",new ColumnFlags(false,false));
						columnFlags.put("EventOccurrences.location_uniqueIdType",new ColumnFlags(false,false));
						columnFlags.put("EventOccurrences.onlineMeetingProvider",new ColumnFlags(false,false));
						columnFlags.put("EventOccurrences.recurrence_pattern_firstDayOfWeek",new ColumnFlags(false,false));
						columnFlags.put("EventOccurrences.recurrence_pattern_index",new ColumnFlags(false,false));
						columnFlags.put("EventOccurrences.recurrence_pattern_type",new ColumnFlags(false,false));
						columnFlags.put("EventOccurrences.recurrence_range_type",new ColumnFlags(false,false));
						columnFlags.put("EventOccurrences.responseStatus_response",new ColumnFlags(false,false));
						columnFlags.put("EventOccurrences.sensitivity",new ColumnFlags(false,false));
						columnFlags.put("EventOccurrences.showAs",new ColumnFlags(false,false));
						columnFlags.put("EventOccurrences.type",new ColumnFlags(false,false));
						
						// The lookup here is case-sensitive, so only a table named exactly
						// CalendarView picks these up, although emitEntity matches that operation
						// name ignoring case.
						columnFlags.put("CalendarView.body_contentType",new ColumnFlags(false,false));
						columnFlags.put("CalendarView.importance",new ColumnFlags(false,false));
						columnFlags.put("CalendarView.location_locationType",new ColumnFlags(false,false));
						columnFlags.put("CalendarView.location_uniqueIdType",new ColumnFlags(false,false));
						columnFlags.put("CalendarView.onlineMeetingProvider",new ColumnFlags(false,false));
						columnFlags.put("CalendarView.recurrence_pattern_firstDayOfWeek",new ColumnFlags(false,false));
						columnFlags.put("CalendarView.recurrence_pattern_index",new ColumnFlags(false,false));
						columnFlags.put("CalendarView.recurrence_pattern_type",new ColumnFlags(false,false));
						columnFlags.put("CalendarView.recurrence_range_type",new ColumnFlags(false,false));
						columnFlags.put("CalendarView.responseStatus_response",new ColumnFlags(false,false));
						columnFlags.put("CalendarView.sensitivity",new ColumnFlags(false,false));
						columnFlags.put("CalendarView.showAs",new ColumnFlags(false,false));
						columnFlags.put("CalendarView.type",new ColumnFlags(false,false));
						
						columnFlags.put("Groups.Etag",new ColumnFlags(false,true));
						columnFlags.put("Groups.allowExternalSenders",new ColumnFlags(false,true));
						columnFlags.put("Groups.autoSubscribeNewMembers",new ColumnFlags(false,true));
						columnFlags.put("Groups.isSubscribedByMail",new ColumnFlags(false,true));
						columnFlags.put("Groups.unseenCount",new ColumnFlags(false,true));

						//Mailfolders
						columnFlags.put("Mailfolders.id",new ColumnFlags(false,true));
						columnFlags.put("Mailfolders.parentFolderId",new ColumnFlags(false,true));
						
						columnFlags.put("Messages.id",new ColumnFlags(false,true));
						columnFlags.put("Messages.changeKey",new ColumnFlags(false,false));
						columnFlags.put("Messages.bccRecipients",new ColumnFlags(false,false));
						columnFlags.put("Messages.body_contentType",new ColumnFlags(false,false));
						columnFlags.put("Messages.body_content",new ColumnFlags(false,false));
						columnFlags.put("Messages.bodyPreview",new ColumnFlags(false,false));
						columnFlags.put("Messages.ccRecipients",new ColumnFlags(true,false));
						columnFlags.put("Messages.isDraft",new ColumnFlags(false,true));
						columnFlags.put("Messages.isRead",new ColumnFlags(false,true));
						columnFlags.put("Messages.internetMessageHeaders",new ColumnFlags(true,false));
						columnFlags.put("Messages.parentFolderId",new ColumnFlags(false,true));
						columnFlags.put("Messages.replyTo",new ColumnFlags(false,false));
						columnFlags.put("Messages.toRecipients",new ColumnFlags(false,false));
						columnFlags.put("Messages.uniqueBody_contentType",new ColumnFlags(false,false));
						columnFlags.put("Messages.uniqueBody_content",new ColumnFlags(false,false));
						columnFlags.put("Messages.webLink",new ColumnFlags(false,false));
						columnFlags.put("Messages.UserId",new ColumnFlags(false,false));
						columnFlags.put("Messages.flag_flagStatus",new ColumnFlags(false,false));
						columnFlags.put("Messages.importance",new ColumnFlags(false,false));
						columnFlags.put("Messages.inferenceClassification",new ColumnFlags(false,false));

						columnFlags.put("Users.id",new ColumnFlags(false,true));
						columnFlags.put("Users.deletedDateTime",new ColumnFlags(false,true));
						columnFlags.put("Users.accountEnabled",new ColumnFlags(false,true));
						columnFlags.put("Users.city",new ColumnFlags(false,true));
						columnFlags.put("Users.companyName",new ColumnFlags(false,true));
						columnFlags.put("Users.country",new ColumnFlags(false,true));
						columnFlags.put("Users.department",new ColumnFlags(false,true));
						columnFlags.put("Users.givenName",new ColumnFlags(false,true));
						columnFlags.put("Users.jobTitle",new ColumnFlags(false,true));
						columnFlags.put("Users.mail",new ColumnFlags(false,true));
						columnFlags.put("Users.mailNickname",new ColumnFlags(false,true));
						columnFlags.put("Users.mobilePhone",new ColumnFlags(false,true));
						columnFlags.put("Users.officeLocation",new ColumnFlags(false,true));
						columnFlags.put("Users.onPremisesDomainName",new ColumnFlags(false,false));
						columnFlags.put("Users.onPremisesImmutableId",new ColumnFlags(false,true));
						columnFlags.put("Users.onPremisesLastSyncDateTime",new ColumnFlags(false,true));
						columnFlags.put("Users.onPremisesSamAccountName",new ColumnFlags(false,true));
						columnFlags.put("Users.onPremisesSecurityIdentifier",new ColumnFlags(false,true));
						columnFlags.put("Users.onPremisesSyncEnabled",new ColumnFlags(false,true));
						columnFlags.put("Users.onPremisesUserPrincipalName",new ColumnFlags(false,true));
						columnFlags.put("Users.postalCode",new ColumnFlags(false,true));
						columnFlags.put("Users.preferredLanguage",new ColumnFlags(false,true));
						columnFlags.put("Users.state",new ColumnFlags(false,true));
						columnFlags.put("Users.streetAddress",new ColumnFlags(false,true));
						columnFlags.put("Users.surname",new ColumnFlags(false,true));
						columnFlags.put("Users.userType",new ColumnFlags(false,true));
						columnFlags.put("Users.passwordPolicies",new ColumnFlags(false,true));
						columnFlags.put("Users.passwordProfile_password",new ColumnFlags(false,true));
						columnFlags.put("Users.passwordProfile_forceChangePasswordNextSignIn",new ColumnFlags(false,true));
						
						//Tasks
						columnFlags.put("Tasks.previewType",new ColumnFlags(false,false));
						columnFlags.put("Calendars.allowedOnlineMeetingProviders",new ColumnFlags(false,false));
						columnFlags.put("Calendars.color",new ColumnFlags(false,false));
						columnFlags.put("Calendars.defaultOnlineMeetingProvider",new ColumnFlags(false,false));
						columnFlagsFilled = true;
					}
				}
			}
		}
		
		/**
		 * Walks every entity type of every set in rootSchema and emits each pending descriptor
		 * whose entity attribute equals the type name, so several tables sharing one type are all
		 * emitted. For example, with views Events and CalendarView both tagged "event", one
		 * matching type emits both and removes both from the list. Descriptors whose type is never
		 * found stay pending and are not emitted.
		 */
		private void emitPendingEntities(ColumnRecord r) throws SchemaException{
			// Nothing left to match, so rootSchema is not scanned.
			if (pendingEntities.size()==0) return;
			
			// rootSchema stays null when emitEntity was never called, and then nothing is emitted.
			if (rootSchema!=null) {
				for (EntitySet entitySet : rootSchema.entitySets) {
					Enumeration<String> keys = entitySet.entityTypes.keys();
					while (keys.hasMoreElements()) {
						EntityType et = entitySet.entityTypes.get(keys.nextElement());							
						if (entityNames.containsKey(et.name)) {
							for (int x=0;x<pendingEntities.size();x++) {
								if (et.name.equals(pendingEntities.get(x).getAttribute("entity"))) {
									// The descriptor's name is passed as the operation name.
									// emitEntity's first branch ignores it for matching and emits
									// whatever descriptors of this type remain in
									// remainingEntities; only its trailing extra columns use this
									// name.
									emitEntity(rootSchema,r,pendingEntities.get(x).getName(),et,entitySet,null,et.name);
									// x-- keeps the index on the element that slid into the
									// removed slot.
									pendingEntities.remove(x--);
								}
							}
						}
						// Only ends the scan of the current set's types; the outer loop goes on,
						// but with an empty list the inner matching loop no longer runs.
						if (pendingEntities.size()==0) break;
					}
				}
			}
		}
		
		//Emit the given entity and add the extra columns for known entity types
		@Override
		protected void emitEntity(SchemaDocument rsd,ColumnRecord r,String operationName,EntityType et,EntitySet entitySet,QueryContext qc,String instancePrefix) throws SchemaException{
			//Look entities up by their base entity name (ex. from microsoft.graph.event we'll match against "event")
			if (entityNames.containsKey(et.name)) {
					// Every remaining descriptor of this type is emitted under its own name and
					// then removed, so a later call for the same type emits nothing from the base
					// class. emittedColumns is cleared after each one so that every table starts
					// with an empty collection.
					for (int x=0;x<remainingEntities.size();x++) {
					if (et.name.equals(remainingEntities.get(x).getAttribute("entity"))) {
						super.emitEntity(rsd,r,remainingEntities.get(x).getName(),et,entitySet,qc,instancePrefix);
								emittedColumns.clear();
								remainingEntities.remove(x);
								// Steps back so the element that moved into the removed slot is
								// checked too.
								x--;
							}
					}
				} else {
				// A type with no collected descriptor is emitted only for this fixed list of
				// operation names; any other name returns here, before rootSchema is recorded and
				// before any extra columns. CalendarView is compared ignoring case, the rest
				// exactly.
				if (!(operationName.equals("Contacts") || operationName.equals("Conversations") || operationName.equals("Events") || operationName.equals("Files") || 
					  operationName.equals("Groups") || operationName.equals("Mailfolders") || operationName.equals("Messages") || operationName.equals("Users") ||
							  operationName.equals("EventOccurrences") || operationName.equals("Calendars") || operationName.equalsIgnoreCase("CalendarView"))) return;
				super.emitEntity(rsd,r,operationName,et,entitySet,qc,instancePrefix);
				// The Etag column is added once per operation name and never for Users, using the
				// non-insertable seven-argument form.
				if (!etagOperations.contains(operationName) && !operationName.equals("Users")) {
					etagOperations.add(operationName);
					addColumn(r,operationName,"Etag","Edm.String","false","CData.Etag",false);
				}
				emittedColumns.clear();
			}
			// Reached for every type that was emitted, in either branch.
			if (rootSchema==null) rootSchema = rsd;
		
			// The extra columns are chosen by the type name, ignoring case, and are written under
			// operationName as it was passed in, after the entity's own columns.
			if (StringUtils.equalsIgnoreCase(et.name,"conversation")) {
				addColumn(r,operationName,"GroupId","Edm.String","true","CData.GroupId",true);
				addColumn(r,operationName,"Content","Edm.String","false","",false);
				addColumn(r,operationName,"NewParticipants","Edm.String","false","",false);
			} else if (StringUtils.equalsIgnoreCase(et.name,"event")) {
				// For events, UserId is not a key, is reflected, has includeinpostdata set to
				// "false" and is valid in where clauses.
				addColumn(r,operationName,"UserId","Edm.String","false","CData.UserId",true,"false",true);
				
				//CalendarView gets a CalendarId column instead of GroupId
				if (!StringUtils.equalsIgnoreCase(operationName,"CalendarView")) {
					// Every operation on the event type except CalendarView gets GroupId;
					// CalendarView gets CalendarId instead.
					addColumn(r,operationName,"GroupId","Edm.String","false","CData.GroupId",true);
				} else {
					addColumn(r,operationName,"CalendarId","Edm.String","false","CData.CalendarId",true);
				}
			} else if (StringUtils.equalsIgnoreCase(et.name,"driveItem")) {
				addColumn(r,operationName,"UserId","Edm.String","false","CData.UserId",true);
			} else if (StringUtils.equalsIgnoreCase(et.name,"contact") || StringUtils.equalsIgnoreCase(et.name,"calendar")) {
				// Contacts and calendars make UserId part of the key, unlike messages and drive
				// items.
				addColumn(r,operationName,"UserId","Edm.String","true","CData.UserId",true);
			} else if (StringUtils.equalsIgnoreCase(et.name,"message")) {
				addColumn(r,operationName,"UserId","Edm.String","false","CData.UserId",true);
				addColumn(r,operationName,"IsEventMessage","Edm.Boolean","false","CData.IsEventMessage",false);
			} else if (StringUtils.equalsIgnoreCase(et.name,"plannerPlan")) {
				// plannerPlan gets a reflected GroupId and a non-reflected Id key.
				addColumn(r,operationName,"GroupId","Edm.String","false","CData.GroupId",true);
				addColumn(r,operationName,"Id","Edm.String","true","CData.Id",false);
			} else if (StringUtils.equalsIgnoreCase(et.name,"plannerTask")) {
				// Unlike the Etag added at the top of this method, the plannerTask Etag is
				// reflected.
				addColumn(r,operationName,"Etag","Edm.String","false","CData.Etag",true);
				addColumn(r,operationName,"Id","Edm.String","true","CData.Id",false);
			}
		}
	
		//Adds blank columns to be filled later with data
		protected void addColumn(ColumnRecord r,String operationName, String columnName, String dataType, String iskey, String internalName, boolean isInsertable) throws SchemaException{
			// Passes null for includeinpostdata and false for the where flag, so neither attribute
			// is written.
			addColumn(r,operationName,columnName,dataType,iskey,internalName,isInsertable,null,false);
		}
		
		//Adds blank columns to be filled later with data
		protected void addColumn(ColumnRecord r,String operationName, String columnName, String dataType, String iskey, String internalName, boolean isInsertable,String excludeFromPostData,boolean isValidInWhere) throws SchemaException{
			// Fills r and commits it with endRow, so each call adds exactly one column row, under
			// the table named operationName.
			r.set("columnname", columnName);
			r.set("other:datasourcedatatype", dataType);
			// The three optional attributes here, and below, are written only when requested,
			// never as "false".
			if (isValidInWhere) r.set("other:isvalidinwhere", "true");
			r.set("iskey", iskey);
			r.set("other:internalcolumnname", internalName);
			// The string is written unchanged under other:includeinpostdata; null or empty leaves
			// it unset.
			if (!StringUtils.isEmpty(excludeFromPostData)) r.set("other:includeinpostdata",excludeFromPostData);
			// isInsertable is recorded as other:reflectvalue.
			if (isInsertable) {
				r.set("other:reflectvalue","true");
			}
			r.set("TableName", operationName);
			// The type name comes from the Edm type string through DataTypeMapper.mapType and then
			// getTypeName.
			r.set("DataTypeName", getTypeName(DataTypeMapper.mapType(dataType)));
			r.set("BaseCatalogName", dataSource.getCatalog());
			r.set("BaseSchemaName", dataSource.getSchema());
			r.endRow();
		}				

		/**
		 * Builds the EventOccurrences table from the first entity set that has a
		 * "<namespace>.event" type, and only when that type has an "instances" navigation
		 * property. The columns are collected from the event type and each of its entity instances
		 * with Events as the source operation, then completed and emitted. GroupId and UserId are
		 * written before them.
		 */
		@Override
		protected void addCustomTables(SchemaDocument rss,ColumnRecord r) throws SchemaException{
			for (EntitySet entitySet : rss.entitySets) {
				// The type key is the set's namespace plus ".event", so each set is checked under
				// its own namespace.
				if (entitySet.entityTypes.containsKey(entitySet.namespace + ".event")) {
					EntityType et = entitySet.entityTypes.get(entitySet.namespace + ".event");

					//Does the set support fetching by instance i.e. is there a navigationproperty named "instances"?
					boolean isOccurrencesFetchable = false;
					for (EntityProperty np : et.navigationProperties) { 
						if (np.name.equals("instances")) {
							isOccurrencesFetchable = true;
							break;
						}
					}					

					if (isOccurrencesFetchable) {
						String newTable = "EventOccurrences";

						List<ColumnDefinition> occurrenceColumns = new ArrayList<ColumnDefinition>();
						// Each collect call gets a fresh Hashtable, so the entity instances below
						// do not share that state with this pass.
						collectColumns(occurrenceColumns,rss,"Events",et,null,"","",true,newTable,new Hashtable<String, Boolean>(),et.name);
						
						for (EntityInstance ei : et.entityInstances) {
							collectInstanceColumns(occurrenceColumns,rss,"Events",et,ei,"","",true,newTable,new Hashtable<String, Boolean>(),et.name);
						}

						//Placeholder GroupId column
						addColumn(r,newTable,"GroupId","Edm.String","false","CData.GroupId",true);
						//Placeholder UserId column
						addColumn(r,newTable,"UserId","Edm.String","false","CData.UserId",true,"false",true);

						// Runs after all instance columns are collected, so completion sees the
						// whole list before any of it is emitted.
						completeColumns(rss,"Events",et,newTable,occurrenceColumns,et);

						for (ColumnDefinition cd : occurrenceColumns) {
							emitColumn(cd);
						}
						// Cleared after the last collected column, so later tables do not start
						// with EventOccurrences' collection.
						emittedColumns.clear();
					}
					//Only the first set holding an event type is considered
					return;
				}
			}
	}
	
		/**
		 * Adds the data and input rows of a bundled resource file as columns of operationName,
		 * with the file's other:isvalidinwhere.
		 */
		private void addColumnsFromResource(String operationName, String internalName) {
			// A failure stops the reading; rows added before it stay, and the caller gets no
			// error.
			try{
				ResourceLoader l = new ResourceLoader(this.dataSource,null);

				// Only rows whose info:type is data or input, ignoring case, become columns; rows
				// with a missing or other type are skipped.
				for (MetadataRow row : l.readRows(l.openResource(internalName))) {
					String infoType = row.getAttribute("info:type");
					if (infoType==null || !(infoType.equalsIgnoreCase("data") || infoType.equalsIgnoreCase("input"))) {
						continue;
					}
					
					String columnName = row.getAttribute("info:name");
					String dataType = row.getAttribute("info:datatype");
					String isKey = row.getAttribute("info:iskey");
					
					String internalColumnName = row.getAttribute("other:internalcolumnname");
					// Both boolean attributes fall back to false through StringUtils.toBoolean's
					// default argument.
					boolean isInsertable = StringUtils.toBoolean(row.getAttribute("other:reflectvalue"),false);
					String excludeFromPostData = row.getAttribute("other:includeinpostdata");
					boolean isValidInWhere = StringUtils.toBoolean(row.getAttribute("other:isvalidinwhere"),false);

					// The row goes to this builder's record field, with the resource's name, type
					// and key values passed through unchanged.
					addColumn(record,operationName,columnName,dataType,isKey,internalColumnName,isInsertable,excludeFromPostData,isValidInWhere);
				}
			}
			catch(Exception ex) {
				//Errors reading the resource are ignored
			}
		}

		@Override
		protected void emitColumn(ColumnDefinition cd) throws SchemaException {
			// A column generated in the database is marked both on the definition and on the
			// record.
			if (cd.generatedInDb) {
				cd.isDbGenerated = true;
				record.set("IsDBGenerated", "true");
			}
			
			//Report dateTime columns typed as VARCHAR as TIMESTAMP
			if (cd.typeName.endsWith("dateTime") && cd.sqlType==Types.VARCHAR) {
				cd.sqlType = Types.TIMESTAMP;
			}
			
			// Files columns other than name and webURL, and every column of Users, Contacts,
			// Groups and Calendars, default to order-by on and filter off. The table names are
			// compared exactly.
			if ((cd.tableName.equals("Files") && !(cd.columnName.equals("name") || cd.columnName.equals("webURL"))) ||
					cd.tableName.equals("Users") ||
					cd.tableName.equals("Contacts") ||
					cd.tableName.equals("Groups") ||
					cd.tableName.equals("Calendars")) {
				
				record.set("other:supportsorderby", "true");
				record.set("other:supportsfilter", "false");
			} else if (cd.tableName.equals("EventOccurrences")) {
				// In EventOccurrences, the column named Events_id becomes the key.
				if (cd.columnName.equals("Events_id")) {
					cd.isKeyColumn = true;
				}
				
				cd.schemaName = "EventOccurrences";			
			}
			
			// Flags can only switch support off; a flag that is true leaves whatever the record
			// already holds. For example, a Users column that defaults to order-by on ends up off
			// if its entry is not sortable.
			if (columnFlags.containsKey(cd.tableName+"."+cd.columnName)) {
				ColumnFlags cf = columnFlags.get(cd.tableName+"."+cd.columnName);
				if (!cf.sortable) {
					record.set("other:supportsorderby", "false");
				}
				
				if (!cf.filterable) {
					record.set("other:supportsfilter", "false");
				}
			}
			
			//Skip the eTag field, reserved Users fields and mailboxSettings/signInActivity columns
			if (!StringUtils.equalsIgnoreCase(cd.columnName,"eTag") && (!StringUtils.equalsIgnoreCase(cd.tableName,"Users") || (!cd.isSystemField && !this.reservedFieldNames.containsKey(StringUtils.normalize(cd.columnName)))) && 
				!(StringUtils.startsWith(cd.columnName,"mailboxSettings",true) || StringUtils.startsWith(cd.columnName,"signInActivity",true))) {
				// A Users column is also skipped when it is a system field. For example, under
				// fetchadditionaluserfields a Users skills column is kept, but
				// deviceEnrollmentLimit is still dropped.
				super.emitColumn(cd);
			} else {
				// A skipped column's flags are dropped so that the next column starts clean.
				record.clearRow();
			}
		}

		@Override
		public String getPrefix(){return "";}
}
