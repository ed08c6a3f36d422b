/*
 * Turns contacts HTTP response JSON into domain objects and, along the way, rewrites the per-staff
 * cache in AppVersionStore. parseContacts reads code and msg, and only for code 200 walks the data
 * object: structure (super, current and subordinate departments with their staff), permission,
 * contacts, tabs, moreFunctions and business_structure. Each store section is cleared for staffNo
 * only when its JSON part is present, and the whole result is then saved in one call.
 * parseUsualContacts does the same for the frequently used contacts list. Both share parseDep for
 * department fields and parseStaffList, which drops the entry whose staffNo equals the caller's
 * own.
 */
package com.solronix.business.tools;

import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solronix.business.cache.db.AppVersionStore;
import com.solronix.business.domain.http.contacts.CurrentDepList;
import com.solronix.business.domain.http.contacts.Data;
import com.solronix.business.domain.http.contacts.Dep;
import com.solronix.business.domain.http.contacts.HttpContactsDomain;
import com.solronix.business.domain.http.contacts.HttpUsualContactsDomain;
import com.solronix.business.domain.http.contacts.Permission;
import com.solronix.business.domain.http.contacts.StaffContact;
import com.solronix.business.domain.http.contacts.Structure;
import com.solronix.business.domain.http.contacts.SubordinateDepList;
import com.solronix.business.domain.http.contacts.SuperDepList;
import com.solronix.business.domain.http.contacts.UsualContacts;

import java.util.ArrayList;
import java.util.List;

/**
 *	通讯录模块JSON解析工具类
 */
public class ContactsJsonParser {


	/**
	 * 解析获取通讯录数据JSON
	 * @param responeString JSON字符串
	 * @return 组装好的HTTPContacts对象
	 */
	public static HttpContactsDomain parseContacts(String responeString, AppVersionStore dataStore, String staffNo) {
		// Returned even for non-200 codes; in that case only code and msg are filled and data
		// stays unset.
		HttpContactsDomain contacts             = new HttpContactsDomain();
		JsonParser jsonParser                   = new JsonParser();
		JsonObject jsonObject;
		try {
			// Malformed JSON or a top level that is not an object throws here, and the method
			// returns null before touching the store, so callers must check for null.
			jsonObject                          = jsonParser.parse(responeString).getAsJsonObject();
		} catch (Exception e) {
			return null;
		}
		// These start empty so that the store and the returned Data get non-null containers even
		// when the JSON leaves a part out.
		Data data                               = new Data();
		Structure structure                     = new Structure();
		SuperDepList superDepList               = new SuperDepList();
		CurrentDepList currentDepList           = new CurrentDepList();
		List<SubordinateDepList> subordinateDepLists
												= new ArrayList<SubordinateDepList>();
		List<Permission> permissions            = new ArrayList<Permission>();
		List<StaffContact> staffContacts        = new ArrayList<StaffContact>();

		// Only parsing is guarded; a missing "code" or "msg" key makes get return null and this
		// line throws.
		contacts.code = jsonObject.get("code").getAsInt();
		contacts.msg = jsonObject.get("msg").getAsString();

		// Any other code skips every store call and returns with data unset.
		if (jsonObject.get("code").getAsInt() == 200) {
			//code == 200 并且 data 部分不为null对数据库相关数据进行增删改操作
			JsonObject dataObject   = jsonObject.getAsJsonObject("data");

			// Stay empty strings when the keys are absent.
			String tabs = "";
			String moreFunctions = "";
			// With no data object the code still falls through to saveContactsData, passing the
			// empty defaults.
			if (dataObject != null) {           
				// An explicit JSON null is a JsonNull rather than Java null, so it passes this
				// check and getAsString then throws.
				if (dataObject.get("sign") != null) {
					data.setSign(dataObject.get("sign").getAsString());
				}
				if (dataObject.get("flag") != null) {
					data.setFlag(dataObject.get("flag").getAsString());
				}
                if (dataObject.get("role") != null) {
                    data.setRole(dataObject.get("role").getAsString());
                }
				JsonObject structureObject		= dataObject.getAsJsonObject("structure");
				if (structureObject != null) {
					// Clearing happens as soon as a structure object exists, so even an empty
					// structure wipes the cached one before saveContactsData writes the new
					// result.
					dataStore.clearStructure(staffNo);
					JsonObject superDepListObject   = structureObject.getAsJsonObject("superDepList");
					if (superDepListObject != null) {
						// parseDep yields a blank Dep when "dep" is absent and null when it lacks
						// departmentId.
						superDepList.setDep(parseDep(superDepListObject.getAsJsonObject("dep")));
						JsonArray staffArray	    = superDepListObject.getAsJsonArray("staffList");
						// When staffList is absent or empty, the staff list is left unset rather
						// than set to an empty list.
						if (staffArray != null && staffArray.size() > 0) {
							superDepList.setStaffList(parseStaffList(staffArray, staffNo));
						}
					}
					JsonObject currentDepObject     = structureObject.getAsJsonObject("currentDepList");
					if (currentDepObject != null) {
						currentDepList.setDep(parseDep(currentDepObject.getAsJsonObject("dep")));
						JsonArray staffArray        = currentDepObject.getAsJsonArray("staffList");
						if (staffArray != null && staffArray.size() > 0) {
							currentDepList.setStaffList(parseStaffList(staffArray, staffNo));
						}
					}
					JsonArray subordinateArray      = structureObject.getAsJsonArray("subordinateDepList");
					if (subordinateArray != null && subordinateArray.size() > 0) {
						// Each array entry becomes its own SubordinateDepList in array order; an
						// entry that is not a JSON object makes getAsJsonObject throw.
						for (int i = 0; i < subordinateArray.size(); i++) {
							SubordinateDepList subordinateDep   = new SubordinateDepList();
							JsonObject subordinateObject        = subordinateArray.get(i).getAsJsonObject();
							subordinateDep.setDep(parseDep(subordinateObject.getAsJsonObject("dep")));
							JsonArray staffArray    = subordinateObject.getAsJsonArray("staffList");
							if (staffArray != null && staffArray.size() > 0) {
								subordinateDep.setStaffList(parseStaffList(staffArray, staffNo));
							}
							subordinateDepLists.add(subordinateDep);
						}
					}
				}
				JsonArray permissionArray   = dataObject.getAsJsonArray("permission");
				if (permissionArray != null) {
					// The clear runs even for an empty array, so "permission": [] empties the
					// cached permissions, while a missing key keeps them.
					dataStore.clearPermissions(staffNo);
					if (permissionArray.size() > 0) {
						for (int i = 0; i < permissionArray.size(); i++) {
							Permission permission   = new Permission();
							JsonObject authority	= permissionArray.get(i).getAsJsonObject();
							// authName, parentRoleId and roleId are all required in every entry.
							permission.setAuthName(authority.get("authName").getAsString());
							permission.setParentRoleId(authority.get("parentRoleId").getAsString());
							permission.setRoleId(authority.get("roleId").getAsString());
							permissions.add(permission);
						}
					}
				}
				JsonArray contactsArray     = dataObject.getAsJsonArray("contacts");
				if (contactsArray != null) {
					// Same rule as permissions: an empty array clears the cached contacts, and a
					// missing key leaves them.
					dataStore.clearContacts(staffNo);
					if (contactsArray.size() > 0) {
						// The caller's own entry is filtered out by parseStaffList.
						staffContacts       = parseStaffList(contactsArray, staffNo);
					}
				}

                //解析工作台权限标签数据
				if(dataObject.get("tabs") != null){
					tabs       = dataObject.get("tabs").getAsString();
				}
                //解析更多权限标签数据
                if(dataObject.get("moreFunctions") != null){
                    moreFunctions  	  = dataObject.get("moreFunctions").getAsString();
                }


                //解析业务隶属结构并入库
                JsonObject businessStructureObject		= dataObject.getAsJsonObject("business_structure");
                // Unlike structure, each slot here is itself the department object and is parsed
                // directly. Each Dep is tagged with its slot name, so one flat list can carry all
                // three levels.
                if (businessStructureObject != null) {
                    List<Dep> deps                  = new ArrayList<Dep>();
                    JsonObject businessDepObject    = businessStructureObject.getAsJsonObject("superDepList");
                    if (businessDepObject != null) {
                        // A department without departmentId comes back null and is skipped.
                        Dep dep                     = parseDep(businessDepObject);
                        if (dep != null) {
                            dep.setStructure("superDepList");
                            deps.add(dep);
                        }
                    }
                    JsonObject currentDepObject     = businessStructureObject.getAsJsonObject("currentDepList");
                    if (currentDepObject != null) {
                        Dep dep                     = parseDep(currentDepObject);
                        if (dep != null) {
                            dep.setStructure("currentDepList");
                            deps.add(dep);
                        }
                    }
                    JsonArray subordinateArray      = businessStructureObject.getAsJsonArray("subordinateDepList");
                    if (subordinateArray != null && subordinateArray.size() > 0) {
                        for (int i = 0; i < subordinateArray.size(); i++) {
                            Dep dep                 = parseDep(subordinateArray.get(i).getAsJsonObject());
                            if (dep != null) {
                                dep.setStructure("subordinateDepList");
                                deps.add(dep);
                            }
                        }
                    }
                    // deps is never null here; when no department survived, saveBusinessDeps is
                    // not called, and there is no clear step, so previously saved business
                    // departments remain.
                    if (deps != null && deps.size() > 0) {
                        dataStore.saveBusinessDeps(deps);
                    }
                }
			}
			structure.setSuperDepList(superDepList);
			structure.setCurrentDepList(currentDepList);
			structure.setSubordinateDepList(subordinateDepLists);

			// Runs for every 200 response, with whatever was parsed plus the empty defaults for
			// parts that were missing.
			dataStore.saveContactsData(staffNo,
					structure, 
					permissions,
					staffContacts
					);
			
			// data already holds sign, flag and role from above.
			data.setStructure(structure);
			data.setPermission(permissions);
			data.setContacts(staffContacts);
			data.setTabs(tabs);
            data.setMoreFunctions(moreFunctions);
			contacts.setData(data);
		}
		return contacts;
	}    


	/**
	 * 解析获取常用联系人数据JSON
	 * @param responeString JSON字符串
	 * @return 组装好的HTTPContacts对象
	 */
	public static HttpUsualContactsDomain parseUsualContacts(String responeString,
												  AppVersionStore dataStore,
												  String staffNo){
		HttpUsualContactsDomain usualContacts       = new HttpUsualContactsDomain();
		JsonParser 				jsonParser          = new JsonParser();
		JsonObject 				jsonObject;
		UsualContacts 			contacts            = new UsualContacts();

		try {
			// Parse failure prints the stack trace and returns null, so the store is not touched.
			jsonObject              = jsonParser.parse(responeString).getAsJsonObject();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		List<StaffContact> staffContacts            = new ArrayList<StaffContact>();
		if (jsonObject != null) {
			// As in parseContacts, a missing "code" or "msg" throws here.
			usualContacts.code = jsonObject.get("code").getAsInt();
			usualContacts.msg = jsonObject.get("msg").getAsString();

			// A non-200 response returns with data unset and the cache untouched.
			if (jsonObject.get("code").getAsInt() != 200) {
				return usualContacts;
			}
			JsonObject dataObject   = jsonObject.getAsJsonObject("data");
			if (dataObject != null) {
				// Here "sign" is required whenever data exists; it has no null check.
				contacts.setSign(dataObject.get("sign").getAsString());
				JsonArray contactsArray		= dataObject.getAsJsonArray("contacts");
				// The clear runs before the array is checked, so an absent or empty contacts array
				// empties the cache and saveUsualContacts is skipped.
				dataStore.clearContacts(staffNo);
				if (contactsArray != null && contactsArray.size() > 0) {
					staffContacts   = parseStaffList(contactsArray, staffNo);
					dataStore.saveUsualContacts(staffNo, staffContacts);
				}
			}
		}
		// Without a data object, the result still carries an empty contacts list and no sign.
		contacts.setContacts(staffContacts);
		usualContacts.setData(contacts);

		return usualContacts;
	}



	/**
	 * 解析获取部门消息JSON
	 * @param depObject 部门数据JSON对象
	 * @return 组装好的Dep对象
	 */
	private static Dep parseDep(JsonObject depObject) {
		// There are three outcomes. A null input gives a blank Dep, not null. An object without
		// departmentId gives null. Otherwise the four fields are copied, and departmentName,
		// parentDepartmentId and parentDepartmentName must all be present or getAsString throws.
		Dep dep         = new Dep();
		if (depObject != null) {
			if(depObject.get("departmentId") == null){
				dep     = null;
			}else{
				dep.setDepartmentId(depObject.get("departmentId").getAsString());
				dep.setDepartmentName(depObject.get("departmentName").getAsString());
				dep.setParentDepartmentId(depObject.get("parentDepartmentId").getAsString());
				dep.setParentDepartmentName(depObject.get("parentDepartmentName").getAsString());
			}
		}
		return dep;
	}


	/**
	 * 解析员工列表JSON转员工列表List(不包含自己)
	 * @param userArray     员工列表JSON数据
	 * @param staffNo       自己的员工编码
	 * @return              List<StaffContact>
	 */
	private static List<StaffContact> parseStaffList(JsonArray userArray, String staffNo) {
		List<StaffContact> staffContacts    = new ArrayList<StaffContact>();
		for(int i = 0; i < userArray.size(); i++){
			StaffContact staffContact = new StaffContact();
			JsonObject staffObject = userArray.get(i).getAsJsonObject();
			// Entries whose staffNo equals the caller's are skipped. For example, a three-entry
			// array that includes the caller's own number yields two contacts. Every kept entry
			// must carry all seven fields read below.
			if (!TextUtils.equals(staffObject.get("staffNo").getAsString(), staffNo)) {
				staffContact.setGender(staffObject.get("gender").getAsString());
				staffContact.setPhoneNumber(staffObject.get("phoneNumber").getAsString());
				staffContact.setPhotoUrl(staffObject.get("photoUrl").getAsString());
				staffContact.setPost(staffObject.get("post").getAsString());
				staffContact.setStaffName(staffObject.get("staffName").getAsString());
				staffContact.setStaffNo(staffObject.get("staffNo").getAsString());
				staffContact.setDepartmentName(staffObject.get("departmentName").getAsString());
				staffContacts.add(staffContact);
			}
		}
		return staffContacts;
	}    


}
