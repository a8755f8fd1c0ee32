// Stand-in for Google Play's Age Signals library (a store service that no registry here
// serves; not rebuilt): what Play knows of the user's age. See README.md.
package com.google.android.play.agesignals;

import java.util.Date;

public class AgeSignalsResult {
    private final Integer userStatus;
    private final Integer ageLower;
    private final Integer ageUpper;
    private final String installId;
    private final Date mostRecentApprovalDate;

    public AgeSignalsResult(Integer userStatus, Integer ageLower, Integer ageUpper,
                            String installId, Date mostRecentApprovalDate) {
        this.userStatus = userStatus;
        this.ageLower = ageLower;
        this.ageUpper = ageUpper;
        this.installId = installId;
        this.mostRecentApprovalDate = mostRecentApprovalDate;
    }

    public Integer userStatus() {
        return userStatus;
    }

    public Integer ageLower() {
        return ageLower;
    }

    public Integer ageUpper() {
        return ageUpper;
    }

    public String installId() {
        return installId;
    }

    public Date mostRecentApprovalDate() {
        return mostRecentApprovalDate;
    }
}
