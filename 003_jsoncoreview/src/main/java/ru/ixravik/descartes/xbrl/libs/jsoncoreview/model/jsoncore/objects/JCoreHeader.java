/*
 * Describes one column, row or z-axis header as a tree node: id, labels, flags, an input
 * constraint, disabled-cell lists, hints, an external reference and registry link ids, with
 * children nested below. The copy constructor builds a deep copy of the whole subtree by calling
 * itself for each child and the copy constructors of Constraint and JHint. Null fields in the
 * source stay null in the copy, and null elements inside the hint and child lists are dropped.
 * Three of the flags carry explicit JSON names so their "is" prefix survives.
 */
package ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsoncore.objects;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.ixravik.descartes.xbrl.libs.jsoncoreview.annotations.TransformExpected;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsoncommonobjects.JHint;

public class JCoreHeader { //более краткие данные по колонке и строке
    private String id; //идентификатор колонки/строки
    /**
     * Plain boolean flags read through isRegistryTable/isDictionary and written through
     * setRegistryTable/setDictionary; both default to false.
     */
    private boolean isRegistryTable;
    private boolean isDictionary;
    private String factName; //имя факта если есть
    private String rcCode;  // код рег. записи
    /**
     * The explicit name keeps the "is" prefix in JSON; the setter carries the same name.
     */
    @JsonProperty("isOpenNode")
    private boolean isOpenNode;
    private String label; //метка показываемая в форме
    @JsonProperty("isAbstract")
    private boolean isAbstract; //признак для заголовков.
    @JsonProperty("isNonAbstractDummyChild")
    private boolean isNonAbstractDummyChild = false; //признак для заголовков.
    private Constraint constraint; //не null если не заголовок
    @TransformExpected(disabledCellsFromListToMap = true)
    private HashMap<String, List<String>> disabledCells; // ключ - Значение по оси, значение - список id колонок, ячейки которых нужно задизейблить для review
    private List<JHint> headerHint;
    private String externalReference;
    private List<JCoreHeader> children; //вложенные элементы, могут быть null
    @TransformExpected(reestrLinksFromStringToList = true)
    private List<String> reestrLinkId; //ссылки на реестры для пром.код

    /**
     * A null source returns at once and leaves every field at its default, so
     * isNonAbstractDummyChild stays false and every reference field stays null.
     */
    public JCoreHeader(JCoreHeader source) {
        if (source == null)
            return;

        id = source.id;
        isRegistryTable = source.isRegistryTable;
        isDictionary = source.isDictionary;
        factName = source.factName;
        rcCode = source.rcCode;
        isOpenNode = source.isOpenNode;
        label = source.label;
        isAbstract = source.isAbstract;
        isNonAbstractDummyChild = source.isNonAbstractDummyChild;
        externalReference = source.externalReference;

        if (source.constraint != null)
            constraint = new Constraint(source.constraint);
        else
            constraint = null;

        // Copies the map and each of its lists, so editing a copied list leaves the source
        // untouched; a null list value stays a null entry under the same key.
        if (source.disabledCells != null) {
            disabledCells = new HashMap<>();
            for (Map.Entry<String, List<String>> entry : source.disabledCells.entrySet()) {
                List<String> copiedList = entry.getValue() != null ?  new ArrayList<>(entry.getValue()) : null;

                disabledCells.put(entry.getKey(), copiedList);
            }
        }
        else {
            disabledCells = null;
        }

        // Null hints are skipped, so the copy can be shorter than the source; for example, [h1,
        // null, h2] copies to two hints.
        if (source.headerHint != null) {
            headerHint = new ArrayList<>();

            for (JHint hint : source.headerHint) {
                if (hint != null)
                    headerHint.add(new JHint(hint));
            }
        }
        else {
            headerHint = null;
        }

        // Recursion depth equals the tree depth; as with hints, null children are skipped rather
        // than copied.
        if (source.children != null) {
            children = new ArrayList<>();

            for (JCoreHeader child : source.children) {
                if (child != null)
                    children.add(new JCoreHeader(child));
            }
        }
        else {
            children = null;
        }

        // A shallow copy: the string ids are shared, which is harmless because strings do not
        // change.
        if (source.reestrLinkId != null) {
            reestrLinkId = new ArrayList<>(source.reestrLinkId);
        }
        else {
            reestrLinkId = null;
        }
    }

    public String getId() {
        return id;
    }

    public boolean isRegistryTable() {
        return isRegistryTable;
    }

    public boolean isDictionary() {
        return isDictionary;
    }

    public String getFactName() {
        return factName;
    }

    public String getRcCode() {
        return rcCode;
    }

    public boolean isOpenNode() {
        return isOpenNode;
    }

    public String getLabel() {
        return label;
    }

    public boolean isAbstract() {
        return isAbstract;
    }

    public boolean isNonAbstractDummyChild() {
        return isNonAbstractDummyChild;
    }

    public Constraint getConstraint() {
        return constraint;
    }

    public HashMap<String, List<String>> getDisabledCells() {
        return disabledCells;
    }

    public List<JHint> getHeaderHint() {
        return headerHint;
    }

    public String getExternalReference() {
        return externalReference;
    }

    public List<JCoreHeader> getChildren() {
        return children;
    }

    public List<String> getReestrLinkId() {
        return reestrLinkId;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setRegistryTable(boolean registryTable) {
        isRegistryTable = registryTable;
    }

    public void setDictionary(boolean dictionary) {
        isDictionary = dictionary;
    }

    public void setFactName(String factName) {
        this.factName = factName;
    }

    public void setRcCode(String rcCode) {
        this.rcCode = rcCode;
    }

    @JsonProperty("isOpenNode")
    public void setOpenNode(boolean openNode) {
        isOpenNode = openNode;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    @JsonProperty("isAbstract")
    public void setAbstract(boolean anAbstract) {
        isAbstract = anAbstract;
    }

    @JsonProperty("isNonAbstractDummyChild")
    public void setNonAbstractDummyChild(boolean nonAbstractDummyChild) {
        isNonAbstractDummyChild = nonAbstractDummyChild;
    }

    public void setConstraint(Constraint constraint) {
        this.constraint = constraint;
    }

    public void setDisabledCells(HashMap<String, List<String>> disabledCells) {
        this.disabledCells = disabledCells;
    }

    public void setHeaderHint(List<JHint> headerHint) {
        this.headerHint = headerHint;
    }

    public void setExternalReference(String externalReference) {
        this.externalReference = externalReference;
    }

    public void setChildren(List<JCoreHeader> children) {
        this.children = children;
    }

    public void setReestrLinkId(List<String> reestrLinkId) {
        this.reestrLinkId = reestrLinkId;
    }

    /**
     * Needed for JSON reading because the copy constructor removes the implicit default
     * constructor.
     */
    public JCoreHeader() {}
}
