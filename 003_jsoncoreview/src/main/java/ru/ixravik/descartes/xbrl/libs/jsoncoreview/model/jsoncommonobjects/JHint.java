/*
 * A labelled hint with a flag telling whether it marks an error.
 */
package ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsoncommonobjects;

public class JHint {
    private String label;
    private boolean isError;

    /**
     * Copy constructor. A null source leaves label null and isError false, the same as the
     * no-argument constructor.
     */
    public JHint(JHint source) {
        if (source == null) {
            return;
        }
        this.label = source.label;
        this.isError = source.isError;
    }

    public String getLabel() {
        return label;
    }

    public boolean isError() {
        return isError;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setError(boolean error) {
        isError = error;
    }

    public JHint(){}
}
