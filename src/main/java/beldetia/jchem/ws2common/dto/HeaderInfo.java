/*
 * Describes one field for clients. An instance is built from a FieldSource, with the name and type
 * given up front or set later, and the rest is filled in through setters. The permission flags,
 * maximum length, state and foreign-key collections have no getters in this class, so they are
 * written here for the client and never read back by its own methods.
 */
package beldetia.jchem.ws2common.dto;

import java.util.Collection;

/**
 * Description of a field for clients: name, label, database column, type, source, what can be
 * done with it, and the foreign keys it takes part in.
 */
public class HeaderInfo {

    private String name;
    private String label;
    private String dbColumnName;
    private FieldType type;
    private FieldSource source;
    /**
     * Boxed flags stay null until set, which a client can tell apart from an explicit false.
     */
    private Boolean canSort;
    private Boolean canFilter;
    private Boolean canEdit;
    private Boolean canDelete;
    private Integer maxLength;
    /**
     * Same column state kept in ColumnMeta.
     */
    private ColumnMeta.ColumnState state;
    /**
     * Foreign keys this field points through, and the foreign keys pointing at it, typed by the
     * reference classes nested in TableInfo.
     */
    private Collection<TableInfo.ColumnReference> references;
    private Collection<TableInfo.ColumnBackReference> referencedBy;

    /**
     * Leaves the name and type null; callers set them afterwards through setName and setType.
     */
    public HeaderInfo(FieldSource source) {
        this.source = source;
    }

    public HeaderInfo(String name, FieldType type, FieldSource source) {
        this.name = name;
        this.type = type;
        this.source = source;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getDbColumnName() {
        return dbColumnName;
    }

    public void setDbColumnName(String dbColumnName) {
        this.dbColumnName = dbColumnName;
    }

    public FieldType getType() {
        return type;
    }

    public void setType(FieldType type) {
        this.type = type;
    }

    public FieldSource getSource() {
        return source;
    }

    public void setSource(FieldSource source) {
        this.source = source;
    }

    public void setCanSort(Boolean canSort) {
        this.canSort = canSort;
    }

    public void setCanFilter(Boolean canFilter) {
        this.canFilter = canFilter;
    }

    public void setCanEdit(Boolean canEdit) {
        this.canEdit = canEdit;
    }

    public void setCanDelete(Boolean canDelete) {
        this.canDelete = canDelete;
    }

    public void setMaxLength(Integer maxLength) {
        this.maxLength = maxLength;
    }

    public void setState(ColumnMeta.ColumnState state) {
        this.state = state;
    }

    /**
     * Keeps the caller's collection itself rather than a copy, so later changes to it show
     * through.
     */
    public void setReferences(Collection<TableInfo.ColumnReference> references) {
        this.references = references;
    }

    public void setReferencedBy(Collection<TableInfo.ColumnBackReference> referencedBy) {
        this.referencedBy = referencedBy;
    }
}
