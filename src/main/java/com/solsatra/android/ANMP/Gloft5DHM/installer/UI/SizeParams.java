package com.solsatra.android.ANMP.Gloft5DHM.installer.UI;

/**
 * One layout rule: verb is a RelativeLayout rule, subjectId the view it refers to. hasSubject
 * marks whether subjectId is set.
 */
class SizeParams {
    public boolean hasSubject = false;

    public int verb = 0;

    public int subjectId = 0;
}
