/*
 * Exercises the IUserAdmin service and UserContext of the running program. It covers logging in
 * with passwords, permission checks through the authorization put on the thread, and the built-in
 * administrator user and group. It also covers persistence across a bundle restart and the
 * password rules. Helpers give each user and group a name made unique with System.nanoTime and
 * record it. The @After method then deletes them and clears the thread's authorization, even when
 * a test fails midway.
 */
package com.ibm.servicestation.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.security.AccessControlException;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import com.ibm.servicestation.core.Activator;
import com.ibm.servicestation.model.ScopePermission;
import com.ibm.servicestation.security.AccountOption;
import com.ibm.servicestation.security.Action;
import com.ibm.servicestation.security.AuthorityLevel;
import com.ibm.servicestation.security.IAuthorization;
import com.ibm.servicestation.security.IUserAdmin;
import com.ibm.servicestation.security.PolicyException;
import com.ibm.servicestation.security.UserAccount;
import com.ibm.servicestation.security.UserContext;
import com.ibm.servicestation.security.UserGroup;
import com.ibm.servicestation.security.UserPermission;

/**
 * The user admin service of the running program: logging in, the permission checks the services
 * make with the authorization set on the thread, user and group management kept across a restart
 * of the bundle, and the password policy.
 */
@RunWith(OsgiRunner.class)
public class UserAdminTest {

	/**
	 * Every user and group the helpers create, for cleanUp to delete.
	 */
	private final List<UserAccount> users = new ArrayList<>();
	private final List<UserGroup> groups = new ArrayList<>();

	@After
	public void cleanUp() throws Exception {
		// Clears the authorization a test set on this thread, so later tests start without one.
		UserContext.setAuthorization(null);
		IUserAdmin admin = Services.get(IUserAdmin.class);
		for (UserAccount u : users)
			admin.deleteUser(u);
		for (UserGroup g : groups)
			admin.deleteGroup(g);
	}

	private static String unique(String prefix) {
		// nanoTime keeps names apart across tests and across repeated runs against the same stored
		// accounts.
		return prefix + System.nanoTime();
	}

	/**
	 * Builds a group with one authority level and the given scope set pids, adds it and records it
	 * for cleanup; its pid is read after addGroup for user membership.
	 */
	private UserGroup addGroup(IUserAdmin admin, AuthorityLevel level, String... scopeSets) {
		UserGroup group = new UserGroup(unique("group"), "test group");
		group.getAuthorityLevels().add(level);
		group.getScopeSetPids().addAll(Arrays.asList(scopeSets));
		admin.addGroup(group);
		groups.add(group);
		return group;
	}

	private UserAccount addUser(IUserAdmin admin, String password, String... groupPids) {
		UserAccount user = new UserAccount(unique("user"));
		user.getGroupPids().addAll(Arrays.asList(groupPids));
		admin.addUser(user, password);
		users.add(user);
		return user;
	}

	private static void assertRefused(IUserAdmin admin, UserAccount user, String password) {
		try {
			admin.getAuthorization(user, password);
			fail("logged in with " + password);
		} catch (SecurityException expected) {
		}
	}

	@Test
	public void loginGivesAnAuthorizationThatAdministratorsPassTheChecksWithAndVisitorsDoNot() throws Exception {
		IUserAdmin admin = Services.get(IUserAdmin.class);
		// 10 is the pid of the built-in Administrator group, as the next test checks.
		UserAccount boss = addUser(admin, "Boss-Secret1", "10");
		UserAccount guest = addUser(admin, "Guest-Secret1", addGroup(admin, AuthorityLevel.VISITOR).getPid());

		// Passwords are compared with case, and one user's password does not open another account.
		assertRefused(admin, boss, "boss-secret1");
		assertRefused(admin, boss, "Guest-Secret1");
		IAuthorization bossAuth = admin.getAuthorization(admin.getUserByName(boss.getName()), "Boss-Secret1");
		IAuthorization guestAuth = admin.getAuthorization(admin.getUserByName(guest.getName()), "Guest-Secret1");
		assertNotNull(bossAuth);

		// What each level is granted, PolicyModelTest tells.
		Permission check = new UserPermission("/admin/shutdown/restart");
		// The administrator passes the check, so authorize returns normally.
		UserContext.setAuthorization(bossAuth);
		UserContext.authorize(check);
		UserContext.setAuthorization(guestAuth);
		try {
			UserContext.authorize(check);
			fail("visitor passed " + check);
		} catch (AccessControlException expected) {
		}
		// A visitor still passes a read check on discovery history.
		UserContext.authorize(new ScopePermission("/admin/discovery/history", Action.READ));

		// With no authorization on the thread, canAuthorize answers false instead of throwing.
		UserContext.setAuthorization(null);
		assertFalse(UserContext.canAuthorize(check));
	}

	@Test
	public void usersAndGroupsAreManagedAndKeptAcrossARestartOfTheBundle() throws Exception {
		IUserAdmin admin = Services.get(IUserAdmin.class);
		// Pid 00 is the initial admin user, a member of group 10 who must change the password.
		UserAccount initial = admin.getUserByPid("00");
		assertEquals("admin", initial.getName());
		assertEquals(Arrays.asList("10"), initial.getGroupPids());
		assertTrue(initial.getOptions().contains(AccountOption.USER_MUST_CHANGE_PASSWORD));
		UserGroup administrators = admin.getGroupByPid("10");
		assertEquals("Administrator", administrators.getName());
		assertEquals(EnumSet.of(AuthorityLevel.ADMINISTRATOR), administrators.getAuthorityLevels());
		// Both built-ins refuse deletion with IllegalStateException.
		try {
			admin.deleteUser(initial);
			fail("initial administrator deleted");
		} catch (IllegalStateException expected) {
		}
		try {
			admin.deleteGroup(administrators);
			fail("administrator group deleted");
		} catch (IllegalStateException expected) {
		}

		UserGroup team = addGroup(admin, AuthorityLevel.DISCOVERY, "set1");
		UserAccount member = addUser(admin, "Member-Secret1", team.getPid());
		// Adding a user with a group pid also lists the user among that group's user pids.
		assertEquals(Arrays.asList(member.getPid()), admin.getGroupByPid(team.getPid()).getUserPids());
		assertTrue(admin.getUsers().stream().anyMatch(u -> u.getName().equals(member.getName())));
		assertTrue(admin.getGroups().stream().anyMatch(g -> g.getName().equals(team.getName())));

		// Changes are made on fresh copies fetched from the service, then written back with
		// updateUser and updateGroup.
		UserAccount changed = admin.getUserByName(member.getName());
		changed.setFullName("A Member");
		changed.getGroupPids().add("10");
		admin.updateUser(changed);
		UserGroup renamed = admin.getGroupByPid(team.getPid());
		renamed.setDescription("discovery team");
		admin.updateGroup(renamed);

		// After the restart the service is fetched again and must return the changes, with
		// accounts.ser present in the state folder.
		CoreBundle.restart();
		admin = Services.get(IUserAdmin.class);
		assertTrue(new File(Activator.getStateDir().toFile(), "accounts/accounts.ser").isFile());
		UserAccount back = admin.getUserByName(member.getName());
		assertEquals("A Member", back.getFullName());
		assertEquals(new HashSet<>(Arrays.asList(team.getPid(), "10")), new HashSet<>(back.getGroupPids()));
		assertEquals("discovery team", admin.getGroupByPid(team.getPid()).getDescription());
		// Membership added through the user is also seen from the side of group 10.
		assertTrue(admin.getGroupByPid("10").getUserPids().contains(back.getPid()));
		IAuthorization auth = admin.getAuthorization(back, "Member-Secret1");
		// Membership of group 10 grants the restart permission.
		assertTrue(auth.canAuthorize(new UserPermission("/admin/shutdown/restart")));

		// Deleting a group removes it from its members' group pids and leaves their other
		// memberships.
		admin.deleteGroup(team);
		assertNull(admin.getGroupByPid(team.getPid()));
		assertEquals(Arrays.asList("10"), admin.getUserByPid(back.getPid()).getGroupPids());
		admin.deleteUser(back);
		assertNull(admin.getUserByName(member.getName()));
		assertFalse(admin.getGroupByPid("10").getUserPids().contains(back.getPid()));
		// An authorization taken before the user was deleted no longer passes.
		assertFalse(auth.canAuthorize(new UserPermission("/admin/shutdown/restart")));
	}

	@Test
	public void passwordsMustNotHoldTheNameNorChangeTwiceADayNorRepeatTheLastEight() throws Exception {
		IUserAdmin admin = Services.get(IUserAdmin.class);
		UserAccount named = new UserAccount(unique("Pat"));
		try {
			// The name is upper-cased, so the match must ignore case.
			admin.addUser(named, "x" + named.getName().toUpperCase() + "1");
			fail("password with the user name");
		} catch (PolicyException expected) {
		}

		UserAccount user = addUser(admin, "Secret-No0");
		// With the fourth argument true, the once-a-day rule applies and the second change is
		// refused; later calls pass false so that many changes can be made in one day.
		admin.updateUser(user, "Secret-No1", false, true, true);
		try {
			admin.updateUser(user, "Secret-No2", false, true, true);
			fail("second change on one day");
		} catch (PolicyException expected) {
		}
		try {
			// The current password counts among the last eight.
			admin.updateUser(user, "Secret-No1", false, false, true);
			fail("current password reused");
		} catch (PolicyException expected) {
		}
		// Six more changes, No2 to No7, give a history of No0 to No7, so No0 is still refused.
		for (int i = 2; i <= 7; i++)
			admin.updateUser(user, "Secret-No" + i, false, false, true);
		try {
			admin.updateUser(user, "Secret-No0", false, false, true);
			fail("password of eight changes ago reused");
		} catch (PolicyException expected) {
		}
		admin.updateUser(user, "Secret-No8", false, false, true);
		try {
			admin.updateUser(user, "Secret-No1", false, false, true);
			fail("password of eight changes ago reused");
		} catch (PolicyException expected) {
		}
		// With No8 in, No0 has dropped out of the last eight and is accepted.
		admin.updateUser(user, "Secret-No0", false, false, true);

		assertNotNull(admin.getAuthorization(user, "Secret-No0"));
		// Only the newest password logs in.
		assertRefused(admin, user, "Secret-No8");
	}

	@Test
	public void passwordAgeIsReportedAndAnOverAgePasswordMustBeChanged() throws Exception {
		IUserAdmin admin = Services.get(IUserAdmin.class);
		UserAccount user = new UserAccount(unique("user"));
		// Setting USER_MUST_CHANGE_PASSWORD at creation puts the password in the reset state,
		// reported as PASSWORD_AGE_IN_RESET_STATE.
		user.getOptions().add(AccountOption.USER_MUST_CHANGE_PASSWORD);
		admin.addUser(user, "Aged-Secret1");
		users.add(user);
		assertEquals(IUserAdmin.PASSWORD_AGE_IN_RESET_STATE, admin.getUserByName(user.getName()).getCurrentPasswordAge());

		// Changing the password clears the flag and starts the age again at 0.
		admin.updateUser(user, "Aged-Secret2", true, true, true);
		UserAccount changed = admin.getUserByName(user.getName());
		assertEquals(0, changed.getCurrentPasswordAge());
		assertFalse(changed.getOptions().contains(AccountOption.USER_MUST_CHANGE_PASSWORD));
		admin.getAuthorization(changed, "Aged-Secret2");
		assertFalse(changed.getOptions().contains(AccountOption.USER_MUST_CHANGE_PASSWORD));

		// The pause gives the password an age above zero before the maximum age is set to 0.
		Thread.sleep(5);
		// With password.maxAge set to 0 in the state folder's config file, the next login marks
		// the same account object as having to change its password.
		try (FixedFile config = new FixedFile(Activator.getStateDir().append("etc/config.properties").toFile(), "password.maxAge=0\n")) {
			admin.getAuthorization(changed, "Aged-Secret2");
			assertTrue(changed.getOptions().contains(AccountOption.USER_MUST_CHANGE_PASSWORD));
		}
	}
}
