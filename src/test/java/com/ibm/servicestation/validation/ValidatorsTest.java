/*
 * Runs each form validator over values it must accept, where the result is null, and values it
 * must reject, where the returned message must contain a fragment of the expected rule; a few
 * tests compare the whole message. Every call passes the US locale, so the English fragments
 * match. Validators with settable state (country, compare value, bounds, time zone) are built
 * fresh, and their results depend on the setters called before. Several tests feed input that
 * breaks two rules at once, which pins down the order in which rules are checked.
 */
package com.ibm.servicestation.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Locale;

import org.junit.Test;

/**
 * The rules of the form validators: null for a valid value, the message of the failed rule
 * otherwise. CheckState reads bundle resources and is tested in the framework (CheckStateTest).
 */
public class ValidatorsTest {

	private static final Locale L = Locale.US;

	/**
	 * The null check comes first, so a missing message fails with the fragment as its text instead
	 * of a NullPointerException from contains.
	 */
	private static void assertMessage(String part, String message) {
		assertNotNull(part, message);
		assertTrue(message, message.contains(part));
	}

	@Test
	public void dateAndTimeAreStrict() {
		CheckDate date = new CheckDate();
		// 2020 is a leap year, so February 29 is valid.
		assertNull(date.validate("02/29/2020", L));
		assertMessage("mm/dd/yyyy", date.validate("2/3/2020", L));
		// The pattern matches here, so the date itself is checked, not only its format.
		assertMessage("mm/dd/yyyy", date.validate("02/30/2020", L));

		CheckTime time = new CheckTime();
		assertNull(time.validate("23:59:59", L));
		assertMessage("hh:mm:ss", time.validate("9:05:00", L));
		assertMessage("hh:mm:ss", time.validate("25:00:00", L));
	}

	@Test
	public void hostnameRulesInOrder() {
		CheckHostname h = CheckHostname.instance();
		assertNull(h.validate("host-1.my_domain.com", L));
		// The input also ends with a period, so getting the spaces message shows that spaces are
		// checked first.
		assertMessage("No spaces", h.validate("a b.", L));
		assertMessage("must begin", h.validate("-host", L));
		// An empty name fails the first-character rule.
		assertMessage("must begin", h.validate("", L));
		// The input also has an invalid character, so the end rule is checked before the character
		// rule.
		assertMessage("cannot end", h.validate("host!.", L));
		assertMessage("can only contain", h.validate("ho!st", L));
		assertMessage("consecutive periods", h.validate("a..b", L));
	}

	@Test
	public void domainNameAllowsEdgesButNoSpacesOrDoubleDots() {
		CheckDomainName d = CheckDomainName.instance();
		// A leading period, hyphen and underscore are all accepted in a domain name, unlike in a
		// hostname.
		assertNull(d.validate(".a-_b.c", L));
		assertMessage("leading or trailing", d.validate("example.com ", L));
		assertMessage("can only contain", d.validate("a b.com", L));
		assertMessage("can only contain", d.validate("a..b", L));
	}

	@Test
	public void ipv4AddressRules() {
		CheckIpv4Address ip = CheckIpv4Address.instance();
		assertNull(ip.validate("0.255.10.1", L));
		assertMessage("No spaces", ip.validate("1.2.3. 4", L));
		assertMessage("cannot start", ip.validate(".1.2.3", L));
		assertMessage("cannot end", ip.validate("1.2.3.", L));
		assertMessage("Not a valid IP", ip.validate("1.2.3", L));
		// An empty part between two periods gives the four-integers message, while three parts
		// (line above) give the general one.
		assertMessage("four integers", ip.validate("1..2.3", L));
		assertMessage("0-255", ip.validate("1.2.3.256", L));
	}

	@Test
	public void ipv4OrHostnameChoosesTheCheck() {
		CheckIpv4OrHostname v = CheckIpv4OrHostname.instance();
		// A value of digits and periods takes the IP address check, as the next line shows. A
		// letter sends it to the hostname check, and null passes.
		assertNull(v.validate("10.0.0.1", L));
		assertMessage("Not a valid IP", v.validate("1.2.3", L));
		assertNull(v.validate("1.2.3.a", L));
		assertNull(v.validate(null, L));
	}

	@Test
	public void knownHostnameResolves() {
		CheckKnownHostname k = CheckKnownHostname.instance();
		assertNull(k.validate("localhost", L));
		// .invalid is a reserved top-level domain, so this name cannot resolve.
		assertMessage("not found", k.validate("no-such-host.invalid", L));
	}

	@Test
	public void emailAddressRules() {
		CheckEmailAddress e = CheckEmailAddress.instance();
		// Surrounding spaces and a plus tag in the local part are accepted.
		assertNull(e.validate(" first.last+tag@mail.example.com ", L));
		assertMessage("format is incorrect", e.validate("user@host", L));
		assertMessage("begin or end with a dot", e.validate("user.@example.com", L));
	}

	@Test
	public void passwordRules() {
		CheckPassword p = CheckPassword.instance();
		assertNull(p.validate("abcdefg1", L));
		assertMessage("at least 8", p.validate(null, L));
		// The input is short and also has a semicolon; the length message wins.
		assertMessage("at least 8", p.validate("abc1;", L));
		assertMessage("cannot contain semicolons", p.validate("abcdefg/1", L));
		// Letters alone or digits alone give the length message too, so the rule covers a mix of
		// letters and digits.
		assertMessage("at least 8", p.validate("abcdefgh", L));
		assertMessage("at least 8", p.validate("12345678", L));

		assertNull(p.validateInvalidChars(null));
		assertNull(p.validateInvalidChars("a"));
		assertEquals("Password/Passphrase cannot contain semicolons or slashes.", p.validateInvalidChars("a;b"));

		ComparePasswords c = new ComparePasswords();
		// With no compare value set, null passes. Once one is set, the comparison is
		// case-sensitive and null differs.
		assertNull(c.validate(null, L));
		c.setCompareTo("secret");
		assertNull(c.validate("secret", L));
		assertMessage("must be the same", c.validate("Secret", L));
		assertMessage("must be the same", c.validate(null, L));
	}

	@Test
	public void nameRequiredAndScopeSetName() {
		CheckName n = CheckName.instance();
		assertNull(n.validate("Jane Doe", L));
		// The leading space is reported before the angle bracket.
		assertMessage("leading or trailing", n.validate(" <Jane", L));
		assertMessage("Angle brackets", n.validate("a>b", L));

		CheckRequired r = CheckRequired.instance();
		assertNull(r.validate("x", L));
		assertMessage("blank", r.validate(" \t\n", L));
		assertMessage("blank", r.validate(null, L));

		CheckScopeSetName s = CheckScopeSetName.instance();
		assertNull(s.validate("Scope set 1", L));
		assertMessage("forward slash", s.validate("a/b", L));
		assertMessage("forward slash", s.validate("a\\b", L));
	}

	@Test
	public void phoneNumberLengthDependsOnCountry() {
		CheckPhoneNumber p = new CheckPhoneNumber();
		// With no country set, six characters meet the minimum of 5.
		assertNull(p.validate("555-12", L));
		assertMessage("Please use letters", p.validate("555-\u0378-1234", L));
		assertMessage("Please use letters", p.validate("555-$!-1234", L));
		assertEquals("Phone numbers must contain at least 5 characters and no more than 30.",
				p.validate("1234567890123456789012345678901", L));
		// The lower-case code is accepted and raises the minimum to 10, so eight characters fail.
		p.setCountry("ca");
		assertEquals("Phone numbers must contain at least 10 characters and no more than 30.",
				p.validate("555-1234", L));
	}

	@Test
	public void postalCodeByCountry() {
		CheckPostalCode p = new CheckPostalCode();
		// With no country set, any value passes.
		assertNull(p.validate("anything", L));
		p.setCountry(AbstractCountryValidator.US);
		assertNull(p.validate("12345", L));
		assertMessage("5-character", p.validate("1234", L));
		p.setCountry(AbstractCountryValidator.CA);
		assertNull(p.validate("K1A 0B1", L));
		assertMessage("ANA NAN", p.validate("k1a 0b1", L));
	}

	@Test
	public void rangeAcceptsSwappedBoundsAndEmptyValue() {
		// Bounds given high first still give the range 1 to 10, inclusive. An empty value passes,
		// and a non-number gets the range message.
		CheckRange r = new CheckRange(10, 1);
		assertNull(r.validate("1", L));
		assertNull(r.validate("10", L));
		assertNull(r.validate("", L));
		assertEquals("Please enter a value between 1 and 10.", r.validate("11", L));
		assertEquals("Please enter a value between 1 and 10.", r.validate("abc", L));

		r = new CheckRange();
		r.setBegin("x");
		r.setEnd("5");
		assertNull(r.validate("0", L));
		assertEquals("Please enter a value between 0 and 5.", r.validate("-1", L));
	}

	@Test
	public void daylightSavingSchemeByTimeZone() {
		CheckDST d = new CheckDST();
		// With no time zone set, even an unknown scheme passes.
		assertNull(d.validate("bogus", L));
		d.setTimeZoneID("Africa/Nairobi");
		assertNull(d.validate(CheckDST.MANUAL, L));
		assertMessage("Automatic daylight saving", d.validate(CheckDST.AUTOMATIC, L));
		d.setTimeZoneID("Iran");
		assertMessage("Manual daylight saving", d.validate(CheckDST.MANUAL, L));
		d.setTimeZoneID("GB");
		// With a zone set, an unknown scheme throws instead of returning a message.
		try {
			d.validate("bogus", L);
			fail("unknown scheme accepted");
		} catch (IllegalArgumentException expected) {
		}
		d.setTimeZoneID("Europe/Paris");
		assertNull(d.validate(CheckDST.AUTOMATIC, L));
	}
}
