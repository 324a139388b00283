/*
 * Reads users and roles from an LDAP directory through JNDI and checks user credentials against
 * it. Every base DN, object class, naming attribute, count limit, connection setting and attribute
 * mapping comes from a properties file on the classpath. The constructor loads that file and then
 * calls setUserProperties, which builds shared static maps from logical field names to LDAP
 * attribute names or to fixed values; the conversions into field maps depend on those maps being
 * built first. Each lookup method opens its own context, builds a filter from configured names and
 * escaped caller values, searches, and closes the context in a finally block. Results come back
 * either as bare names, meaning the value of each entry's first RDN, or as per-entry maps filled
 * by initUserFromAttr and initRoleFromAttr.
 */
package com.calmelix.external.auth;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Rdn;

/**
 * An instance carries its loaded properties in p. The attribute maps and attribute-name arrays are
 * static, so every instance shares them, and each instance whose properties load replaces them for
 * all instances.
 */
public class ExternalSchemaImpl implements ExternalSchema{

	/**
	 * Configuration loaded by the constructor. Lookups read connection settings, base DNs, object
	 * classes, naming attributes and count limits from it by key, and call toString on the result.
	 * A key missing from the file therefore makes that lookup throw NullPointerException instead
	 * of using a default.
	 */
	public Properties p = null;
	/**
	 * Maps each logical user field to the LDAP attribute that holds it, for fields configured with
	 * a plain attribute name. setUserProperties builds it and initUserFromAttr reads it.
	 */
	public static Map<String,Object> LDAP_USERS_MAPPED_ATTR;
	/**
	 * Maps each user option or department to a fixed value, for options written as <<value>> in
	 * the properties. initUserFromAttr uses it when the field has no attribute mapping or the
	 * entry lacks that attribute.
	 */
	public static Map<String,Object> STATIC_LDAP_USERS_MAPPED_ATTR;
	/**
	 * Role counterpart of LDAP_USERS_MAPPED_ATTR, built from the role.-prefixed keys and read by
	 * initRoleFromAttr.
	 */
	public static Map<String,Object> LDAP_ROLES_MAPPED_ATTR;
	/**
	 * Role counterpart of STATIC_LDAP_USERS_MAPPED_ATTR; it holds the fixed role option values and
	 * the Default department.
	 */
	public static Map<String,Object> STATIC_LDAP_ROLES_MAPPED_ATTR;
	/**
	 * Attribute names requested in user searches. They are the values of LDAP_USERS_MAPPED_ATTR in
	 * HashMap iteration order, so options configured as fixed values are never asked of the
	 * server.
	 */
	public static String[] LDAP_USERS_ATTRIBUTES;
	/**
	 * Attribute names requested in role searches, taken from the values of LDAP_ROLES_MAPPED_ATTR.
	 */
	public static String[] LDAP_ROLES_ATTRIBUTES;

	/**
	 * Loads ldapProperties.properties and builds the static maps from it. If load throws an
	 * IOException, the trace is printed and setUserProperties is skipped. The static maps then
	 * keep whatever an earlier instance built, or stay null if none did.
	 */
	public ExternalSchemaImpl(){

		p = new Properties();
		try {
			// getResourceAsStream returns null when the file is not on the classpath.
			// Properties.load then throws NullPointerException, which neither catch clause
			// handles, so construction fails.
			InputStream in = ExternalSchemaImpl.class.getClassLoader().getResourceAsStream("ldapProperties.properties");
			p.load(in);
			in.close();
			// This call has to finish before any user or role entry is converted, because
			// initUserFromAttr and initRoleFromAttr dereference the static maps it assigns.
			setUserProperties(p);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} 

	}
	
	/**
	 * Works in two stages. First an admin search collects the first-RDN value of every matching
	 * user entry. Then getUserProperties searches again by those names and returns each entry's
	 * mapped fields. A NamingException here prints its trace and yields null, and a null from
	 * getUserProperties passes straight through.
	 */
	@Override
	public List<Map<String,Object>> getAllUsers() {

		DirContext dir = null;
		try{

			dir = getInitialLdapContext();

			// The search runs over the whole subtree below userBaseDN.
			String subContext = p.getProperty("userBaseDN").toString();
			String objClassExpr = "objectClass="+p.getProperty("userObject").toString();
			// Example: with userObject person and userUid uid, the finished filter reads
			// (&(objectClass=person)(uid= *)).
			String pattern = p.getProperty("userUid").toString() + "= *";
			String filter = "(&(" + objClassExpr + ")(" + pattern + ")" + ")";

			//SearchControls to control the retrieval
			SearchControls controls = new SearchControls();
			// The limit comes from usersCount. A non-numeric value throws NumberFormatException,
			// which the NamingException clause does not catch, so it propagates after the finally
			// block closes dir. In JNDI a limit of 0 means no client-side limit.
			controls.setCountLimit(Integer.valueOf(p.getProperty("usersCount").toString()).intValue());
			controls.setReturningAttributes(LDAP_USERS_ATTRIBUTES);
			controls.setSearchScope(SearchControls.SUBTREE_SCOPE);

			// The admin context dir stays open while getUserProperties opens and closes a second
			// context; dir is closed in the finally block after the list is returned. If this
			// first search finds nothing, the empty array makes getUserProperties fall back to a
			// filter on the object class alone.
			return getUserProperties(search(subContext,filter,controls,dir),LDAP_USERS_ATTRIBUTES,"","");

		}
		catch (NamingException ne){
			ne.printStackTrace();
		}
		finally{
			// The finally block closes the context on success and on failure alike. A failure
			// while closing is only printed and does not change the returned value.
			try{
				if (dir != null){
					dir.close();
					dir = null;
				}
			}
			catch (NamingException e){
				e.printStackTrace();
			}
		}
		// This line is reached only after a NamingException, so callers must be ready for null
		// rather than an empty list.
		return null;
	}

	/**
	 * Mirrors getAllUsers for roles, using roleBaseDN, roleObject, roleUid and the rolesCount
	 * limit. The names found are passed to getRoleAndProperties, which searches again requesting
	 * LDAP_ROLES_ATTRIBUTES.
	 */
	@Override
	public List<Map<String,Object>> getAllRoles() {

		DirContext dir = null;
		try{

			dir = getInitialLdapContext();

			String subContext = p.getProperty("roleBaseDN").toString();
			String objClassExpr = "objectClass=" + p.getProperty("roleObject").toString();
			String pattern = p.getProperty("roleUid").toString() + "= *";
			// Example: with roleObject groupOfNames and roleUid cn, the filter reads
			// (&(objectClass=groupOfNames)(cn= *)).
			String filter = "(&(" + objClassExpr + ")(" + pattern + ")" + ")";

			//SearchControls to control the retrieval
			SearchControls controls = new SearchControls();
			// rolesCount must parse as an integer; otherwise NumberFormatException escapes the
			// NamingException clause.
			controls.setCountLimit(Integer.valueOf(p.getProperty("rolesCount").toString()).intValue());
			controls.setReturningAttributes(LDAP_ROLES_ATTRIBUTES);
			controls.setSearchScope(SearchControls.SUBTREE_SCOPE);

			// As with users, an empty first search gives getRoleAndProperties an empty array, and
			// it then searches for every entry of the role object class.
			return getRoleAndProperties(search(subContext,filter,controls,dir),LDAP_ROLES_ATTRIBUTES,"");

		}
		catch (NamingException ne){
			ne.printStackTrace();
		}
		finally{
			try{
				if (dir != null){
					dir.close();
					dir = null;
				}
			}
			catch (NamingException e){
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Returns the members of the named role. It matches role entries whose roleUid equals the
	 * escaped role, reads their memberUid attribute and reduces each value with getName. Example:
	 * a member value uid=alice,ou=people,dc=example,dc=com becomes alice. Any NamingException
	 * yields null.
	 */
	@Override
	public String[] selectUsersOfRole(String role, String department) {

		DirContext dir = null;
		try{

			dir = getInitialLdapContext();

			String subContext =p.getProperty("roleBaseDN").toString();
			// Example: role Sales(EU) with roleUid cn gives (&(cn=Sales\28EU\29)). The filter
			// matches on the name alone, with no objectClass term, so any entry with that value
			// under roleBaseDN counts.
			String filter = "(&(" + p.getProperty("roleUid").toString() + "=" + escapeFilterValue(role) +"))";
			//SearchControls to control the retrieval
			SearchControls controls = new SearchControls();
			controls.setCountLimit(Integer.valueOf(p.getProperty("rolesCount").toString()).intValue());

			// Only the member attribute is requested, since that is the only attribute
			// searchMembers reads.
			String[] retAttrs = new String[] {p.getProperty("memberUid").toString()};
			controls.setReturningAttributes(retAttrs);

			// No search scope is set here, so SearchControls keeps its default one-level scope.
			// Only direct children of roleBaseDN are searched, unlike the subtree searches in the
			// other lookups.
			return searchMembers(subContext,filter,controls,dir);
		}
		catch (NamingException ne){
			ne.printStackTrace();
		}
		finally{
			try{
				if (dir != null){
					dir.close();
					dir = null;
				}
			}
			catch (NamingException e){
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Returns the first-RDN values of the role entries whose memberUid attribute holds this user's
	 * DN. Only entry names are needed, so the empty returning-attributes array asks the server for
	 * no attributes at all. Any NamingException yields null.
	 */
	@Override
	public String[] selectRolesOfUser(String user, String department) {

		DirContext dir = null;
		try
		{
			dir = getInitialLdapContext();

			String subContext =p.getProperty("roleBaseDN").toString();

			// The DN has the form <userUid>= value, <userBaseDN>, with a space after the equals
			// sign and after the comma. Rdn.escapeValue runs first so DN special characters are
			// backslash-escaped. escapeFilterValue then turns those backslashes into \5c so they
			// reach the server as literal characters in the filter. Example: user a,b becomes a\,b
			// and then a\5c,b.
			String userDN = p.getProperty("userUid").toString() + "= " + escapeFilterValue(Rdn.escapeValue(user)) + ", " + p.getProperty("userBaseDN").toString();
			String objClassExpr = "objectClass=" + p.getProperty("roleObject").toString();
			// Example: with roleObject groupOfNames, memberUid member, userUid uid and userBaseDN
			// ou=people,dc=example,dc=com, user alice gives
			// (&(objectClass=groupOfNames)(member=uid= alice, ou=people,dc=example,dc=com)).
			String filter = "(&(" + objClassExpr + ")(" + p.getProperty("memberUid").toString() + "=" + userDN + ")" + ")";

			//SearchControls to control the retrieval
			SearchControls controls = new SearchControls();
			controls.setCountLimit(Integer.valueOf(p.getProperty("rolesCount").toString()).intValue());
			String[] retAttr = new String[]{};
			controls.setReturningAttributes(retAttr);
			controls.setSearchScope(SearchControls.SUBTREE_SCOPE);

			// search reduces every matched entry to its first-RDN value. The subtree scope also
			// reaches role entries nested below roleBaseDN.
			return search(subContext,filter,controls,dir);

		}catch (NamingException ne){
			ne.printStackTrace();
		}
		finally{
			try{
				if (dir != null){
					dir.close();
					dir = null;
				}
			}
			catch (NamingException e){
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Checks credentials by binding to the directory as the user's DN with the given password.
	 * When userSetting is true, it also looks up the user's entry, and through that the user's
	 * roles, while still bound as the user. The result of that lookup is not kept, and only the
	 * outcome of the steps in the try block decides the return value.
	 */
	@Override
	public boolean authenticate(String user, String password, byte[] extendedCredentials, boolean userSetting, String orgId, String deptCode) {

		DirContext dir = null;
		// An empty password is rejected before any bind. In LDAP, a simple bind with a DN and an
		// empty password is an unauthenticated bind, which servers may accept without checking any
		// credential.
		if (password == null || password.equals(""))
			return false;
		try {
			// A null or empty user name throws inside the try while dir is still null, so the
			// catch returns false.
			if (user == null || user.equals(""))
				throw new InvalidNameException("UserName was not specified");

			if (password == null || password.equals(""))
				throw new InvalidNameException("Password was not specified");

			// Constructing the context performs the bind. A wrong password or an unknown DN
			// surfaces as a NamingException, typically AuthenticationException, and dir stays
			// null.
			dir = getInitialLdapContext(user,password);

			// This lookup runs on the user's own bound context, so it sees only what the user's
			// directory permissions allow. Passing true for getRoles makes it also call
			// selectRolesOfUser, which opens a separate admin context. deptCode fills both
			// department arguments.
			if(userSetting)
			getUserAndProperties(user,true,"",deptCode,deptCode,dir);

		}
		catch (Exception e) {
			// dir is non-null here only when the bind succeeded and the later settings lookup
			// threw, so that case still returns true.
			e.printStackTrace(); 
			// Only a successful bind counts as authenticated
			return dir != null;
		} 
		finally{
			// The user's context is closed whether the method returns from the try, the catch or
			// falls through.
			try{
				if (dir != null){
					dir.close();
					dir = null;
				}
			}
			catch (NamingException e){
				e.printStackTrace();
			}
		}
		// Reached after a successful bind and, when userSetting is true, a lookup that completed
		// without throwing.
		return true;
	}

	/**
	 * Returns true only when the user search under userBaseDN matches exactly one entry. Zero
	 * matches, several matches or any exception all give false. A null user ends up as the text
	 * null inside the filter, because escapeFilterValue returns null and string concatenation
	 * renders it that way.
	 */
	public boolean doesUserExist(String user, String orgId) {
		boolean returnVal = false;
		DirContext dir = null;
		try
		{
			try
			{

				dir = getInitialLdapContext();

				String subContext = p.getProperty("userBaseDN").toString();
				String objClassExpr ="objectClass="+ p.getProperty("userObject").toString();
				String pattern = p.getProperty("userUid").toString()+"="+escapeFilterValue(user);
				// Example: user alice with userObject person and userUid uid gives
				// (&(objectClass=person)(uid=alice)).
				String filter = "(&(" + objClassExpr + ")(" + pattern + ")" + ")";
				//SearchControls to control the retrieval
				SearchControls controls = new SearchControls();
				controls.setCountLimit(Integer.valueOf(p.getProperty("usersCount").toString()).intValue());

				// The requested attributes are fetched but not read, because search keeps only
				// entry names.
				controls.setReturningAttributes(LDAP_USERS_ATTRIBUTES);
				controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
				// If the server holds more matches than the usersCount limit, JNDI throws
				// SizeLimitExceededException while enumerating, and the method then returns false.
				String[] array = search(subContext,filter,controls,dir);
				if(array.length==1)
					returnVal = true;

			}
			catch (CommunicationException e)
			{
				// Both clauses rethrow the exception unchanged, so every failure ends in the outer
				// catch, which prints it and leaves returnVal false.
				throw e;
			}
			catch (NamingException e)
			{
				throw e;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace(); 
		} 
		finally{
			try{
				if (dir != null){
					dir.close();
					dir = null;
				}
			}
			catch (NamingException e){
				e.printStackTrace();
			}
		}
		return returnVal;
	}

	/**
	 * Uses the same exactly-one test for roles, under roleBaseDN with roleObject and roleUid and
	 * limited by rolesCount. Any exception, including an exceeded count limit, is printed and
	 * gives false.
	 */
	public boolean doesRoleExist(String role, String orgId) {
		boolean returnVal = false;
		DirContext dir = null;
		try
		{

			dir = getInitialLdapContext();

			String subContext = p.getProperty("roleBaseDN").toString();
			String objClassExpr ="objectClass="+ p.getProperty("roleObject").toString();
			String pattern = p.getProperty("roleUid").toString()+"="+escapeFilterValue(role);
			// Example: role Sales with roleObject groupOfNames and roleUid cn gives
			// (&(objectClass=groupOfNames)(cn=Sales)).
			String filter = "(&(" + objClassExpr + ")(" + pattern + ")" + ")";
			//SearchControls to control the retrieval
			SearchControls controls = new SearchControls();
			controls.setCountLimit(Integer.valueOf(p.getProperty("rolesCount").toString()).intValue());

			controls.setReturningAttributes(LDAP_ROLES_ATTRIBUTES);
			controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
			String[] array = search(subContext,filter,controls,dir);
			if(array.length==1)
				returnVal = true;

		}
		catch (Exception e){
			e.printStackTrace(); 
		}
		finally{
			try{
				if (dir != null){
					dir.close();
					dir = null;
				}
			}
			catch (NamingException e){
				e.printStackTrace();
			}
		}
		return returnVal;
	}
	
	/**
	 * Fetches user entries by name on a fresh admin context and converts each into a field map via
	 * initUserFromAttr, requesting the attributes in resultDef. A null users array, a failed
	 * search or any other exception prints the trace and returns null.
	 */
	public List<Map<String,Object>> getUserProperties(String[] users, String[] resultDef, String orgId, String deptCode) {

		DirContext dir = null;
		try {

			dir = getInitialLdapContext();

			// We can select users that match filter
			String objClassExpr = "(objectClass=" + p.getProperty("userObject").toString() + ")";
			String filter = "";
			int         length        = users.length;
			// An empty array selects every entry of the user object class under userBaseDN.
			if(length==0){
				filter = objClassExpr;
			}
			else if (length==1){
				String userDN  = "(" + p.getProperty("userUid").toString() + "=" + escapeFilterValue(users[0]) + ")";
				filter = "(&" + objClassExpr + userDN + ")";
			}
			else if (length>1){
				// Several names are joined by nesting the OR two terms at a time. Example: users
				// a, b, c with userUid uid give (|(|(uid=a)(uid=b))(uid=c)), which is then wrapped
				// as (&(objectClass=...)(|...)). The single-name case needs its own branch because
				// with one name the loop never runs and tmp would stay empty.
				String tmp = "";
				String expr1 = "(" + p.getProperty("userUid").toString() + "=" + escapeFilterValue(users[0]) + ")";
				String expr2 = "";
				for (int i = 1; i < length; i++){
					expr2 = "(" + p.getProperty("userUid").toString() + "=" + escapeFilterValue(users[i]) + ")";
					tmp    = "(|" + expr1 + expr2 + ")";
					expr1  = tmp;  // update
				}
				filter = "(&"  + objClassExpr + tmp + ")";
			}
			boolean getRoles    = false;
			SearchControls controls = new SearchControls();
			// Setting resultDef to null would ask for all attributes, per SearchControls; the
			// callers in this document pass LDAP_USERS_ATTRIBUTES.
			controls.setReturningAttributes(resultDef);
			controls.setSearchScope(SearchControls.SUBTREE_SCOPE);

			// No count limit is set, so the result size is bounded only by what the server allows.
			NamingEnumeration<SearchResult> answer = dir.search(p.getProperty("userBaseDN").toString(), filter, controls);

			//List to return
			List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
			while (answer.hasMore()){
				SearchResult result = answer.next();
				Attributes attributesList = result.getAttributes();
				// initUserFromAttr returns null when a conversion fails, and that null is added to
				// the list as it is, so callers may find null elements.
				Map<String, Object> userAndProp = initUserFromAttr(attributesList, getName(result.getName()), deptCode);
				if(getRoles){
					selectRolesOfUser(userAndProp.get("userName").toString(), userAndProp.get("department").toString());
				}
				list.add(userAndProp);
			}

			// The list follows the server's result order, not the order of the users array.
			return list;
		}
		catch (Exception e)
		{   
			e.printStackTrace(); 
			return null;
		}
		finally{
			try{
				if (dir != null){
					dir.close();
					dir = null;
				}
			}
			catch (NamingException e){
				e.printStackTrace();
			}
		}
	}

	/**
	 * Role counterpart of getUserProperties: it builds the same kind of name filter on roleUid and
	 * searches under roleBaseDN for returnAttrs. Unlike the user path, initRoleFromAttr throws on
	 * a bad entry instead of returning null, so one failing entry makes the whole call return
	 * null.
	 */
	public List<Map<String,Object>> getRoleAndProperties(String[] roles, String[] returnAttrs, String deptCode) {

		DirContext dir = null;
		try {

			dir = getInitialLdapContext();

			// We can select roles that match filter
			String objClassExpr = "(objectClass=" + p.getProperty("roleObject").toString() + ")";
			String filter = "";
			int         length        = roles.length;
			// An empty array matches every entry of the role object class under roleBaseDN.
			if(length==0){
				filter = objClassExpr;
			}
			else if (length==1){
				String roleDN  = "(" + p.getProperty("roleUid").toString() + "=" + escapeFilterValue(roles[0]) + ")";
				filter = "(&" + objClassExpr + roleDN + ")";
			}
			else if (length>1){
				// This uses the same pairwise OR nesting as for users. Example: roles x, y give
				// (&(objectClass=...)(|(cn=x)(cn=y))) when roleUid is cn.
				String tmp = "";
				String expr1 = "(" + p.getProperty("roleUid").toString() + "=" + escapeFilterValue(roles[0]) + ")";
				String expr2 = "";
				for (int i = 1; i < length; i++){
					expr2 = "(" + p.getProperty("roleUid").toString() + "=" + escapeFilterValue(roles[i]) + ")";
					tmp    = "(|" + expr1 + expr2 + ")";
					expr1  = tmp;  // update
				}
				filter = "(&" + objClassExpr + tmp + ")";
			}

			String subContext = p.getProperty("roleBaseDN").toString();
			SearchControls controls = new SearchControls();
			controls.setReturningAttributes(returnAttrs);
			controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
			// The search uses subtree scope with no count limit.
			NamingEnumeration<SearchResult> answer = dir.search(subContext, filter, controls);

			//List to return
			List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
			while (answer.hasMore()){
				SearchResult result = answer.next();
				Attributes attributesList = result.getAttributes();
				// Each search result becomes one role map, and the list keeps the server's order.
				Map<String, Object> roleAndProp = initRoleFromAttr(attributesList, getName(result.getName()), deptCode);
				list.add(roleAndProp);
			}

			return list;
		}
		catch (Exception e)
		{   
			e.printStackTrace(); 
			return null;
		}
		finally{
			try{
				if (dir != null){
					dir.close();
					dir = null;
				}
			}
			catch (NamingException e){
				e.printStackTrace();
			}
		}
	}

	/**
	 * Binds as the user. The DN is <userUid>=<escaped name>,<userBaseDN>, and Rdn.escapeValue
	 * stops a name such as Smith, J from splitting the DN: with userUid uid it gives uid=Smith\,
	 * J,ou=... The context uses the same provider URL as the admin context, and the caller has to
	 * close it.
	 */
	protected DirContext getInitialLdapContext(String userName, String password) throws NamingException
	{
		String uid = p.getProperty("userUid").toString() + "=" + Rdn.escapeValue(userName) + "," + p.getProperty("userBaseDN").toString();
		Hashtable<String,String> env = new Hashtable<String,String>();
		// This is the LDAP provider built into the JDK. Constructing InitialDirContext with a
		// principal and credentials connects and performs a simple bind.
		env.put(Context.INITIAL_CONTEXT_FACTORY,"com.sun.jndi.ldap.LdapCtxFactory");
		env.put("java.naming.provider.url",p.getProperty("ldap.providerUrl").toString());
		env.put(Context.SECURITY_PRINCIPAL, uid);
		env.put(Context.SECURITY_CREDENTIALS, password);	
		return new InitialDirContext(env);
	}

	/**
	 * Collects every value of the memberUid attribute across all matched entries and reduces each
	 * value to its first-RDN value with getName. Duplicates are kept and the order follows the
	 * server. Each value is cast to String, so a binary-valued attribute would throw
	 * ClassCastException.
	 */
	private String[] searchMembers(String subContext, String filter, SearchControls controls, DirContext dir) throws NamingException{
		ArrayList<String> list = new ArrayList<String>();

		NamingEnumeration results = dir.search(subContext, filter, controls);

		while(results.hasMoreElements()) {
			SearchResult result = (SearchResult)results.nextElement();
			Attributes attributesList = result.getAttributes();
			NamingEnumeration ae = attributesList.getAll();
			while (ae.hasMore()) {
				Attribute attr = (Attribute)ae.next();

				// LDAP attribute names are case-insensitive, so the returned ID is compared to the
				// configured name ignoring case.
				if(attr.getID().compareToIgnoreCase(p.getProperty("memberUid").toString())==0)
				{
					for(NamingEnumeration values = attr.getAll(); values.hasMore();)
					{
						list.add(getName((String)values.next()));
					}
				}
			}
		}
		return list.toArray(new String[0]);
	}
	
	/**
	 * Opens a context bound with ldap.adminPrincipal and ldap.adminPassword. Every lookup method
	 * that opens its own connection calls this, and each call makes a new connection that the
	 * caller closes in a finally block.
	 */
	@SuppressWarnings("rawtypes")
	public DirContext getInitialLdapContext() throws NamingException
	{
		Hashtable<String,String> env = new Hashtable<String,String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY,"com.sun.jndi.ldap.LdapCtxFactory");
		env.put("java.naming.provider.url",p.getProperty("ldap.providerUrl").toString());
		env.put(Context.SECURITY_PRINCIPAL, p.getProperty("ldap.adminPrincipal").toString());
		env.put(Context.SECURITY_CREDENTIALS,p.getProperty("ldap.adminPassword").toString());	
		return new InitialDirContext(env);
	}

	/**
	 * Runs the search and returns the first-RDN value of each result name in server order,
	 * ignoring any returned attributes. If more entries match than the count limit in controls,
	 * JNDI throws SizeLimitExceededException while enumerating, so the caller gets an exception
	 * rather than a partial array.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static String[] search(String subContext, String filter, SearchControls controls, DirContext dir) throws NamingException
	{ 
		ArrayList<String> list = new ArrayList<String>();
		NamingEnumeration<SearchResult> results       = dir.search(subContext, filter, controls);

		while(results.hasMoreElements()) 
		{
			SearchResult result = results.nextElement();
			list.add(getName(result.getName()));
		}
		return list.toArray(new String[0]);
	}

	/**
	 * Extracts the value of the leftmost RDN. Example: cn=Admins,ou=groups gives Admins. It splits
	 * on every comma and equals sign without regard to DN escaping, so it expects the first value
	 * to contain neither. An empty name, or a first token without an equals sign, makes nextToken
	 * throw NoSuchElementException.
	 */
	public static String getName(String dn){
		StringTokenizer token = new StringTokenizer(dn,",");
		String namePair = token.nextToken();
		// A first token that starts with a double quote loses that quote, and also one trailing
		// quote if there is one, before it is split on the equals sign.
		if(namePair!=null&&namePair.startsWith("\""))
		{
			namePair = namePair.substring(1);
			if(namePair.endsWith("\""))
				namePair = namePair.substring(0,namePair.length()-1);
		}
		StringTokenizer newToken = new StringTokenizer(namePair,"=");
		// This skips the attribute type, such as cn, so the next token is the value.
		newToken.nextToken();
		return newToken.nextToken();
	}

	// Escapes the LDAP filter special characters (RFC 4515) in a value
	private static String escapeFilterValue(String value){
		// Null passes through unchanged. Example: a*(b) becomes a\2a\28b\29, so the characters are
		// matched literally instead of acting as wildcard or grouping syntax in the filter they
		// are pasted into.
		if(value==null)
			return null;
		StringBuilder sb = new StringBuilder();
		for(char c : value.toCharArray()){
			switch(c){
				case '\\': sb.append("\\5c"); break;
				case '*': sb.append("\\2a"); break;
				case '(': sb.append("\\28"); break;
				case ')': sb.append("\\29"); break;
				case '\0': sb.append("\\00"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Looks up one user on a context supplied by the caller and returns the map of the first
	 * matching entry, or null when nothing matches. When getRoles is true it also calls
	 * selectRolesOfUser for each entry, using the userName and department fields, and discards the
	 * result. A null map or a missing userName field there throws NullPointerException, which
	 * propagates to the caller.
	 */
	@SuppressWarnings("rawtypes")
	private Map<String, Object> getUserAndProperties(String user, boolean getRoles, String roleVolFilter, String deptCode, String vdeptCode, DirContext dir) throws NamingException
	{
		String objClassExpr = "(objectClass=" + p.getProperty("userObject").toString() + ")";
		String userDN = "(" + p.getProperty("userUid").toString() + "=" + escapeFilterValue(user) + ")";
		// Example: user alice with userObject person and userUid uid gives
		// (&(objectClass=person)(uid=alice)).
		String filter = "(&"  + objClassExpr + userDN + ")";
		SearchControls controls = new SearchControls();
		controls.setReturningAttributes(LDAP_USERS_ATTRIBUTES);
		controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
		// The search uses the caller's dir and does not close it; the caller owns the context.
		NamingEnumeration<SearchResult> answer = dir.search(p.getProperty("userBaseDN").toString(), filter, controls);
		//List to return
		List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
		while (answer.hasMore()){
			SearchResult result = answer.next();
			Attributes attributesList = result.getAttributes();
			Map<String, Object> userAndProp = initUserFromAttr(attributesList, getName(result.getName()), deptCode);
			if(getRoles){
				selectRolesOfUser(userAndProp.get("userName").toString(), userAndProp.get("department").toString());
			}
			list.add(userAndProp);
		}

		// An empty result gives null. With several matches, only the first in server order is
		// returned.
		if (list == null || list.size()==0)
			return null;
		return list.get(0);
	}

	/**
	 * Builds one user's field map from the attributes of a search result. For each logical field
	 * it looks up the mapped LDAP attribute and stores that attribute's first value as a string.
	 * Missing values fall back field by field: null for most text fields, Active for status, INT
	 * for userType, and for options and department first the fixed value from
	 * STATIC_LDAP_USERS_MAPPED_ATTR, then 0 or Default. Any exception returns null for the whole
	 * user.
	 */
	public Map<String, Object> initUserFromAttr(Attributes attributesList, String userName, String deptCode){

		// This reads the shared static map, so the mapping in effect is whichever one
		// setUserProperties last built.
		Map<String,Object> attrMap = LDAP_USERS_MAPPED_ATTR;

		Map<String, Object> resultUser = new HashMap<String, Object>();
		try
		{
			// Attribute.get() returns only the first value, so a multi-valued attribute is reduced
			// to one string. Example: with userName mapped to uid and uid: alice, userName becomes
			// alice. userName has no fallback and is left out of the map when unmapped or absent.
			if(attrMap.containsKey("userName") && attributesList.get(attrMap.get("userName").toString())!=null)
				resultUser.put("userName", attributesList.get(attrMap.get("userName").toString()).get().toString());
			
			if(attrMap.containsKey("firstName") && attributesList.get(attrMap.get("firstName").toString())!=null)
				resultUser.put("firstName", attributesList.get(attrMap.get("firstName").toString()).get().toString());
			else
				resultUser.put("firstName", null);
			
			if(attrMap.containsKey("lastName") && attributesList.get(attrMap.get("lastName").toString())!=null)
				resultUser.put("lastName", attributesList.get(attrMap.get("lastName").toString()).get().toString());
			else
				resultUser.put("lastName", null);
			
			if(attrMap.containsKey("status") && attributesList.get(attrMap.get("status").toString())!=null)
				resultUser.put("status", attributesList.get(attrMap.get("status").toString()).get().toString());
			else
				resultUser.put("status", "Active");
			
			if(attrMap.containsKey("email")  && attributesList.get(attrMap.get("email").toString())!=null)
				resultUser.put("email", attributesList.get(attrMap.get("email").toString()).get().toString());
			else
				resultUser.put("email", null);
			
			// The fallback home folder is built from the userName attribute, for example /alice.
			// If that attribute is absent or userName is unmapped, this line throws and the catch
			// returns null for the entire user.
			if(attrMap.containsKey("homeFolder") && attributesList.get(attrMap.get("homeFolder").toString())!=null)
				resultUser.put("homeFolder", attributesList.get(attrMap.get("homeFolder").toString()).get().toString());
			else
				resultUser.put("homeFolder", "/"+attributesList.get(attrMap.get("userName").toString()).get().toString());
			
			if(attrMap.containsKey("backupUserId") && attributesList.get(attrMap.get("backupUserId").toString())!=null)
				resultUser.put("backupUserId", attributesList.get(attrMap.get("backupUserId").toString()).get().toString());
			else
				resultUser.put("backupUserId", null);
			
			if(attrMap.containsKey("managerUserId") && attributesList.get(attrMap.get("managerUserId").toString())!=null)
				resultUser.put("managerUserId", attributesList.get(attrMap.get("managerUserId").toString()).get().toString());
			else
				resultUser.put("managerUserId", null);
			
			if(attrMap.containsKey("userType") && attributesList.get(attrMap.get("userType").toString())!=null)
				resultUser.put("userType", attributesList.get(attrMap.get("userType").toString()).get().toString());
			else
				resultUser.put("userType", "INT");
			
			if(attrMap.containsKey("default_dashboard") && attributesList.get(attrMap.get("default_dashboard").toString())!=null)
				resultUser.put("default_dashboard", attributesList.get(attrMap.get("default_dashboard").toString()).get().toString());
			else
				resultUser.put("default_dashboard", null);
			
			// Option fields use a three-step fallback: a directory value wins, then a fixed value
			// from the properties, then 0. Example: dashboardOption=<<1>> in the file puts 1 in
			// the static map and leaves no attribute mapping, so every user gets 1.
			if(attrMap.containsKey("dashboardOption") && attributesList.get(attrMap.get("dashboardOption").toString())!=null)
				resultUser.put("dashboardOption", attributesList.get(attrMap.get("dashboardOption").toString()).get().toString());
			else if(STATIC_LDAP_USERS_MAPPED_ATTR.containsKey("dashboardOption"))
				resultUser.put("dashboardOption", STATIC_LDAP_USERS_MAPPED_ATTR.get("dashboardOption").toString());
			else
				resultUser.put("dashboardOption", "0");
			
			if(attrMap.containsKey("datasetOption") && attributesList.get(attrMap.get("datasetOption").toString())!=null)
				resultUser.put("datasetOption", attributesList.get(attrMap.get("datasetOption").toString()).get().toString());
			else if(STATIC_LDAP_USERS_MAPPED_ATTR.containsKey("datasetOption"))
				resultUser.put("datasetOption", STATIC_LDAP_USERS_MAPPED_ATTR.get("datasetOption").toString());
			else
				resultUser.put("datasetOption", "0");
			
			if(attrMap.containsKey("parameterOption") && attributesList.get(attrMap.get("parameterOption").toString())!=null)
				resultUser.put("parameterOption", attributesList.get(attrMap.get("parameterOption").toString()).get().toString());
			else if(STATIC_LDAP_USERS_MAPPED_ATTR.containsKey("parameterOption"))
				resultUser.put("parameterOption", STATIC_LDAP_USERS_MAPPED_ATTR.get("parameterOption").toString());
			else
				resultUser.put("parameterOption", "0");
			
			if(attrMap.containsKey("adminOption") && attributesList.get(attrMap.get("adminOption").toString())!=null)
				resultUser.put("adminOption", attributesList.get(attrMap.get("adminOption").toString()).get().toString());
			else if(STATIC_LDAP_USERS_MAPPED_ATTR.containsKey("adminOption"))
				resultUser.put("adminOption", STATIC_LDAP_USERS_MAPPED_ATTR.get("adminOption").toString());
			else
				resultUser.put("adminOption", "0");

			if(attrMap.containsKey("alertsOption") && attributesList.get(attrMap.get("alertsOption").toString())!=null)
				resultUser.put("alertsOption", attributesList.get(attrMap.get("alertsOption").toString()).get().toString());
			else if(STATIC_LDAP_USERS_MAPPED_ATTR.containsKey("alertsOption"))
				resultUser.put("alertsOption", STATIC_LDAP_USERS_MAPPED_ATTR.get("alertsOption").toString());
			else
				resultUser.put("alertsOption", "0");

			if(attrMap.containsKey("messageOption") && attributesList.get(attrMap.get("messageOption").toString())!=null)
				resultUser.put("messageOption", attributesList.get(attrMap.get("messageOption").toString()).get().toString());
			else if(STATIC_LDAP_USERS_MAPPED_ATTR.containsKey("messageOption"))
				resultUser.put("messageOption", STATIC_LDAP_USERS_MAPPED_ATTR.get("messageOption").toString());
			else
				resultUser.put("messageOption", "0");

			if(attrMap.containsKey("resourceOption") && attributesList.get(attrMap.get("resourceOption").toString())!=null)
				resultUser.put("resourceOption", attributesList.get(attrMap.get("resourceOption").toString()).get().toString());
			else if(STATIC_LDAP_USERS_MAPPED_ATTR.containsKey("resourceOption"))
				resultUser.put("resourceOption", STATIC_LDAP_USERS_MAPPED_ATTR.get("resourceOption").toString());
			else
				resultUser.put("resourceOption", "0");

			if(attrMap.containsKey("reportOption") && attributesList.get(attrMap.get("reportOption").toString())!=null)
				resultUser.put("reportOption", attributesList.get(attrMap.get("reportOption").toString()).get().toString());
			else if(STATIC_LDAP_USERS_MAPPED_ATTR.containsKey("reportOption"))
				resultUser.put("reportOption", STATIC_LDAP_USERS_MAPPED_ATTR.get("reportOption").toString());
			else
				resultUser.put("reportOption", "0");

			if(attrMap.containsKey("annotationOption") && attributesList.get(attrMap.get("annotationOption").toString())!=null)
				resultUser.put("annotationOption", attributesList.get(attrMap.get("annotationOption").toString()).get().toString());
			else if(STATIC_LDAP_USERS_MAPPED_ATTR.containsKey("annotationOption"))
				resultUser.put("annotationOption", STATIC_LDAP_USERS_MAPPED_ATTR.get("annotationOption").toString());
			else
				resultUser.put("annotationOption", "0");

			if(attrMap.containsKey("olapAnalyticsOption") && attributesList.get(attrMap.get("olapAnalyticsOption").toString())!=null)
				resultUser.put("olapAnalyticsOption", attributesList.get(attrMap.get("olapAnalyticsOption").toString()).get().toString());
			else if(STATIC_LDAP_USERS_MAPPED_ATTR.containsKey("olapAnalyticsOption"))
				resultUser.put("olapAnalyticsOption", STATIC_LDAP_USERS_MAPPED_ATTR.get("olapAnalyticsOption").toString());
			else
				resultUser.put("olapAnalyticsOption", "0");

			if(attrMap.containsKey("mergeReportOption") && attributesList.get(attrMap.get("mergeReportOption").toString())!=null)
				resultUser.put("mergeReportOption", attributesList.get(attrMap.get("mergeReportOption").toString()).get().toString());
			else if(STATIC_LDAP_USERS_MAPPED_ATTR.containsKey("mergeReportOption"))
				resultUser.put("mergeReportOption", STATIC_LDAP_USERS_MAPPED_ATTR.get("mergeReportOption").toString());
			else
				resultUser.put("mergeReportOption", "0");

			if(attrMap.containsKey("flyReportOption") && attributesList.get(attrMap.get("flyReportOption").toString())!=null)
				resultUser.put("flyReportOption", attributesList.get(attrMap.get("flyReportOption").toString()).get().toString());
			else if(STATIC_LDAP_USERS_MAPPED_ATTR.containsKey("flyReportOption"))
				resultUser.put("flyReportOption", STATIC_LDAP_USERS_MAPPED_ATTR.get("flyReportOption").toString());
			else
				resultUser.put("flyReportOption", "0");

			if(attrMap.containsKey("quickRunOption") && attributesList.get(attrMap.get("quickRunOption").toString())!=null)
				resultUser.put("quickRunOption", attributesList.get(attrMap.get("quickRunOption").toString()).get().toString());
			else if(STATIC_LDAP_USERS_MAPPED_ATTR.containsKey("quickRunOption"))
				resultUser.put("quickRunOption", STATIC_LDAP_USERS_MAPPED_ATTR.get("quickRunOption").toString());
			else
				resultUser.put("quickRunOption", "0");

			if(attrMap.containsKey("mappingOption") && attributesList.get(attrMap.get("mappingOption").toString())!=null)
				resultUser.put("mappingOption", attributesList.get(attrMap.get("mappingOption").toString()).get().toString());
			else if(STATIC_LDAP_USERS_MAPPED_ATTR.containsKey("mappingOption"))
				resultUser.put("mappingOption", STATIC_LDAP_USERS_MAPPED_ATTR.get("mappingOption").toString());
			else
				resultUser.put("mappingOption", "0");

			if(attrMap.containsKey("listOfValuesOption") && attributesList.get(attrMap.get("listOfValuesOption").toString())!=null)
				resultUser.put("listOfValuesOption", attributesList.get(attrMap.get("listOfValuesOption").toString()).get().toString());
			else if(STATIC_LDAP_USERS_MAPPED_ATTR.containsKey("listOfValuesOption"))
				resultUser.put("listOfValuesOption", STATIC_LDAP_USERS_MAPPED_ATTR.get("listOfValuesOption").toString());
			else
				resultUser.put("listOfValuesOption", "0");

			if(attrMap.containsKey("notificationOption") && attributesList.get(attrMap.get("notificationOption").toString())!=null)
				resultUser.put("notificationOption", attributesList.get(attrMap.get("notificationOption").toString()).get().toString());
			else if(STATIC_LDAP_USERS_MAPPED_ATTR.containsKey("notificationOption"))
				resultUser.put("notificationOption", STATIC_LDAP_USERS_MAPPED_ATTR.get("notificationOption").toString());
			else
				resultUser.put("notificationOption", "0");

			if(attrMap.containsKey("requestOption") && attributesList.get(attrMap.get("requestOption").toString())!=null)
				resultUser.put("requestOption", attributesList.get(attrMap.get("requestOption").toString()).get().toString());
			else if(STATIC_LDAP_USERS_MAPPED_ATTR.containsKey("requestOption"))
				resultUser.put("requestOption", STATIC_LDAP_USERS_MAPPED_ATTR.get("requestOption").toString());
			else
				resultUser.put("requestOption", "0");

			if(attrMap.containsKey("recurringOption") && attributesList.get(attrMap.get("recurringOption").toString())!=null)
				resultUser.put("recurringOption", attributesList.get(attrMap.get("recurringOption").toString()).get().toString());
			else if(STATIC_LDAP_USERS_MAPPED_ATTR.containsKey("recurringOption"))
				resultUser.put("recurringOption", STATIC_LDAP_USERS_MAPPED_ATTR.get("recurringOption").toString());
			else
				resultUser.put("recurringOption", "0");

			if(attrMap.containsKey("scheduleOption") && attributesList.get(attrMap.get("scheduleOption").toString())!=null)
				resultUser.put("scheduleOption", attributesList.get(attrMap.get("scheduleOption").toString()).get().toString());
			else if(STATIC_LDAP_USERS_MAPPED_ATTR.containsKey("scheduleOption"))
				resultUser.put("scheduleOption", STATIC_LDAP_USERS_MAPPED_ATTR.get("scheduleOption").toString());
			else
				resultUser.put("scheduleOption", "0");

			// When the department property is empty, setUserProperties maps department to an
			// attribute literally named Default and also stores Default as a fixed value. Unless
			// entries carry an attribute of that name, the fixed Default applies.
			if(attrMap.containsKey("department") && attributesList.get(attrMap.get("department").toString())!=null)
				resultUser.put("department", attributesList.get(attrMap.get("department").toString()).get().toString());
			else if(STATIC_LDAP_USERS_MAPPED_ATTR.containsKey("department"))
				resultUser.put("department", STATIC_LDAP_USERS_MAPPED_ATTR.get("department").toString());
			else
				resultUser.put("department", "Default");
			
			if(attrMap.containsKey("landing_page") && attributesList.get(attrMap.get("landing_page").toString())!=null)
				resultUser.put("landing_page", attributesList.get(attrMap.get("landing_page").toString()).get().toString());
			else
				resultUser.put("landing_page", null);
			
			if(attrMap.containsKey("locale") && attributesList.get(attrMap.get("locale").toString())!=null  )
				resultUser.put("locale", attributesList.get(attrMap.get("locale").toString()).get().toString());
			else
				resultUser.put("locale", null);
			
			if(attrMap.containsKey("timezone") && attributesList.get(attrMap.get("timezone").toString())!=null)
				resultUser.put("timezone", attributesList.get(attrMap.get("timezone").toString()).get().toString());
			else 
				resultUser.put("timezone", null);
			
			if(attrMap.containsKey("theme") && attributesList.get(attrMap.get("theme").toString())!=null)
				resultUser.put("theme", attributesList.get(attrMap.get("theme").toString()).get().toString());
			else 
				resultUser.put("theme", null);
			return resultUser;	
		}catch(Exception e)
		{
			// Any exception ends here with null instead of a partial map. That includes a
			// NamingException from Attribute.get and a NullPointerException from an unmapped
			// userName.
			return null;
		}
	}

	/**
	 * Role counterpart of initUserFromAttr over the role maps. name is added only when found,
	 * description and email default to null, options fall back to the fixed value and then 0, and
	 * department falls back to its fixed value and then Default. There is no catch here, so an
	 * exception reaches getRoleAndProperties and fails the whole list.
	 */
	private Map<String, Object> initRoleFromAttr(Attributes attributesList,String roleName, String deptCode) throws NamingException{

		Map<String,Object> attrMap = LDAP_ROLES_MAPPED_ATTR;

		Map<String, Object> resultRole = new HashMap<String, Object>();

		// As for users, only the first value of the mapped attribute is taken, and name is left
		// out of the map when unmapped or absent.
		if(attrMap.containsKey("name") && attributesList.get(attrMap.get("name").toString())!=null)
			resultRole.put("name", attributesList.get(attrMap.get("name").toString()).get().toString());
		if(attrMap.containsKey("description") && attributesList.get(attrMap.get("description").toString())!=null)
			resultRole.put("description", attributesList.get(attrMap.get("description").toString()).get().toString());
		else
			resultRole.put("description", null);

		if(attrMap.containsKey("email") && attributesList.get(attrMap.get("email").toString())!=null)
			resultRole.put("email", attributesList.get(attrMap.get("email").toString()).get().toString());
		else
			resultRole.put("email", null);

		// The same three-step option fallback as for users applies: directory value, then the
		// fixed <<value>> from the role.-prefixed key, then 0.
		if(attrMap.containsKey("dashboardOption") && attributesList.get(attrMap.get("dashboardOption").toString())!=null)
			resultRole.put("dashboardOption", attributesList.get(attrMap.get("dashboardOption").toString()).get().toString());
		else if(STATIC_LDAP_ROLES_MAPPED_ATTR.containsKey("dashboardOption"))
			resultRole.put("dashboardOption", STATIC_LDAP_ROLES_MAPPED_ATTR.get("dashboardOption").toString());
		else
			resultRole.put("dashboardOption", "0");
		
		if(attrMap.containsKey("datasetOption") && attributesList.get(attrMap.get("datasetOption").toString())!=null)
			resultRole.put("datasetOption", attributesList.get(attrMap.get("datasetOption").toString()).get().toString());
		else if(STATIC_LDAP_ROLES_MAPPED_ATTR.containsKey("datasetOption"))
			resultRole.put("datasetOption", STATIC_LDAP_ROLES_MAPPED_ATTR.get("datasetOption").toString());
		else
			resultRole.put("datasetOption", "0");
		
		if(attrMap.containsKey("parameterOption") && attributesList.get(attrMap.get("parameterOption").toString())!=null)
			resultRole.put("parameterOption", attributesList.get(attrMap.get("parameterOption").toString()).get().toString());
		else if(STATIC_LDAP_ROLES_MAPPED_ATTR.containsKey("parameterOption"))
			resultRole.put("parameterOption", STATIC_LDAP_ROLES_MAPPED_ATTR.get("parameterOption").toString());
		else
			resultRole.put("parameterOption", "0");
		
		if(attrMap.containsKey("adminOption") && attributesList.get(attrMap.get("adminOption").toString())!=null)
			resultRole.put("adminOption", attributesList.get(attrMap.get("adminOption").toString()).get().toString());
		else if(STATIC_LDAP_ROLES_MAPPED_ATTR.containsKey("adminOption"))
			resultRole.put("adminOption", STATIC_LDAP_ROLES_MAPPED_ATTR.get("adminOption").toString());
		else
			resultRole.put("adminOption", "0");

		if(attrMap.containsKey("alertsOption") && attributesList.get(attrMap.get("alertsOption").toString())!=null)
			resultRole.put("alertsOption", attributesList.get(attrMap.get("alertsOption").toString()).get().toString());
		else if(STATIC_LDAP_ROLES_MAPPED_ATTR.containsKey("alertsOption"))
			resultRole.put("alertsOption", STATIC_LDAP_ROLES_MAPPED_ATTR.get("alertsOption").toString());
		else
			resultRole.put("alertsOption", "0");

		if(attrMap.containsKey("messageOption") && attributesList.get(attrMap.get("messageOption").toString())!=null)
			resultRole.put("messageOption", attributesList.get(attrMap.get("messageOption").toString()).get().toString());
		else if(STATIC_LDAP_ROLES_MAPPED_ATTR.containsKey("messageOption"))
			resultRole.put("messageOption", STATIC_LDAP_ROLES_MAPPED_ATTR.get("messageOption").toString());
		else
			resultRole.put("messageOption", "0");

		if(attrMap.containsKey("resourceOption") && attributesList.get(attrMap.get("resourceOption").toString())!=null)
			resultRole.put("resourceOption", attributesList.get(attrMap.get("resourceOption").toString()).get().toString());
		else if(STATIC_LDAP_ROLES_MAPPED_ATTR.containsKey("resourceOption"))
			resultRole.put("resourceOption", STATIC_LDAP_ROLES_MAPPED_ATTR.get("resourceOption").toString());
		else
			resultRole.put("resourceOption", "0");

		if(attrMap.containsKey("reportOption") && attributesList.get(attrMap.get("reportOption").toString())!=null)
			resultRole.put("reportOption", attributesList.get(attrMap.get("reportOption").toString()).get().toString());
		else if(STATIC_LDAP_ROLES_MAPPED_ATTR.containsKey("reportOption"))
			resultRole.put("reportOption", STATIC_LDAP_ROLES_MAPPED_ATTR.get("reportOption").toString());
		else
			resultRole.put("reportOption", "0");

		if(attrMap.containsKey("annotationOption") && attributesList.get(attrMap.get("annotationOption").toString())!=null)
			resultRole.put("annotationOption", attributesList.get(attrMap.get("annotationOption").toString()).get().toString());
		else if(STATIC_LDAP_ROLES_MAPPED_ATTR.containsKey("annotationOption"))
			resultRole.put("annotationOption", STATIC_LDAP_ROLES_MAPPED_ATTR.get("annotationOption").toString());
		else
			resultRole.put("annotationOption", "0");

		if(attrMap.containsKey("olapAnalyticsOption") && attributesList.get(attrMap.get("olapAnalyticsOption").toString())!=null)
			resultRole.put("olapAnalyticsOption", attributesList.get(attrMap.get("olapAnalyticsOption").toString()).get().toString());
		else if(STATIC_LDAP_ROLES_MAPPED_ATTR.containsKey("olapAnalyticsOption"))
			resultRole.put("olapAnalyticsOption", STATIC_LDAP_ROLES_MAPPED_ATTR.get("olapAnalyticsOption").toString());
		else
			resultRole.put("olapAnalyticsOption", "0");

		if(attrMap.containsKey("mergeReportOption") && attributesList.get(attrMap.get("mergeReportOption").toString())!=null)
			resultRole.put("mergeReportOption", attributesList.get(attrMap.get("mergeReportOption").toString()).get().toString());
		else if(STATIC_LDAP_ROLES_MAPPED_ATTR.containsKey("mergeReportOption"))
			resultRole.put("mergeReportOption", STATIC_LDAP_ROLES_MAPPED_ATTR.get("mergeReportOption").toString());
		else
			resultRole.put("mergeReportOption", "0");

		if(attrMap.containsKey("flyReportOption") && attributesList.get(attrMap.get("flyReportOption").toString())!=null)
			resultRole.put("flyReportOption", attributesList.get(attrMap.get("flyReportOption").toString()).get().toString());
		else if(STATIC_LDAP_ROLES_MAPPED_ATTR.containsKey("flyReportOption"))
			resultRole.put("flyReportOption", STATIC_LDAP_ROLES_MAPPED_ATTR.get("flyReportOption").toString());
		else
			resultRole.put("flyReportOption", "0");

		if(attrMap.containsKey("quickRunOption") && attributesList.get(attrMap.get("quickRunOption").toString())!=null)
			resultRole.put("quickRunOption", attributesList.get(attrMap.get("quickRunOption").toString()).get().toString());
		else if(STATIC_LDAP_ROLES_MAPPED_ATTR.containsKey("quickRunOption"))
			resultRole.put("quickRunOption", STATIC_LDAP_ROLES_MAPPED_ATTR.get("quickRunOption").toString());
		else
			resultRole.put("quickRunOption", "0");

		if(attrMap.containsKey("mappingOption") && attributesList.get(attrMap.get("mappingOption").toString())!=null)
			resultRole.put("mappingOption", attributesList.get(attrMap.get("mappingOption").toString()).get().toString());
		else if(STATIC_LDAP_ROLES_MAPPED_ATTR.containsKey("mappingOption"))
			resultRole.put("mappingOption", STATIC_LDAP_ROLES_MAPPED_ATTR.get("mappingOption").toString());
		else
			resultRole.put("mappingOption", "0");

		if(attrMap.containsKey("listOfValuesOption") && attributesList.get(attrMap.get("listOfValuesOption").toString())!=null)
			resultRole.put("listOfValuesOption", attributesList.get(attrMap.get("listOfValuesOption").toString()).get().toString());
		else if(STATIC_LDAP_ROLES_MAPPED_ATTR.containsKey("listOfValuesOption"))
			resultRole.put("listOfValuesOption", STATIC_LDAP_ROLES_MAPPED_ATTR.get("listOfValuesOption").toString());
		else
			resultRole.put("listOfValuesOption", "0");

		if(attrMap.containsKey("notificationOption") && attributesList.get(attrMap.get("notificationOption").toString())!=null)
			resultRole.put("notificationOption", attributesList.get(attrMap.get("notificationOption").toString()).get().toString());
		else if(STATIC_LDAP_ROLES_MAPPED_ATTR.containsKey("notificationOption"))
			resultRole.put("notificationOption", STATIC_LDAP_ROLES_MAPPED_ATTR.get("notificationOption").toString());
		else
			resultRole.put("notificationOption", "0");

		if(attrMap.containsKey("requestOption") && attributesList.get(attrMap.get("requestOption").toString())!=null)
			resultRole.put("requestOption", attributesList.get(attrMap.get("requestOption").toString()).get().toString());
		else if(STATIC_LDAP_ROLES_MAPPED_ATTR.containsKey("requestOption"))
			resultRole.put("requestOption", STATIC_LDAP_ROLES_MAPPED_ATTR.get("requestOption").toString());
		else
			resultRole.put("requestOption", "0");

		if(attrMap.containsKey("recurringOption") && attributesList.get(attrMap.get("recurringOption").toString())!=null)
			resultRole.put("recurringOption", attributesList.get(attrMap.get("recurringOption").toString()).get().toString());
		else if(STATIC_LDAP_ROLES_MAPPED_ATTR.containsKey("recurringOption"))
			resultRole.put("recurringOption", STATIC_LDAP_ROLES_MAPPED_ATTR.get("recurringOption").toString());
		else
			resultRole.put("recurringOption", "0");

		if(attrMap.containsKey("scheduleOption") && attributesList.get(attrMap.get("scheduleOption").toString())!=null)
			resultRole.put("scheduleOption", attributesList.get(attrMap.get("scheduleOption").toString()).get().toString());
		else if(STATIC_LDAP_ROLES_MAPPED_ATTR.containsKey("scheduleOption"))
			resultRole.put("scheduleOption", STATIC_LDAP_ROLES_MAPPED_ATTR.get("scheduleOption").toString());
		else
			resultRole.put("scheduleOption", "0");

		// An empty role.department works as for users: it maps department to an attribute named
		// Default and stores Default as the fixed value.
		if(attrMap.containsKey("department") && attributesList.get(attrMap.get("department").toString())!=null)
			resultRole.put("department", attributesList.get(attrMap.get("department").toString()).get().toString());
		else if(STATIC_LDAP_ROLES_MAPPED_ATTR.containsKey("department"))
			resultRole.put("department", STATIC_LDAP_ROLES_MAPPED_ATTR.get("department").toString());
		else
			resultRole.put("department", "Default");

		// Every key except name is always present in the returned map, possibly with a null value.
		return resultRole;
	}

	/**
	 * Turns the properties into the static attribute maps. For an option key, an empty value
	 * leaves the option unmapped, a value written as <<v>> stores the fixed value v in the static
	 * map, and any other value is taken as an LDAP attribute name. Every key read here must exist
	 * in the file, even if empty, because a missing key makes getProperty return null and toString
	 * throw NullPointerException.
	 */
	public static void setUserProperties(Properties p){

		Map<String,Object> map  = new HashMap<String,Object>();
		Map<String,Object> static_userOptionMap  = new HashMap<String,Object>();
		// Plain fields such as names, status, email and the user IDs are only ever attribute
		// names; the <<...>> form is recognised for option keys alone.
		if(!p.getProperty("firstName").toString().equals(""))
			map.put("firstName",p.getProperty("firstName").toString());
		if(!p.getProperty("lastName").toString().equals(""))
			map.put("lastName",p.getProperty("lastName").toString());
		if(!p.getProperty("userName").toString().equals(""))
			map.put("userName",p.getProperty("userName").toString());
		if(!p.getProperty("status").toString().equals(""))
			map.put("status",p.getProperty("status").toString());
		if(!p.getProperty("password").toString().equals(""))
			map.put("password",p.getProperty("password").toString());
		if(!p.getProperty("email").toString().equals(""))
			map.put("email",p.getProperty("email").toString());
		if(!p.getProperty("homeFolder").toString().equals(""))
			map.put("homeFolder",p.getProperty("homeFolder").toString());
		if(!p.getProperty("backupUserId").toString().equals(""))
			map.put("backupUserId",p.getProperty("backupUserId").toString());
		if(!p.getProperty("managerUserId").toString().equals(""))
			map.put("managerUserId",p.getProperty("managerUserId").toString());
		// Example: for <<1>>, lastIndexOf(">>") is 3, so substring(2, 3) yields 1. A value such as
		// <<a>>b>> keeps a>>b, because the cut is at the last >>.
		if(!p.getProperty("dashboardOption").toString().equals(""))
			if(p.getProperty("dashboardOption").toString().startsWith("<<")&&p.getProperty("dashboardOption").toString().endsWith(">>"))
				static_userOptionMap.put("dashboardOption",p.getProperty("dashboardOption").toString().substring( 2 ,p.getProperty("dashboardOption").toString().lastIndexOf( ">>" )));
			else
				map.put("dashboardOption",p.getProperty("dashboardOption").toString());
		if(!p.getProperty("datasetOption").toString().equals(""))
			if(p.getProperty("datasetOption").toString().startsWith("<<")&&p.getProperty("datasetOption").toString().endsWith(">>"))
				static_userOptionMap.put("datasetOption",p.getProperty("datasetOption").toString().substring( 2 ,p.getProperty("datasetOption").toString().lastIndexOf( ">>" )));
			else
				map.put("datasetOption",p.getProperty("datasetOption").toString());
		if(!p.getProperty("parameterOption").toString().equals(""))
			if(p.getProperty("parameterOption").toString().startsWith("<<")&&p.getProperty("parameterOption").toString().endsWith(">>"))
				static_userOptionMap.put("parameterOption",p.getProperty("parameterOption").toString().substring( 2 ,p.getProperty("parameterOption").toString().lastIndexOf( ">>" )));
			else
				map.put("parameterOption",p.getProperty("parameterOption").toString());
		if(!p.getProperty("adminOption").toString().equals(""))
			if(p.getProperty("adminOption").toString().startsWith("<<")&&p.getProperty("adminOption").toString().endsWith(">>"))
				static_userOptionMap.put("adminOption",p.getProperty("adminOption").toString().substring( 2 ,p.getProperty("adminOption").toString().lastIndexOf( ">>" )));
			else
				map.put("adminOption",p.getProperty("adminOption").toString());
		if(!p.getProperty("alertsOption").toString().equals(""))
			if(p.getProperty("alertsOption").toString().startsWith("<<")&&p.getProperty("alertsOption").toString().endsWith(">>"))
				static_userOptionMap.put("alertsOption",p.getProperty("alertsOption").toString().substring( 2 ,p.getProperty("alertsOption").toString().lastIndexOf( ">>" )));
			else
				map.put("alertsOption",p.getProperty("alertsOption").toString());
		if(!p.getProperty("messageOption").toString().equals(""))
			if(p.getProperty("messageOption").toString().startsWith("<<")&&p.getProperty("messageOption").toString().endsWith(">>"))
				static_userOptionMap.put("messageOption",p.getProperty("messageOption").toString().substring( 2 ,p.getProperty("messageOption").toString().lastIndexOf( ">>" )));
			else
				map.put("messageOption",p.getProperty("messageOption").toString());
		if(!p.getProperty("resourceOption").toString().equals(""))
			if(p.getProperty("resourceOption").toString().startsWith("<<")&&p.getProperty("resourceOption").toString().endsWith(">>"))
				static_userOptionMap.put("resourceOption",p.getProperty("resourceOption").toString().substring( 2 ,p.getProperty("resourceOption").toString().lastIndexOf( ">>" )));
			else
				map.put("resourceOption",p.getProperty("resourceOption").toString());
		if(!p.getProperty("reportOption").toString().equals(""))
			if(p.getProperty("reportOption").toString().startsWith("<<")&&p.getProperty("reportOption").toString().endsWith(">>"))
				static_userOptionMap.put("reportOption",p.getProperty("reportOption").toString().substring( 2 ,p.getProperty("reportOption").toString().lastIndexOf( ">>" )));
			else
				map.put("reportOption",p.getProperty("reportOption").toString());
		if(!p.getProperty("annotationOption").toString().equals(""))
			if(p.getProperty("annotationOption").toString().startsWith("<<")&&p.getProperty("annotationOption").toString().endsWith(">>"))
				static_userOptionMap.put("annotationOption",p.getProperty("annotationOption").toString().substring( 2 ,p.getProperty("annotationOption").toString().lastIndexOf( ">>" )));
			else
				map.put("annotationOption",p.getProperty("annotationOption").toString());
		if(!p.getProperty("olapAnalyticsOption").toString().equals(""))
			if(p.getProperty("olapAnalyticsOption").toString().startsWith("<<")&&p.getProperty("olapAnalyticsOption").toString().endsWith(">>"))
				static_userOptionMap.put("olapAnalyticsOption",p.getProperty("olapAnalyticsOption").toString().substring( 2 ,p.getProperty("olapAnalyticsOption").toString().lastIndexOf( ">>" )));
			else
				map.put("olapAnalyticsOption",p.getProperty("olapAnalyticsOption").toString());
		if(!p.getProperty("mergeReportOption").toString().equals(""))
			if(p.getProperty("mergeReportOption").toString().startsWith("<<")&&p.getProperty("mergeReportOption").toString().endsWith(">>"))
				static_userOptionMap.put("mergeReportOption",p.getProperty("mergeReportOption").toString().substring( 2 ,p.getProperty("mergeReportOption").toString().lastIndexOf( ">>" )));
			else
				map.put("mergeReportOption",p.getProperty("mergeReportOption").toString());
		if(!p.getProperty("flyReportOption").toString().equals(""))
			if(p.getProperty("flyReportOption").toString().startsWith("<<")&&p.getProperty("flyReportOption").toString().endsWith(">>"))
				static_userOptionMap.put("flyReportOption",p.getProperty("flyReportOption").toString().substring( 2 ,p.getProperty("flyReportOption").toString().lastIndexOf( ">>" )));
			else
				map.put("flyReportOption",p.getProperty("flyReportOption").toString());
		if(!p.getProperty("quickRunOption").toString().equals(""))
			if(p.getProperty("quickRunOption").toString().startsWith("<<")&&p.getProperty("quickRunOption").toString().endsWith(">>"))
				static_userOptionMap.put("quickRunOption",p.getProperty("quickRunOption").toString().substring( 2 ,p.getProperty("quickRunOption").toString().lastIndexOf( ">>" )));
			else
				map.put("quickRunOption",p.getProperty("quickRunOption").toString());
		if(!p.getProperty("mappingOption").toString().equals(""))
			if(p.getProperty("mappingOption").toString().startsWith("<<")&&p.getProperty("mappingOption").toString().endsWith(">>"))
				static_userOptionMap.put("mappingOption",p.getProperty("mappingOption").toString().substring( 2 ,p.getProperty("mappingOption").toString().lastIndexOf( ">>" )));
			else
				map.put("mappingOption",p.getProperty("mappingOption").toString());
		if(!p.getProperty("listOfValuesOption").toString().equals(""))
			if(p.getProperty("listOfValuesOption").toString().startsWith("<<")&&p.getProperty("listOfValuesOption").toString().endsWith(">>"))
				static_userOptionMap.put("listOfValuesOption",p.getProperty("listOfValuesOption").toString().substring( 2 ,p.getProperty("listOfValuesOption").toString().lastIndexOf( ">>" )));
			else
				map.put("listOfValuesOption",p.getProperty("listOfValuesOption").toString());
		if(!p.getProperty("notificationOption").toString().equals(""))
			if(p.getProperty("notificationOption").toString().startsWith("<<")&&p.getProperty("notificationOption").toString().endsWith(">>"))
				static_userOptionMap.put("notificationOption",p.getProperty("notificationOption").toString().substring( 2 ,p.getProperty("notificationOption").toString().lastIndexOf( ">>" )));
			else
				map.put("notificationOption",p.getProperty("notificationOption").toString());
		if(!p.getProperty("requestOption").toString().equals(""))
			if(p.getProperty("requestOption").toString().startsWith("<<")&&p.getProperty("requestOption").toString().endsWith(">>"))
				static_userOptionMap.put("requestOption",p.getProperty("requestOption").toString().substring( 2 ,p.getProperty("requestOption").toString().lastIndexOf( ">>" )));
			else
				map.put("requestOption",p.getProperty("requestOption").toString());
		if(!p.getProperty("recurringOption").toString().equals(""))
			if(p.getProperty("recurringOption").toString().startsWith("<<")&&p.getProperty("recurringOption").toString().endsWith(">>"))
				static_userOptionMap.put("recurringOption",p.getProperty("recurringOption").toString().substring( 2 ,p.getProperty("recurringOption").toString().lastIndexOf( ">>" )));
			else
				map.put("recurringOption",p.getProperty("recurringOption").toString());
		if(!p.getProperty("scheduleOption").toString().equals(""))
			if(p.getProperty("scheduleOption").toString().startsWith("<<")&&p.getProperty("scheduleOption").toString().endsWith(">>"))
				static_userOptionMap.put("scheduleOption",p.getProperty("scheduleOption").toString().substring( 2 ,p.getProperty("scheduleOption").toString().lastIndexOf( ">>" )));
			else
				map.put("scheduleOption",p.getProperty("scheduleOption").toString());
		// An empty department puts Default into both maps, so it becomes both a requested
		// attribute name and the fixed fallback value.
		if(!p.getProperty("department").toString().equals(""))
			map.put("department",p.getProperty("department").toString());
		else
		{
			static_userOptionMap.put("department","Default");
			map.put("department","Default");
		}
		// userType has no fixed-value form; when empty, initUserFromAttr falls back to INT.
		if(!p.getProperty("userType").toString().equals(""))
			map.put("userType",p.getProperty("userType").toString());

		// The maps are built in locals and assigned to the static fields only here, so until this
		// point lookups keep using the previous user maps.
		LDAP_USERS_MAPPED_ATTR = map;
		STATIC_LDAP_USERS_MAPPED_ATTR = static_userOptionMap;
		// The request list is the map's values, so two fields mapped to the same attribute request
		// it twice, and an empty department adds Default to the list.
		LDAP_USERS_ATTRIBUTES = map.values().toArray(new String[map.size()]);

		Map<String,Object> roleAttrMap  = new HashMap<String,Object>();
		Map<String,Object> static_roleOptionMap  = new HashMap<String,Object>();
		// Role keys carry a role. prefix, and role.mail feeds the email field of the role map.
		if(!p.getProperty("role.name").toString().equals(""))
			roleAttrMap.put("name",p.getProperty("role.name").toString());
		if(!p.getProperty("role.description").toString().equals(""))
			roleAttrMap.put("description",p.getProperty("role.description").toString());
		if(!p.getProperty("role.mail").toString().equals(""))
			roleAttrMap.put("email",p.getProperty("role.mail").toString());
		// Role options follow the same rules as user options: empty means unmapped, <<v>> sets
		// fixed value v, and anything else names an attribute.
		if(!p.getProperty("role.dashboardOption").toString().equals(""))
			if(p.getProperty("role.dashboardOption").toString().startsWith("<<")&&p.getProperty("role.dashboardOption").toString().endsWith(">>"))
				static_roleOptionMap.put("dashboardOption",p.getProperty("role.dashboardOption").toString().substring( 2 ,p.getProperty("role.dashboardOption").toString().lastIndexOf( ">>" )));
			else
				roleAttrMap.put("dashboardOption",p.getProperty("role.dashboardOption").toString());
		if(!p.getProperty("role.datasetOption").toString().equals(""))
			if(p.getProperty("role.datasetOption").toString().startsWith("<<")&&p.getProperty("role.datasetOption").toString().endsWith(">>"))
				static_roleOptionMap.put("datasetOption",p.getProperty("role.datasetOption").toString().substring( 2 ,p.getProperty("role.datasetOption").toString().lastIndexOf( ">>" )));
			else
				roleAttrMap.put("datasetOption",p.getProperty("role.datasetOption").toString());
		if(!p.getProperty("role.parameterOption").toString().equals(""))
			if(p.getProperty("role.parameterOption").toString().startsWith("<<")&&p.getProperty("role.parameterOption").toString().endsWith(">>"))
				static_roleOptionMap.put("parameterOption",p.getProperty("role.parameterOption").toString().substring( 2 ,p.getProperty("role.parameterOption").toString().lastIndexOf( ">>" )));
			else
				roleAttrMap.put("parameterOption",p.getProperty("role.parameterOption").toString());
		if(!p.getProperty("role.adminOption").toString().equals(""))
			if(p.getProperty("role.adminOption").toString().startsWith("<<")&&p.getProperty("role.adminOption").toString().endsWith(">>"))
				static_roleOptionMap.put("adminOption",p.getProperty("role.adminOption").toString().substring( 2 ,p.getProperty("role.adminOption").toString().lastIndexOf( ">>" )));
			else
				roleAttrMap.put("adminOption",p.getProperty("role.adminOption").toString());
		if(!p.getProperty("role.alertsOption").toString().equals(""))
			if(p.getProperty("role.alertsOption").toString().startsWith("<<")&&p.getProperty("role.alertsOption").toString().endsWith(">>"))
				static_roleOptionMap.put("alertsOption",p.getProperty("role.alertsOption").toString().substring( 2 ,p.getProperty("role.alertsOption").toString().lastIndexOf( ">>" )));
			else
				roleAttrMap.put("alertsOption",p.getProperty("role.alertsOption").toString());
		if(!p.getProperty("role.messageOption").toString().equals(""))
			if(p.getProperty("role.messageOption").toString().startsWith("<<")&&p.getProperty("role.messageOption").toString().endsWith(">>"))
				static_roleOptionMap.put("messageOption",p.getProperty("role.messageOption").toString().substring( 2 ,p.getProperty("role.messageOption").toString().lastIndexOf( ">>" )));
			else
				roleAttrMap.put("messageOption",p.getProperty("role.messageOption").toString());
		if(!p.getProperty("role.resourceOption").toString().equals(""))
			if(p.getProperty("role.resourceOption").toString().startsWith("<<")&&p.getProperty("role.resourceOption").toString().endsWith(">>"))
				static_roleOptionMap.put("resourceOption",p.getProperty("role.resourceOption").toString().substring( 2 ,p.getProperty("role.resourceOption").toString().lastIndexOf( ">>" )));
			else
				roleAttrMap.put("resourceOption",p.getProperty("role.resourceOption").toString());
		if(!p.getProperty("role.reportOption").toString().equals(""))
			if(p.getProperty("role.reportOption").toString().startsWith("<<")&&p.getProperty("role.reportOption").toString().endsWith(">>"))
				static_roleOptionMap.put("reportOption",p.getProperty("role.reportOption").toString().substring( 2 ,p.getProperty("role.reportOption").toString().lastIndexOf( ">>" )));
			else
				roleAttrMap.put("reportOption",p.getProperty("role.reportOption").toString());
		if(!p.getProperty("role.annotationOption").toString().equals(""))
			if(p.getProperty("role.annotationOption").toString().startsWith("<<")&&p.getProperty("role.annotationOption").toString().endsWith(">>"))
				static_roleOptionMap.put("annotationOption",p.getProperty("role.annotationOption").toString().substring( 2 ,p.getProperty("role.annotationOption").toString().lastIndexOf( ">>" )));
			else
				roleAttrMap.put("annotationOption",p.getProperty("role.annotationOption").toString());
		if(!p.getProperty("role.olapAnalyticsOption").toString().equals(""))
			if(p.getProperty("role.olapAnalyticsOption").toString().startsWith("<<")&&p.getProperty("role.olapAnalyticsOption").toString().endsWith(">>"))
				static_roleOptionMap.put("olapAnalyticsOption",p.getProperty("role.olapAnalyticsOption").toString().substring( 2 ,p.getProperty("role.olapAnalyticsOption").toString().lastIndexOf( ">>" )));
			else
				roleAttrMap.put("olapAnalyticsOption",p.getProperty("role.olapAnalyticsOption").toString());
		if(!p.getProperty("role.mergeReportOption").toString().equals(""))
			if(p.getProperty("role.mergeReportOption").toString().startsWith("<<")&&p.getProperty("role.mergeReportOption").toString().endsWith(">>"))
				static_roleOptionMap.put("mergeReportOption",p.getProperty("role.mergeReportOption").toString().substring( 2 ,p.getProperty("role.mergeReportOption").toString().lastIndexOf( ">>" )));
			else
				roleAttrMap.put("mergeReportOption",p.getProperty("role.mergeReportOption").toString());
		if(!p.getProperty("role.flyReportOption").toString().equals(""))
			if(p.getProperty("role.flyReportOption").toString().startsWith("<<")&&p.getProperty("role.flyReportOption").toString().endsWith(">>"))
				static_roleOptionMap.put("flyReportOption",p.getProperty("role.flyReportOption").toString().substring( 2 ,p.getProperty("role.flyReportOption").toString().lastIndexOf( ">>" )));
			else
				roleAttrMap.put("flyReportOption",p.getProperty("role.flyReportOption").toString());
		if(!p.getProperty("role.quickRunOption").toString().equals(""))
			if(p.getProperty("role.quickRunOption").toString().startsWith("<<")&&p.getProperty("role.quickRunOption").toString().endsWith(">>"))
				static_roleOptionMap.put("quickRunOption",p.getProperty("role.quickRunOption").toString().substring( 2 ,p.getProperty("role.quickRunOption").toString().lastIndexOf( ">>" )));
			else
				roleAttrMap.put("quickRunOption",p.getProperty("role.quickRunOption").toString());
		if(!p.getProperty("role.mappingOption").toString().equals(""))
			if(p.getProperty("role.mappingOption").toString().startsWith("<<")&&p.getProperty("role.mappingOption").toString().endsWith(">>"))
				static_roleOptionMap.put("mappingOption",p.getProperty("role.mappingOption").toString().substring( 2 ,p.getProperty("role.mappingOption").toString().lastIndexOf( ">>" )));
			else
				roleAttrMap.put("mappingOption",p.getProperty("role.mappingOption").toString());
		if(!p.getProperty("role.listOfValuesOption").toString().equals(""))
			if(p.getProperty("role.listOfValuesOption").toString().startsWith("<<")&&p.getProperty("role.listOfValuesOption").toString().endsWith(">>"))
				static_roleOptionMap.put("listOfValuesOption",p.getProperty("role.listOfValuesOption").toString().substring( 2 ,p.getProperty("role.listOfValuesOption").toString().lastIndexOf( ">>" )));
			else
				roleAttrMap.put("listOfValuesOption",p.getProperty("role.listOfValuesOption").toString());
		if(!p.getProperty("role.notificationOption").toString().equals(""))
			if(p.getProperty("role.notificationOption").toString().startsWith("<<")&&p.getProperty("role.notificationOption").toString().endsWith(">>"))
				static_roleOptionMap.put("notificationOption",p.getProperty("role.notificationOption").toString().substring( 2 ,p.getProperty("role.notificationOption").toString().lastIndexOf( ">>" )));
			else
				roleAttrMap.put("notificationOption",p.getProperty("role.notificationOption").toString());
		if(!p.getProperty("role.requestOption").toString().equals(""))
			if(p.getProperty("role.requestOption").toString().startsWith("<<")&&p.getProperty("role.requestOption").toString().endsWith(">>"))
				static_roleOptionMap.put("requestOption",p.getProperty("role.requestOption").toString().substring( 2 ,p.getProperty("role.requestOption").toString().lastIndexOf( ">>" )));
			else
				roleAttrMap.put("requestOption",p.getProperty("role.requestOption").toString());
		if(!p.getProperty("role.recurringOption").toString().equals(""))
			if(p.getProperty("role.recurringOption").toString().startsWith("<<")&&p.getProperty("role.recurringOption").toString().endsWith(">>"))
				static_roleOptionMap.put("recurringOption",p.getProperty("role.recurringOption").toString().substring( 2 ,p.getProperty("role.recurringOption").toString().lastIndexOf( ">>" )));
			else
				roleAttrMap.put("recurringOption",p.getProperty("role.recurringOption").toString());
		if(!p.getProperty("role.scheduleOption").toString().equals(""))
			if(p.getProperty("role.scheduleOption").toString().startsWith("<<")&&p.getProperty("role.scheduleOption").toString().endsWith(">>"))
				static_roleOptionMap.put("scheduleOption",p.getProperty("role.scheduleOption").toString().substring( 2 ,p.getProperty("role.scheduleOption").toString().lastIndexOf( ">>" )));
			else
				roleAttrMap.put("scheduleOption",p.getProperty("role.scheduleOption").toString());
		// An empty role.department maps department to the attribute name Default and also stores
		// Default as the fixed value.
		if(!p.getProperty("role.department").toString().equals(""))
			roleAttrMap.put("department",p.getProperty("role.department").toString());
		else
		{
			static_roleOptionMap.put("department","Default");
			roleAttrMap.put("department","Default");
		}

		LDAP_ROLES_MAPPED_ATTR = roleAttrMap;
		STATIC_LDAP_ROLES_MAPPED_ATTR = static_roleOptionMap;
		// Role attributes to request are the role map's values, in HashMap order, so fixed-value
		// role options are never requested from the server.
		LDAP_ROLES_ATTRIBUTES = roleAttrMap.values().toArray(new String[roleAttrMap.size()]);
	}
}
