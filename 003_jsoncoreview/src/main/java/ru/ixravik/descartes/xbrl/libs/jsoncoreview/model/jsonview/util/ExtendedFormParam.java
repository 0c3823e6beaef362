/*
 * Carries two independent merge flags for a form; the no-argument constructor leaves both false,
 * and no code links one flag to the other.
 */
package ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsonview.util;

public class ExtendedFormParam {
    private boolean isMergeForm;
    private boolean isCurrentMergeForm;

    /**
     * Under JavaBeans naming, this boolean getter exposes a property called mergeForm rather than
     * isMergeForm.
     */
    public boolean isMergeForm() {
        return isMergeForm;
    }

    public boolean isCurrentMergeForm() {
        return isCurrentMergeForm;
    }

    public void setMergeForm(boolean mergeForm) {
        isMergeForm = mergeForm;
    }

    public void setCurrentMergeForm(boolean currentMergeForm) {
        isCurrentMergeForm = currentMergeForm;
    }

    public ExtendedFormParam() {
    }

    public ExtendedFormParam(boolean isMergeForm, boolean isCurrentMergeForm) {
        this.isMergeForm = isMergeForm;
        this.isCurrentMergeForm = isCurrentMergeForm;
    }
}
