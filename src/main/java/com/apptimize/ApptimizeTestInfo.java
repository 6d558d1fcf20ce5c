/*
 * Each field is final and set once by the seven-argument constructor, then read back through plain
 * getters. Nothing is checked, so any of the boxed ids, the names or the dates may be null.
 */
package com.apptimize;

import java.util.Date;

/**
 * What the SDK knows about one running test: its name, the variant this user is enrolled in,
 * when the test started and when (whether) this user took part.
 */
public class ApptimizeTestInfo {
    private final String testName;
    /**
     * A boxed Long, so a missing variant id can be null rather than zero.
     */
    private final Long enrolledVariantId;
    private final String enrolledVariantName;
    private final Long testId;
    private final Date testStartedDate;
    /**
     * participationDate and participated are stored independently, and the constructor does not
     * tie one to the other.
     */
    private final Date participationDate;
    private final boolean participated;

    public ApptimizeTestInfo(String testName, Long enrolledVariantId, String enrolledVariantName, Long testId,
                             Date testStartedDate, Date participationDate, boolean participated) {
        this.testName = testName;
        this.enrolledVariantId = enrolledVariantId;
        this.enrolledVariantName = enrolledVariantName;
        this.testId = testId;
        this.testStartedDate = testStartedDate;
        this.participationDate = participationDate;
        this.participated = participated;
    }

    public String getTestName() {
        return testName;
    }

    public Long getEnrolledVariantId() {
        return enrolledVariantId;
    }

    public String getEnrolledVariantName() {
        return enrolledVariantName;
    }

    public Long getTestId() {
        return testId;
    }

    public Date getTestStartedDate() {
        return testStartedDate;
    }

    public Date getParticipationDate() {
        return participationDate;
    }

    /**
     * Returns the flag passed in as participated; it does not look at participationDate.
     */
    public boolean userHasParticipated() {
        return participated;
    }
}
