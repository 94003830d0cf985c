/*
 * Manages user accounts and groups kept in a RoleModel that is saved to a file in the plug-in
 * state location, and takes part in backup and restore. On activation the model is loaded or
 * recreated, and a built-in administrator group and account are added if they are absent. Each
 * call that changes accounts edits the model under the instance lock and saves it at once.
 * Password rules are checked on create and update, and a password login also compares the
 * password's age with a configurable maximum. Restore has two phases: prepare parses a backup into
 * a pending model, commit swaps it in, and rollback drops it.
 */
package com.ibm.servicestation.internal.security;

import com.ibm.servicestation.backup.IBackupProvider;
import com.ibm.servicestation.core.Activator;
import com.ibm.servicestation.core.Messages;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.security.AccountOption;
import com.ibm.servicestation.security.AuthorityLevel;
import com.ibm.servicestation.security.IAuthorization;
import com.ibm.servicestation.security.ISecurityConstants;
import com.ibm.servicestation.security.IUserAdmin;
import com.ibm.servicestation.security.PolicyException;
import com.ibm.servicestation.security.UserAccount;
import com.ibm.servicestation.security.UserGroup;
import com.ibm.servicestation.security.UserPasswordCredential;
import com.ibm.servicestation.utils.DateTimeFormat;
import com.ibm.servicestation.utils.Duration;
import com.ibm.servicestation.utils.Guid;
import com.ibm.servicestation.utils.PropertiesFileHelper;

import java.io.File;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.security.AccessControlException;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.EnumSet;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;
import org.osgi.service.component.ComponentContext;

/**
 * Every access to model and newModel goes through the instance monitor, either in synchronized
 * methods or in synchronized(this) blocks, so a commit that replaces model cannot interleave with
 * an account operation.
 */
public class UserAdmin implements IUserAdmin, IBackupProvider, ISecurityConstants {

	static final String COPYRIGHT = "Confidential\nExample Appliance\n(C) Copyright Example Corp.";

	private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

	// One day minumum
	private static final Duration MIN_PASSWORD_AGE = new Duration(1, 0, 0, 0);

	/**
	 * Used only to name the entry inside backup archives; the live accounts file is placed by
	 * getModelFile under a different path.
	 */
	private static final String BACKUP_PATH = "backup/useradmin";
	/**
	 * Applied when the maxAge property is missing, blank or unreadable.
	 */
	private static final Duration DEFAULT_MAX_PASSWORD_AGE = new Duration(90, 0, 0, 0);
	private static final String CONFIG_PROPERTIES_FILE = "etc/config.properties";
	/**
	 * Read from CONFIG_PROPERTIES_FILE under the state directory on every password login; the
	 * value is a whole number of days.
	 */
	private static final String PASSWORD_MAX_AGE_PROPERTY = "password.maxAge";
	private static final String MODEL_FILE = BACKUP_PATH + "/accounts.ser";

	/**
	 * Set to true in activate before the model is loaded and to false at the end of deactivate;
	 * checkAlive rejects calls while it is false.
	 */
	private boolean alive;

	private RoleModel model;
	/**
	 * Pending model parsed by prepare; it stays null unless a restore is in progress.
	 */
	private RoleModel newModel;

	/**
	 * Forces a change of password on next login.
	 * 
	 * @param user User account
	 */
	private static void forcePasswordChange(UserAccount user) {
		// Disabled accounts are left as they are. Only the passed account object changes; nothing
		// is saved here.
		EnumSet<AccountOption> set = user.getOptions();
		if (!set.contains(AccountOption.ACCOUNT_DISABLED)) {
			set.add(AccountOption.USER_MUST_CHANGE_PASSWORD);
			user.setOptions(set);
		}
	}

	/**
	 * Returns the pid associated with the specified user.
	 * 
	 * @param user User account.
	 * @return String user pid.
	 */
	private static String getPid(UserAccount user) {
		// Rejecting a null pid up front means no model lookup ever runs with a null key.
		String pid = user.getPid();
		if (pid == null) {
			throw new IllegalArgumentException("User pid must be specified");
		}
		return pid;
	}

	/**
	 * Returns the pid associated with the specified group.
	 * 
	 * @param group Group.
	 * @return String group pid.
	 */
	private static String getPid(UserGroup group) {
		String pid = group.getPid();
		if (pid == null) {
			throw new IllegalArgumentException("Group pid must be specified");
		}
		return pid;
	}

	protected void activate(ComponentContext ctx) {
		this.alive = true;
		Dictionary<String, ?> props = ctx.getProperties();
		File file = getModelFile();
		if (logger.isDebugEnabled()) {
			logger.debug("Accounts file: " + file + " exists: " + file.exists());
		}
		loadModel(file);
		if (logger.isDebugEnabled()) {
			logger.debug(NLS.bind(Messages.service_activate, this, props));
		}
	}

	/**
	 * The pid is copied from the authorization to the user first, so the stored record and the
	 * caller's object share it. Add, update and save run in one locked block, so other locked
	 * operations never see a half-filled entry.
	 */
	private Authorization addAuthorization(Authorization auth, UserAccount user) {
		user.setPid(auth.getPid());
		synchronized (this) {
			model.addAuthorization(auth);
			auth.update(user);
			model.save();
		}
		return auth;
	}

	/**
	 * userDefined is false only for the built-in administrator group, and deleteGroup refuses to
	 * remove such groups.
	 */
	private Group addGroup(String gid, UserGroup group, boolean userDefined) {
		group.setPid(gid);
		Group role = new Group(gid);
		role.setUserDefined(userDefined);
		synchronized (this) {
			model.addGroup(role);
			role.update(group);
			model.save();
		}
		return role;
	}

	@Override
	public void addGroup(UserGroup group) {
		checkAlive();
		// Groups added through the public API get a new id from Guid.create and are marked
		// user-defined, so they can be deleted later.
		addGroup(Guid.create(), group, true);
	}

	@Override
	public void addUser(UserAccount user, String unencryptedPassword) throws PolicyException {
		checkAlive();
		if (unencryptedPassword == null) {
			throw new IllegalArgumentException("Missing password");
		}
		String uid = Guid.create();
		Object cred = new UserPasswordCredential(uid, unencryptedPassword);
		Authorization auth = new Authorization(uid);
		auth.setUserDefined(true);
		// Validation runs before the credential is set and the entry added, so a PolicyException
		// leaves the model untouched. The minimum-age check is off because a new account has no
		// earlier change.
		validate(user, auth, cred, unencryptedPassword, false, true);
		auth.setCredential(cred, true);
		addAuthorization(auth, user);
	}

	protected final void checkAlive() {
		if (!this.alive) {
			throw new IllegalStateException(NLS.bind(Messages.no_service, this));
		}
	}

	@Override
	public synchronized void commit() {
		if (logger.isDebugEnabled()) {
			logger.debug(Messages.restore_commit_begin);
		}
		// If prepare found no entry or failed, newModel is null and the current model stays in
		// place.
		if (newModel != null) {
			// The file is set before the swap so that save writes to the live accounts path. A
			// failed save is only logged, and the swapped-in model remains in memory.
			newModel.setFile(getModelFile());
			model = newModel;
			newModel = null;
			try {
				model.save();
			} catch (Exception e) {
				logger.error(NLS.bind(Messages.restore_commit_error, e));
			}
		}
		if (logger.isDebugEnabled()) {
			logger.debug(Messages.restore_commit_end);
		}
	}

	protected void deactivate(ComponentContext ctx) {
		if (logger.isDebugEnabled()) {
			logger.debug(NLS.bind(Messages.service_deactivate, this));
		}
		// Unsaved changes are flushed before alive is cleared; a save failure is printed and does
		// not stop deactivation.
		if (model != null && model.isDirty()) {
			try {
				model.save();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		this.alive = false;
	}

	@Override
	public void deleteGroup(UserGroup group) {
		String pid = getPid(group);
		synchronized (this) {
			Group role = model.getGroup(pid);
			if (role != null) {
				// Built-in groups throw, while an unknown pid is silently ignored.
				if (!role.isUserDefined()) {
					throw new IllegalStateException("Group cannot be deleted");
				}
				role.close();
				model.deleteGroup(pid);
				model.save();
			}
		}
	}

	@Override
	public void deleteUser(UserAccount user) {
		checkAlive();
		String pid = getPid(user);
		synchronized (this) {
			Authorization auth = model.getAuthorization(pid);
			if (auth != null) {
				if (!auth.isUserDefined()) {
					throw new IllegalStateException("User cannot be deleted");
				}
				auth.close();
				model.deleteAuthorization(pid);
				model.save();
			}
		}
	}

	@Override
	public IAuthorization getAuthorization(UserAccount user) {
		checkAlive();
		String pid = getPid(user);
		Authorization auth = null;
		synchronized (this) {
			auth = model.getAuthorization(pid);
		}
		// The null check runs outside the lock because only the local reference is read.
		if (auth == null) {
			throw new IllegalArgumentException("Unknown user");
		}
		return auth;
	}

	@Override
	public IAuthorization getAuthorization(UserAccount user, String unencryptedPassword) throws SecurityException {
		checkAlive();
		if (unencryptedPassword == null) {
			throw new IllegalArgumentException("Missing password");
		}
		String pid = getPid(user);
		Authorization auth = null;
		synchronized (this) {
			auth = model.getAuthorization(pid);
			if (auth == null) {
				throw new IllegalArgumentException("Unknown user");
			}
			// The cast assumes the stored credential is a UserPasswordCredential.
			UserPasswordCredential userCredential = (UserPasswordCredential) auth.getCredential();
			// The candidate credential is built from the stored one together with the pid and the
			// supplied password, and equals decides the match. A mismatch throws
			// AccessControlException, a SecurityException.
			Object tempCredential = new UserPasswordCredential(userCredential, user.getPid(), unencryptedPassword);
			if (!tempCredential.equals(userCredential)) {
				throw new AccessControlException("Unauthorized");
			}
		}

		// The age check runs only after authentication has succeeded, and it runs outside the
		// lock.
		long now = System.currentTimeMillis();
		long last = auth.getCredentialLastChangedTime();

		// A last-change time of zero or less skips the maximum-age check entirely.
		if (last > 0) {
			// Is password older than we want it to be?
			Duration age = new Duration(now, last);

			Duration maxAge;
			try {
				// The properties file is reread on every login, so a new maximum applies without a
				// restart.
				PropertiesFileHelper helper = new PropertiesFileHelper(Activator.getStateDir().append(CONFIG_PROPERTIES_FILE).toOSString());
				String maxAgeProperty = helper.getPropertyValue(PASSWORD_MAX_AGE_PROPERTY);

				if (maxAgeProperty == null || maxAgeProperty.trim().equals("")) {
					maxAge = DEFAULT_MAX_PASSWORD_AGE;
				} else {
					// For example, "30" gives a 30-day maximum, and "abc" makes Integer.valueOf
					// throw, which the catch below turns into the 90-day default.
					maxAge = new Duration(Integer.valueOf(maxAgeProperty), 0, 0, 0);
				}
			} catch (Throwable t) {
				logger.error("Unable to access property file", t);
				maxAge = DEFAULT_MAX_PASSWORD_AGE;
			}

			// The comparison is strictly greater. The flag goes onto the caller's account object,
			// and the authorization is still returned.
			if (age.compareTo(maxAge) > 0) {
				forcePasswordChange(user);
			}
		}
		return auth;
	}

	@Override
	public UserGroup getGroupByPid(String pid) {
		checkAlive();
		synchronized (this) {
			Group role = model.getGroup(pid);
			if (role != null) {
				return role.toGroup();
			}
		}
		return null;
	}

	@Override
	public List<UserGroup> getGroups() {
		checkAlive();
		List<UserGroup> list = new ArrayList<>();
		synchronized (this) {
			for (Group role : model.getGroups()) {
				list.add(role.toGroup());
			}
		}
		return list;
	}

	private File getModelFile() {
		// The live file is accounts/accounts.ser under the plug-in state location.
		IPath path = Activator.getDefault().getStateLocation().append("accounts");
		return new File(path.toFile(), "accounts.ser");
	}

	@Override
	public UserAccount getUserByName(String name) {
		checkAlive();
		synchronized (this) {
			Authorization auth = model.getAuthorizationByName(name);
			if (auth != null) {
				UserAccount ua = auth.toUser();
				// Password age is filled in here and in getUsers; getUserByPid returns the account
				// without it.
				ua.setCurrentPasswordAge(calculatePasswordAge(auth, ua));
				return ua;
			}
		}
		return null;
	}

	@Override
	public UserAccount getUserByPid(String pid) {
		checkAlive();
		synchronized (this) {
			Authorization auth = model.getAuthorization(pid);
			if (auth != null) {
				return auth.toUser();
			}
		}
		return null;
	}

	@Override
	public List<UserAccount> getUsers() {
		checkAlive();
		List<UserAccount> list = new ArrayList<>();
		synchronized (this) {
			for (Authorization auth : model.getAuthorizations()) {
				UserAccount ua = auth.toUser();
				ua.setCurrentPasswordAge(calculatePasswordAge(auth, ua));
				list.add(ua);
			}
		}
		return list;
	}

	private void loadModel(File file) {
		// A missing file simply leads to a fresh model below.
		if (file.exists()) {
			try {
				this.model = RoleModel.load(file);
			} catch (Exception e) {
				// the unreadable file is kept aside; a new model with the built-in admin takes its place
				logger.error("Unable to load accounts file: " + file, e);
				// The rejected file is renamed, and the fresh model saved below writes a new file
				// at the original path.
				file.renameTo(new File(file.getPath() + ".bad"));
			}
		}
		// A model with no version is discarded, so every stored account is replaced by the
		// built-in defaults.
		if (this.model != null && this.model.getVersion() == null) {
			logger.debug("Old account model found, forcing reset.");
			this.model = null;
		}
		if (this.model == null) {
			this.model = new RoleModel();
		}
		// The file must be set before the additions below, because addGroup and addAuthorization
		// save at once.
		this.model.setFile(file);
		// Need to create an Administrator group?
		Group adminRole = this.model.getGroup("10");
		// The group is ensured first because the default account below refers to its pid.
		if (adminRole == null) {
			UserGroup ug = new UserGroup("Administrator", "");
			ug.getAuthorityLevels().add(AuthorityLevel.ADMINISTRATOR);
			adminRole = addGroup("10", ug, false);
		}
		// Need to create a default admin account?
		Authorization admin = this.model.getAuthorization("00");
		if (admin == null) {
			UserAccount ua = new UserAccount("admin");
			ua.getGroupPids().add(adminRole.getPid());
			String uid = "00";
			Object cred = new UserPasswordCredential(uid, "passw0rd");
			Authorization auth = new Authorization(uid);
			// Not user-defined, so deleteUser refuses to remove this account.
			auth.setUserDefined(false);
			auth.setCredential(cred, true);

			/*
			 * force reset of password upon default admin first login
			 */
			logger.debug("Adding option to force the change of default password upon first login of default admin");
			ua.getOptions().add(AccountOption.USER_MUST_CHANGE_PASSWORD);

			addAuthorization(auth, ua);
		}

	}

	@Override
	public synchronized IStatus prepare(ZipFile zip) {
		if (logger.isDebugEnabled()) {
			logger.debug(Messages.restore_prepare_begin);
		}
		// Any earlier pending model is cleared first, so a missing entry or a failed read leaves
		// nothing for commit to apply.
		newModel = null;
		ZipEntry entry = zip.getEntry(MODEL_FILE);
		if (entry == null) {
			logger.info("Restore not needed");
			// INFO with code 1 tells the caller that the archive held no accounts entry.
			return new Status(IStatus.INFO, "com.ibm.servicestation.core", 1, null, null);
		}
		try {
			newModel = RoleModel.read(zip.getInputStream(entry));
		} catch (Exception e) {
			logger.error(NLS.bind(Messages.restore_prepare_error, e));
			return new Status(IStatus.ERROR, "com.ibm.servicestation.core", NLS.bind(Messages.restore_prepare_error, e), e);
		}
		if (logger.isDebugEnabled()) {
			logger.debug(Messages.restore_prepare_end);
		}
		return Status.OK_STATUS;
	}

	@Override
	public synchronized void record(ZipOutputStream zip) throws Exception {
		if (logger.isDebugEnabled()) {
			logger.debug(Messages.backup_record_begin);
		}
		try {
			// The entry name matches the one prepare looks up, so an archive written here can be
			// restored.
			ZipEntry entry = new ZipEntry(MODEL_FILE);
			zip.putNextEntry(entry);
			try {
				this.model.write(zip);
			} finally {
				try {
					// Close failures are swallowed so that an exception from write is the one that
					// propagates.
					zip.closeEntry();
				} catch (IOException e) {
					// Failed to close entry; ignored
				}
			}
		} catch (Exception e) {
			logger.error("Unexpected error recording backup", e);
			throw e;
		}
		if (logger.isDebugEnabled()) {
			logger.debug(Messages.backup_record_end);
		}
	}

	@Override
	public synchronized void rollback() {
		if (logger.isDebugEnabled()) {
			logger.debug(Messages.restore_rollback_begin);
		}
		// Dropping the pending model is the whole rollback; the live model was never changed by
		// prepare.
		newModel = null;
		if (logger.isDebugEnabled()) {
			logger.debug(Messages.restore_rollback_end);
		}
	}

	@Override
	public String toString() {
		return String.format("UserAdmin []");
	}

	@Override
	public void updateGroup(UserGroup group) {
		checkAlive();
		String pid = getPid(group);
		synchronized (this) {
			Group role = model.getGroup(pid);
			if (role != null) {
				// An unknown pid is ignored. There is no user-defined check, so built-in groups
				// can still be edited.
				role.update(group);
				model.save();
			}
		}
	}

	@Override
	public void updateUser(UserAccount user) {
		checkAlive();
		String pid = getPid(user);
		synchronized (this) {
			Authorization auth = model.getAuthorization(pid);
			if (auth != null) {
				auth.update(user);
				model.save();
			}
		}
	}

	/**
	 * Updates an existing user pessword.
	 * 
	 * @param user
	 * @param unencryptedPassword
	 * @param clearChangePasswordFlag Clear the "user must change password" flag
	 * @param performMinAgeCheck      Check for minimum age between changes
	 * @param performReusedPwdCheck   Check whether password was used before
	 * @throws PolicyException Thrown if the validation of the new password fails
	 * 
	 */
	@Override
	public void updateUser(UserAccount user, String unencryptedPassword, boolean clearChangePasswordFlag,
			boolean performMinAgeCheck, boolean performReusedPwdCheck) throws PolicyException {
		checkAlive();
		if (unencryptedPassword == null) {
			throw new IllegalArgumentException("Missing password");
		}
		String pid = getPid(user);
		synchronized (this) {
			Authorization auth = model.getAuthorization(pid);
			if (auth == null) {
				throw new IllegalArgumentException("No such user");
			}
			Object newCred = new UserPasswordCredential(pid, unencryptedPassword);
			validate(user, auth, newCred, unencryptedPassword, performMinAgeCheck, performReusedPwdCheck);
			auth.setCredential(newCred, !performMinAgeCheck);
			if (clearChangePasswordFlag) {
				// The flag is removed from the caller's object before auth.update, so the cleared
				// option is what gets stored.
				user.getOptions().remove(AccountOption.USER_MUST_CHANGE_PASSWORD);
			}
			auth.update(user);
			model.save();
		}
	}

	private void validate(UserAccount user, Authorization auth, Object credential, String unencryptedPassword,
			boolean performMinAgeCheck, boolean performReusedPwdCheck) throws PolicyException {

		// The comparison ignores case: user "Admin" with password "myADMIN1" becomes "myadmin1",
		// which contains "admin", so it is rejected.
		String uname = user.getName().toLowerCase();
		String pw = unencryptedPassword.toLowerCase();
		if (pw.contains(uname)) {
			throw new PolicyException("Password must not contain the user name.");
		}

		if (performMinAgeCheck) {
			// Can only change password once per day.
			long now = System.currentTimeMillis();
			long last = auth.getCredentialLastChangedTime();
			if (last > 0) {
				Duration age = new Duration(now, last);
				// For example, if the last change was five hours ago, the age is below
				// MIN_PASSWORD_AGE and the change is rejected.
				if (age.compareTo(MIN_PASSWORD_AGE) < 0) {
					throw new PolicyException(
							"Password cannot be changed more than once in " + DateTimeFormat.Compact
									.format(MIN_PASSWORD_AGE));
				}
			}
		}
		// The reuse check asks the authorization's own credential history; the message reports its
		// length as MAX_CREDENTIAL_HISTORY.
		if (performReusedPwdCheck && auth.isReusedPassword(unencryptedPassword)) {
			throw new PolicyException("Passwords cannot be reused for at least " +
					Authorization.MAX_CREDENTIAL_HISTORY + " change cycles");
		}
	}

	/**
	 * Returns whole days from Duration.getDays when a change time is recorded, -1 when the time
	 * equals the default-credential marker, and otherwise PASSWORD_AGE_IS_NOT_AVAILABLE, which is
	 * also the result for a null authorization.
	 */
	private int calculatePasswordAge(Authorization auth, UserAccount user) {
		int ageInDays = PASSWORD_AGE_IS_NOT_AVAILABLE;
		if (auth != null) {
			long lastChangedTime = auth.getCredentialLastChangedTime();
			long now = System.currentTimeMillis();

			if (lastChangedTime > 0) {
				Duration age = new Duration(now, lastChangedTime);
				return age.getDays();
			}
			// last password change was the default one.
			if (lastChangedTime == Authorization.DEFAULT_CREDENTIAL_LAST_CHANGED) {
				return -1;
			}
		}
		return ageInDays;

	}

}
