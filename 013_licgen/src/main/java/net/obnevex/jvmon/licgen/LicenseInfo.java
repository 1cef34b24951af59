package net.obnevex.jvmon.licgen;

import java.util.Date;

/**
 * The fields a license carries: whom it is for, its context, its start date text and its expiry
 * (null for none). Read from JSON by Gson, hence the no-argument constructor.
 */
public class LicenseInfo {

    private String licenseFor;
    private String licenseContext;
    private String licenseOn;
    private Date expiry;

    public LicenseInfo() {
    }

    public LicenseInfo(String licenseFor, String licenseContext, String licenseOn, Date expiry) {
        this.licenseFor = licenseFor;
        this.licenseContext = licenseContext;
        this.licenseOn = licenseOn;
        this.expiry = expiry;
    }

    public String getLicenseFor() {
        return licenseFor;
    }

    public String getLicenseContext() {
        return licenseContext;
    }

    public String getLicenseOn() {
        return licenseOn;
    }

    public Date getExpiry() {
        return expiry;
    }
}
