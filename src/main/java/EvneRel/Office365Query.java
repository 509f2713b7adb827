/*
 * Builds and runs a paged REST query for one entity, then hands off to super.execute. The request
 * URL, lookup mode, page size and paging flags all come from the entity name and the values in the
 * WHERE clause, and some failures from execute become ResourceNotFoundException. As rows arrive,
 * processRow normalizes collection columns and, for files, queues each folder's children as
 * another page on the context's page provider. The depth of each queued folder is kept in
 * depthById, which is saved in the context extras and read back in open, so the folder walk stops
 * at DirectoryRetrievalDepth across page requests.
 */
package EvneRel;

import java.util.HashMap;
import java.util.Hashtable;

public class Office365Query extends RestQueryBase  implements QueryHandler
	{
		
		
		
		protected QueryRequest query = null;
		/**
		 * open may rewrite this name. For example, files with a user, group or folder filter
		 * becomes drive/root/children, and after that, later comparisons with "files" no longer
		 * match.
		 */
		protected String entityName = null;
		
		private static final String[] lookupColumns = new String[]{"GroupId", "UserId","ParentFolderId","Id"};
		
		/**
		 * Maximum folder depth for the files walk, taken from the DirectoryRetrievalDepth option
		 * (default 5); -1 removes the limit.
		 */
		private int directoryDepth;
		/**
		 * Maps an item id to the depth of its folder. On a files continuation page, open replaces
		 * it with the map stored in the record extras.
		 */
		private HashMap<String, Integer> depthById = new HashMap<>();
		/**
		 * Depth of the folder whose page is being read; it stays 0 unless open restores it from
		 * depthById.
		 */
		private int currentDepth = 0;
		
		/**
		 * Only the keys are checked, as lower-case entity names for which paging is off.
		 */
		private Hashtable pagingExclusions;
		private String[] internalColumnNames;
		
		protected boolean limitFitsOnePage = false;
		
			
				public Office365Query()
			{
				
			}
        
       
       
                 @Override
			public void open(ColumnRecord record) throws SchemaException
			{
				super.initialize(record);
				setDateFormat("yyyy-MM-dd'T'HH:mm:ss.fffZ");
				apiVersion = "4.0";
				pageSize = 999;
				ConnectorRegistry.register(config, options);		
				
				query = (QueryRequest) record.getObject("query");
				EntityDefinition entityDef = query.getEntity();
				entityName = entityDef.getName();
				pagingExclusions=buildPagingExclusions();
				queryParams = new UrlParams();
				expandAll=false;
				supportsSearch =false;
				supportsCount =true;
				// Control the directory paging depth
				directoryDepth = options.getInt("DirectoryRetrievalDepth", 5);
				// Computed from the name as given: "Users" lowercases to an excluded key and turns
				// paging off. A later rewrite of entityName does not change this flag.
				pagingEnabled = !pagingExclusions.containsKey(entityName.toLowerCase());
				UrlParams filterParams = new UrlParams(query.getStatement().getWhere());
				// Users and groups keep 999 and files get 5000; every other entity keeps the 999
				// set earlier, and this value also feeds the limitFitsOnePage check.
				if (entityName.equalsIgnoreCase("users") ||
					entityName.equalsIgnoreCase("groups"))
				{
					pageSize = 999;
				}
				else if (entityName.equalsIgnoreCase("files"))
				{
					pageSize = 5000;
				}
				String parentFolderId = PropertyUtils.getFilterValue(query.getStatement().getWhere(),"ParentFolderId");
				String userId = PropertyUtils.getFilterValue(query.getStatement().getWhere(),"UserId");
				String groupId = PropertyUtils.getFilterValue(query.getStatement().getWhere(),"GroupId");
				String planId = PropertyUtils.getFilterValue(query.getStatement().getWhere(),"PlanId");
				String parentReferencePath = PropertyUtils.getFilterValue(query.getStatement().getWhere(),"parentReference_path");
				
				boolean appOnly = ConnectorRegistry.isAppOnly(options); // App-only apps aren't allowed to use "me" URL segments
				
				StringBuilder builder = new StringBuilder();
				// Joins the internal names of collection columns with commas and splits them back,
				// so collection columns a and b give [a, b].
				for (ColumnDefinition column : PropertyUtils.findColumns(record, entityDef.getTable().getCatalog(), entityDef.getTable().getSchema(), entityName))
				{
					if (StringUtils.toBoolean(column.getProperty("other:iscollection"),false))
					{
						builder.append((builder.length() > 0 ? "," : "") + column.getProperty("other:internalcolumnname"));
					}
				}	
				internalColumnNames=StringUtils.split(builder.toString(), ",");
				
					
				if (StringUtils.equalsIgnoreCase(entityName, "messages") ||
                    StringUtils.equalsIgnoreCase(entityName, "events") ||
					StringUtils.equalsIgnoreCase(entityName, "conversations") ||
					StringUtils.equalsIgnoreCase(entityName, "groupmembers") ||
					StringUtils.equalsIgnoreCase(entityName, "files") || 
					StringUtils.equalsIgnoreCase(entityName, "contacts") || 
					StringUtils.equalsIgnoreCase(entityName, "eventoccurrences") ||
					StringUtils.equalsIgnoreCase(entityName, "calendars"))
				{
					String userPath = "";
					// When none of the three ids is given, only conversations fails; the other
					// entities leave endpointUrl unset here for the id or base handling below.
					if (StringUtils.isEmpty(userId) && StringUtils.isEmpty(parentFolderId) && StringUtils.isEmpty(groupId))
					{
						if (StringUtils.equalsIgnoreCase(entityName, "conversations")){
							throw ErrorFactory.create("500", "Column {0} is required", "GroupId");
						}
					}
					else
					{
						lookupMode = "entityhref";
                        

						// GroupId wins over UserId, and a UserId of "me" counts as absent; an
						// app-only caller with neither gets an empty path. Example: GroupId g1 and
						// ParentFolderId f2 for messages give baseUrl +
						// groups/g1/mailfolders/f2/messages.
						if (!StringUtils.isEmpty(groupId))
							userPath += "groups/" + groupId;
						else if (!StringUtils.isEmpty(userId) && !"me".equals(userId))
							userPath += "users/" + userId;
						else if (!appOnly)
							userPath += "me";				
						
						if (!StringUtils.isEmpty(parentFolderId))
							userPath += "/mailfolders/" + parentFolderId;
						if (StringUtils.equalsIgnoreCase(entityName, "files"))
						{
							entityName="drive/root/children";
						}
						// Group members are read from the group's members endpoint
						if (StringUtils.equalsIgnoreCase(entityName, "GroupMembers"))
						{
							endpointUrl = ConnectorRegistry.baseUrl + userPath + "/members";
						}
						else
						{
							endpointUrl = ConnectorRegistry.baseUrl + userPath + "/" + entityName.toLowerCase();	
						}
						requestUrl = endpointUrl;
						
					}
					// Occurrences need the event id and both ends of the range. The dates come
					// from findFilterValue, so range operators count, and the table href's {user}
					// becomes the built path or me.
					if (StringUtils.equalsIgnoreCase(entityName, "eventoccurrences"))
					{
						String eventsId = PropertyUtils.getFilterValue(query.getStatement().getWhere(),"events_id");		
						String endDateTime = findFilterValue(query.getStatement().getWhere(),"end_datetime");	
						String startDateTime = findFilterValue(query.getStatement().getWhere(),"start_datetime");		
			
					if(StringUtils.isEmpty(eventsId)|| StringUtils.isEmpty(endDateTime)|| StringUtils.isEmpty(startDateTime))
							throw ErrorFactory.create("500", "Columns {0} are required", "Events_Id, Start_DateTime and End_DateTime");
					
				endpointUrl = PropertyUtils.findTable(record,"EventOccurrences",true).getProperty("other:TableHref");
				if (!StringUtils.isEmpty(userPath)){			
					endpointUrl = endpointUrl.replace("{user}", userPath);
				}else{
					endpointUrl = endpointUrl.replace("{user}", "me");
				}
						
					}
				
				}
				
				
			
			
			
				String entityId = filterParams.getEntityId(entityName);
				// The {id} placeholder in the Plans href takes the URL-encoded group id.
				if (StringUtils.equalsIgnoreCase(entityName, "plans") && !StringUtils.isEmpty(groupId)){
					endpointUrl = requestUrl = PropertyUtils.findTable(record, "Plans", true).getProperty("other:TableHref")
							.replace("{id}", StringUtils.urlEncode(groupId));
					lookupMode = "search";
				}
				else if (StringUtils.equalsIgnoreCase(entityName, "tasks"))
				{
					// A task id addresses the task directly. Without one, a PlanId fills the Tasks
					// href; otherwise the caller's own planner root is used.
					if (!StringUtils.isEmpty(entityId)){
						lookupMode = "id";
						endpointUrl = requestUrl = ConnectorRegistry.baseUrl + "planner/tasks('" + StringUtils.urlEncode(entityId)+"')";
						supportsGetById = false;
					}else{
						lookupMode = "search";
						if (!StringUtils.isEmpty(planId)){
							endpointUrl = requestUrl =
									PropertyUtils.findTable(record, "Tasks", true).getProperty("other:TableHref")
											.replace("{id}", StringUtils.urlEncode(planId));
						}else{
							endpointUrl = requestUrl = ConnectorRegistry.baseUrl + "me/planner/";
						}
					}
				}

				else if(StringUtils.equalsIgnoreCase(entityName, "CalendarView"))
				{
					// All filter values are passed on as custom URL parameters, which are stored
					// in config further down.
					filterParams.normalize();
					filterParams.setCustomParams(filterParams.toQueryString());
					
					endpointUrl = PropertyUtils.findTable(record,entityName,true).getProperty("other:TableHref");
					
					String calendarId = PropertyUtils.getFilterValue(query.getStatement().getWhere(),"calendarid");
					// Missing placeholders fall back to the caller's default calendar: an href
					// such as users/{user}/calendars/{calendarid}/calendarView with neither filter
					// becomes me/calendar/calendarView.
					if (!StringUtils.isEmpty(calendarId)){	
						endpointUrl = endpointUrl.replace("{calendarid}", calendarId);
					}else{
						endpointUrl = endpointUrl.replace("calendars/{calendarid}", "calendar");
					}
						
					if (!StringUtils.isEmpty(userId)){			
						endpointUrl = endpointUrl.replace("{user}", userId);
					}else{
						endpointUrl = endpointUrl.replace("users/{user}", "me");
					}
					requestUrl = endpointUrl;
					lookupMode = "entityhref";
					sortable = false;
				}
				
				
				else if (!StringUtils.isEmpty(entityId)){
					lookupMode = "id";
					supportsGetById = false;
					// An endpoint built above is kept. Otherwise the URL is baseUrl, then me/
					// (except for users, groups or app-only callers), then the entity, so contacts
					// with id c1 and no user filter gives baseUrl + me/contacts/c1.
					if (StringUtils.isEmpty(endpointUrl)){
						endpointUrl = ConnectorRegistry.baseUrl;
						if (!StringUtils.equalsIgnoreCase(entityName, "users") && !StringUtils.equalsIgnoreCase(entityName, "groups") && !appOnly)
							endpointUrl += "me/";

						endpointUrl += entityName.toLowerCase();
					}
					// For occurrences, the id goes into the {id} token and the filters travel as a
					// query string instead of a path suffix; the result is then read as an entity
					// set.
					if(StringUtils.equalsIgnoreCase(entityName, "eventoccurrences")){
						endpointUrl = StringUtils.replaceToken(endpointUrl, "{id}", entityId);
						filterParams.normalize();
						endpointUrl = endpointUrl + '?' + filterParams.toQueryString();
					}
					else{
						endpointUrl = endpointUrl + '/' + entityId;
					}
					if (!appOnly && StringUtils.equalsIgnoreCase(entityName, "files"))
					{
						endpointUrl = ConnectorRegistry.baseUrl + "me/drive/items/" + entityId;
					}
					requestUrl = endpointUrl;
					resultType = "Singleton";

					if(StringUtils.equalsIgnoreCase(entityName, "eventoccurrences")){
						lookupMode = "direct";
						resultType = "EntitySet";
					}
				}

			
				
				// Users and messages request expansion, and a user fetched by id switches from id
				// lookup to entityhref.
				if (StringUtils.equalsIgnoreCase(entityName, "users") || StringUtils.equalsIgnoreCase(entityName, "messages"))
				{
					this.expandAll = true;
					queryParams.addOption("ExpandAll");
					if (StringUtils.equalsIgnoreCase(entityName, "users") && !StringUtils.isEmpty(entityId))
					{
						lookupMode="entityhref";
					}
				}
				
				queryParams.setKeyColumns(lookupColumns);
				queryParams.setIncludeKeys(true);
				if (!StringUtils.isEmpty(filterParams.getCustomParams())){
					config.set("customurlparams",filterParams.getCustomParams());
				}
				
				if (StringUtils.equalsIgnoreCase(entityName, "Files"))
				{
					// On a continuation page, rows@next is split after drives/ and its third
					// /-separated segment is taken. For a URL built by queueChildFolder
					// (drives/<drive>/items/<id>/children), that segment is the folder's item id,
					// which is the key in depthById.
					if(!StringUtils.isEmpty(context.getString("rows@next")) && StringUtils.split(record.getString("rows@next"), ConnectorRegistry.baseUrl + "drives/").length > 1){
						String driveId = StringUtils.split(record.getString("rows@next"), ConnectorRegistry.baseUrl + "drives/")[1];
						driveId = StringUtils.split(driveId, "/")[2];
						depthById = (HashMap<String, Integer>) ExtraData.get(ExtraData.extrasOf(record), "depthById");
						if(depthById != null && depthById.size() != 0 && depthById.containsKey(driveId)){
							// A link without skiptoken is the first page of a queued folder, so
							// its entry is consumed. With skiptoken, more pages of that folder
							// follow and the entry stays for them.
							if (!StringUtils.contains(record.getString("rows@next"), "skiptoken", true)){
								currentDepth = depthById.remove(driveId);
							} else {
								currentDepth = depthById.get(driveId);
							}
							
						}
					} else if (!StringUtils.isEmpty(parentReferencePath) && StringUtils.isEmpty(context.getString("rows@next"))){
						// On a first request with a parentReference_path filter, this reads the
						// children of that path in the caller's drive.
						endpointUrl = ConnectorRegistry.baseUrl + "me" + parentReferencePath + ":/children";
						requestUrl = endpointUrl;
					}
				}
				// A limit that fits in one page sets limitFitsOnePage, which turns off
				// client-side paging in useClientSidePaging.
				if(query.getStatement().getLimit() > 0 && query.getStatement().getLimit() <= pageSize && pageSize>0){
					// For example, LIMIT 100 with pageSize 999 sets the flag, while LIMIT 1000 or
					// no limit (0) does not.
					limitFitsOnePage=true;
				}
				try
				{
					super.execute(record);
				} 
				catch (SchemaException ex)
				{
					String message = StringUtils.getMessage(ex);
					// These messages, or a 404 status, become ResourceNotFoundException; the
					// app-only message counts only for app-only callers. A permissions error on
					// plans returns normally, and anything else is rethrown as is.
					if (message.contains("Resource could not be discovered.") ||
						message.contains("User's mysite not found") ||
						(message.contains("App Only access is not allowed for target resource") && appOnly) ||
						message.contains("REST API is not yet supported for this mailbox") ||
						message.contains("Id is malformed.") ||
						message.contains("Id must be non-empty.") || 
						message.contains("UnknownError") ||
						message.contains("ErrorItemNotFound") ||
						message.contains("ErrorFolderNotFound") ||
						message.contains("MailboxNotEnabledForRESTAPI") ||
						StringUtils.equalsIgnoreCase(ex.getStatusCode(), "404"))
					{								
						throw new ResourceNotFoundException(message);
					}
					else if (StringUtils.equalsIgnoreCase(entityName, "plans") && message.contains("You do not have the required permissions to access this item."))
					{
						// Missing permissions on plans are ignored
					}
					else
					{
						throw ex;
					}
				}
			}
			
			
	
			
			/**
			 * Returns a new table on each call, and open lowercases entity names before looking
			 * them up.
			 */
			protected static Hashtable buildPagingExclusions()
			{
				Hashtable hashtable=new Hashtable();
				hashtable.put("files", Boolean.valueOf(true));
				hashtable.put("users", Boolean.valueOf(true));
				hashtable.put("groups", Boolean.valueOf(true));
				hashtable.put("tasks", Boolean.valueOf(true));
				hashtable.put("eventoccurrences", Boolean.valueOf(true));
				hashtable.put("groupmembers",Boolean.valueOf(true));
				return hashtable;
			}
			
			 /**
			  * Searches the WHERE tree for a literal compared with columnName, matching names
			  * without regard to case. AND nodes are searched left, then right, and the first hit
			  * wins; other logical operators yield null, and the column may sit on either side.
			  * For start_datetime >= X AND end_datetime < Y, asking for start_datetime returns X.
			  */
			 public static String findFilterValue(FilterExpression filter, String columnName) {
					String value = null;
			        if (filter == null)
			        	return value;
					
				
					if (filter instanceof LogicalFilter) 
					{
						LogicalFilter combinedFilter = (LogicalFilter)filter;
					    if (combinedFilter.getOperator() == LogicalOperator.And) 
					    {
					    	value = findFilterValue(combinedFilter.getLeft(), columnName);
					    	if (value == null) 
					    	{
					    		value = findFilterValue(combinedFilter.getRight(), columnName);
					    	}
				       }
					} 
					else if (filter instanceof ComparisonFilter) 
					{
						ComparisonFilter comparisonFilter = (ComparisonFilter)filter;
					    // Accepted operators: = for any column, >, >= for Start_DateTime and <, <= for End_DateTime
					    if ((comparisonFilter.getOperator() == ComparisonOperator.EQUAL) ||
					         (((comparisonFilter.getOperator() == ComparisonOperator.BIGGER) || (comparisonFilter.getOperator() == ComparisonOperator.BIGGER_EQUAL)) &&
					          (StringUtils.equalsIgnoreCase("Start_DateTime", columnName))) ||
					        (((comparisonFilter.getOperator() == ComparisonOperator.SMALLER) || (comparisonFilter.getOperator() == ComparisonOperator.SMALLER_EQUAL)) &&
						    (StringUtils.equalsIgnoreCase("End_DateTime", columnName))))
					    {
					        if (((comparisonFilter.getLeft() instanceof ColumnRef)  &&
					        (StringUtils.equalsIgnoreCase(((ColumnRef)comparisonFilter.getLeft()).getName(), columnName))) &&
					        (comparisonFilter.getRight() instanceof LiteralValue))
					        {
				           value =  ((LiteralValue)comparisonFilter.getRight()).getValue().asString(null);		
					        }
					        else if (((comparisonFilter.getRight() instanceof ColumnRef) &&
					        		(StringUtils.equalsIgnoreCase(((ColumnRef)comparisonFilter.getRight()).getName(), columnName))) &&
					        		(comparisonFilter.getLeft() instanceof LiteralValue)) 
					        {
					        	value =  ((LiteralValue)comparisonFilter.getLeft()).getValue().asString(null);
				           	}
					    }								
					 }
					return value;
					
			}
			 
			 @Override
				public void processRow(MetadataRow row) throws SchemaException
				{
				    // Non-empty values of collection columns are rewritten through
				    // normalizeBoolean before the base class sees the row.
				    for (String column : internalColumnNames)
				    {
				        if (!StringUtils.isEmpty(row.get(column))){
				        	row.set(column,StringUtils.normalizeBoolean(row.get(column),false));
				        }
				    }
				 
					if (StringUtils.equalsIgnoreCase(entityName, "files"))
					{
						// A non-empty folder_childCount marks a folder, and its children are
						// queued as another page; the depth is recorded for every files row.
						if (!StringUtils.isEmpty(row.get("folder_childCount")))
						{
							queueChildFolder(row); 
						}
						recordParentDepth(row);
					}
					else if (StringUtils.equalsIgnoreCase(entityName, "messages"))
		            {
		                String type = row.get("@odata.type");
		                // Rows that carry an @odata.type are flagged as event messages.
		                row.set("IsEventMessage",StringUtils.isEmpty(type) ? "false" : "true");
		            }
					super.processRow(row);
				}
			 
			 private void queueChildFolder(MetadataRow row) throws SchemaException {
				    // With the default depth 5, folders read at depths 0 to 4 queue their children
				    // at depths 1 to 5, and folders at depth 5 queue nothing.
				    if (currentDepth < directoryDepth || directoryDepth == -1)
				    {
					    String id = row.get("id");
					    // Overwrites the endpointUrl field with the child listing URL; open later
					    // parses this same id-based shape back out of rows@next.
					    endpointUrl = ConnectorRegistry.baseUrl + "drives/" + row.get("parentReference_driveId") + "/items/" + id + "/children";
						
						depthById.put(id, currentDepth + 1);
						// Saved to the context extras on each change so that open can restore it
						// on the next page request.
						ExtraData.put(ExtraData.extrasOf(context), "depthById", depthById);
						
					    PageProvider pageProvider = (PageProvider)context.getObject("pageprovider");
					    pageProvider.addPage(endpointUrl);
					    
				    }
			 }
			 
			private void recordParentDepth(MetadataRow row) throws SchemaException {
				// When a row carries a next-page link, the parent folder's id is mapped to the
				// current depth. That folder's later pages, which open recognises by skiptoken,
				// then resume at the same depth.
				String nextPage = row.get("meta:nextpage");
				if (!StringUtils.isEmpty(nextPage))
				{
				    String id = row.get("parentReference_id");
					if (!StringUtils.isEmpty(id)){
						depthById.put(id, currentDepth);
						ExtraData.put(ExtraData.extrasOf(context), "depthById", depthById);
					}
				}
			}
				 
		@Override
		protected boolean useClientSidePaging()
			{
				// True only when the entity is not excluded, the limit does not fit in one page,
				// and the UseClientSidePaging option (default false) is on.
				return !(this.pagingExclusions.containsKey(this.entityName.toLowerCase()) || limitFitsOnePage) && this.options.getBoolean("UseClientSidePaging", false);			
			}
	}
