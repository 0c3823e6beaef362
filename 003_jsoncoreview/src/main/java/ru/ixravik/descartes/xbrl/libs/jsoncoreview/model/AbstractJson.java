/*
 * Shared base of the parsed core and view report documents, holding the metadata, parameters,
 * enums and external references common to both. createFile takes the JSON text itself and picks
 * the document kind from its keys with JsonType. It parses the text into the matching subclass
 * with a lenient mapper that routes problems to the Vkord handler, then stores the text on the
 * result. Parse failures are logged and give null.
 */
package ru.ixravik.descartes.xbrl.libs.jsoncoreview.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ixravik.descartes.xbrl.libs.jsoncoreview.extensions.VkordDeserializationProblemHandler;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsoncommonobjects.JEnum;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsoncommonobjects.ReportMetaData;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsoncore.JsonCore;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsoncore.objects.JCoreExternalReference;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsonview.JsonView;

public abstract class AbstractJson {
    private static final Logger log = LoggerFactory.getLogger(AbstractJson.class);
    /**
     * Kind tag excluded from JSON; createFile does not set it, only setType does. equals and
     * hashCode include it.
     */
    @JsonIgnore
    private JsonType type;
    /**
     * Raw JSON text the object was parsed from; equals and hashCode leave it out.
     */
    @JsonIgnore
    private String file;

    private ReportMetaData reportMetaData;
    /**
     * These maps start empty, so a document without these keys yields empty maps rather than null.
     */
    private Map<String, String> reportParameters = new HashMap<>();
    private Map<String, List<JEnum>> enums = new HashMap<>();
    private Map<String, JCoreExternalReference> externalReferences = new HashMap<>();

    public static AbstractJson createFile(String file) {
        AbstractJson newRoot = null;

        // With this feature off, Jackson still asks the handler about unknown properties first, so
        // they are logged before being skipped.
        final ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mapper.addHandler(new VkordDeserializationProblemHandler());
        // CORE is tested before VIEW, so text holding both keys parses as JsonCore. Text with
        // neither key maps to CORE_FOR_UPDATE, which no case handles, so null is returned.
        switch (JsonType.define(file)) {
            case CORE:
                try {
                    newRoot = mapper.readValue(file, JsonCore.class);
                }
                catch (JsonProcessingException e) {
                    log.error(e.getMessage());
                }
                break;
            case VIEW:
                try {
                    newRoot = mapper.readValue(file, JsonView.class);
                }
                catch (JsonProcessingException e) {
                    log.error(e.getMessage());
                }
                break;
        }
        if (newRoot!=null) {
            // Only a successfully parsed root keeps the text.
            newRoot.setFile(file);
        }
        return newRoot;
    }

    /**
     * Compares the document kind and the shared report fields, null-safe, so that subclasses that
     * start their equals with super.equals compare content. file is the source text and is left out.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof AbstractJson)) return false;
        final AbstractJson other = (AbstractJson) o;
        return Objects.equals(type, other.type) && Objects.equals(reportMetaData, other.reportMetaData)
                && Objects.equals(reportParameters, other.reportParameters) && Objects.equals(enums, other.enums)
                && Objects.equals(externalReferences, other.externalReferences);
    }

    /**
     * Hashes the same fields that equals compares, so equal objects hash alike.
     */
    @Override
    public int hashCode() {
        return Objects.hash(type, reportMetaData, reportParameters, enums, externalReferences);
    }

    public JsonType getType() {
        return type;
    }

    public String getFile() {
        return file;
    }

    public ReportMetaData getReportMetaData() {
        return reportMetaData;
    }

    public Map<String, String> getReportParameters() {
        return reportParameters;
    }

    public Map<String, List<JEnum>> getEnums() {
        return enums;
    }

    public Map<String, JCoreExternalReference> getExternalReferences() {
        return externalReferences;
    }

    @JsonIgnore
    public void setType(JsonType type) {
        this.type = type;
    }

    @JsonIgnore
    public void setFile(String file) {
        this.file = file;
    }

    public void setReportMetaData(ReportMetaData reportMetaData) {
        this.reportMetaData = reportMetaData;
    }

    public void setReportParameters(Map<String, String> reportParameters) {
        this.reportParameters = reportParameters;
    }

    public void setEnums(Map<String, List<JEnum>> enums) {
        this.enums = enums;
    }

    public void setExternalReferences(Map<String, JCoreExternalReference> externalReferences) {
        this.externalReferences = externalReferences;
    }
}
