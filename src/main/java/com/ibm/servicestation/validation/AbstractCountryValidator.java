package com.ibm.servicestation.validation;

/**
 * Base class for validators that need access to country selection.
 *  
 */
public abstract class AbstractCountryValidator extends InputValidator {

    static final String COPYRIGHT = "Acme Confidential\nTechnical Support Appliance " + //$NON-NLS-1$
            "Version 2 Release 5 Modification 0\n" + //$NON-NLS-1$
            "(C) Copyright Acme Corp. " + //$NON-NLS-1$
            "2011, 2019"; //$NON-NLS-1$

    /**
     * 2-character ISO 3166 code for Canada.
     */
    public final static String CA = "CA"; //$NON-NLS-1$

    /**
     * 2-character ISO 3166 code for United States.
     */
    public final static String US = "US"; //$NON-NLS-1$

    /** The country */
    protected String country;

    /**
     * Gets the country.
     * 
     * @return The country.
     */
    public String getCountry() {
        return country;
    }

    /**
     * Sets the country.
     * 
     * @param country The country; this must be in ISO format.
     * 
     * @see java.util.Locale#getISOCountries
     */
    public void setCountry(String country) {
        // Stored exactly as given. CheckPostalCode compares it to US and CA case-sensitively,
        // while CheckPhoneNumber ignores case. So "us" counts as the United States for phone
        // length but not for postal codes.
        this.country = country;
    }

}
